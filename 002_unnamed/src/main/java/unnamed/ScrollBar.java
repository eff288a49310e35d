package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draggable scrollbar widget.
 */
public final class ScrollBar extends Widget {

   /** Content position as a fraction in [0, 1]. */
   public float position;

   /** Thumb length as a fraction of the content length in [0, 1]. */
   private float proportion;

   /** Minimum thumb length in pixels. */
   private short minThumbLength;

   /** Fixed thumb length in pixels or zero. */
   private short fixedThumbLength;

   /** Pixel offset of the drag point from the thumb's min position. */
   private int dragOffset;

   /** Layout rectangle occupied by the track image. */
   private Rect track;

   /** Layout rectangle occupied by the thumb image. */
   private Rect thumb;

   /** Background slider image. */
   private Painter trackImage;

   /** Draggable slider image. */
   private Painter thumbImage;

   /** Draggable thumb image in the disabled state. */
   private Painter disabledThumbImage;

   /**
    * Creates a scrollbar.
    */
   public ScrollBar() {
      setSelectable(true);

      track = new Rect();
      thumb = new Rect();

      position = 0;
      // A proportion of 1 means the thumb fills the track, which leaves the bar disabled until
      // content overflows.
      proportion = 1;

      minThumbLength = 10;
   }

   /**
    * Sets the slider thumb value.
    */
   private void setPosition(float position) {
      setPositionAndProportion(position, proportion);
   }

   /**
    * Sets the thumb's length in pixels. Independent of slider size.
    */
   private void setFixedThumbLength(int fixedLength) {
      // Zero means the length is derived from proportion; skipping equal values avoids needless
      // layout and repaint.
      if (fixedLength != fixedThumbLength) {
         fixedThumbLength = (short) fixedLength;
         updateLayout();
         repaint();
      }
   }

   /**
    * Sets the slider's value, with values clamped to [0, 1].
    */
   public final void setPositionAndProportion(float position, float proportion) {
      // The equality test is done before clamping, so an out-of-range value equal to neither field
      // still relays out even if it clamps to the current one.
      if (this.position != position || this.proportion != proportion) {
         position = Math.max(Math.min(position, 1), 0);
         proportion = Math.max(Math.min(proportion, 1), 0);

         this.position = position;
         this.proportion = proportion;

         // Enabled only while content exceeds the view; paintThumb then picks the disabled image.
         if (proportion < 1) {
            setEnabled(true);
         } else {
            setEnabled(false);
         }

         updateLayout();
         repaint();
      }
   }

   /**
    * Sets the slider track image.
    */
   private void setTrackImage(Painter trackImage) {
      if (this.trackImage != trackImage) {
         this.trackImage = trackImage;
         repaint();
      }
   }

   /**
    * Sets the thumb image for the specified state (0 default, 512 disabled).
    */
   private void setImage(Painter image, int state) {
      if (state == 0) {
         thumbImage = image;
         repaint();
      } else if (state == 512) {
         disabledThumbImage = image;
         repaint();
      }
   }

   /**
    * Lays out the slider.
    */
   public final void layout() {
      updateLayout();
   }

   /**
    * Determines the scrollbar's layout rectangles.
    */
   private void updateLayout() {
      Rect bounds = getContentBounds();
      boolean inverted = isVertical();
      setTrackBounds(bounds);
      layoutThumb(track, inverted);
   }

   /**
    * Sets the slider track's bounds.
    */
   private void setTrackBounds(Rect bounds) {
      track.copyFrom(bounds);
   }

   /**
    * Lays out the thumb slider over the scrollbar.
    */
   private void layoutThumb(Rect bounds, boolean inverted) {
      float thumbLength;
      float remaining;
      float offset;

      if (inverted) {
         remaining = bounds.height;

         if (fixedThumbLength > 0) {
            thumbLength = fixedThumbLength;
         } else {
            float minLength = minThumbLength;
            // Example: proportion 0.25 on a 100 px track gives 25 px; a 0.02 proportion gives 2
            // px, raised to the 10 px minimum.
            thumbLength = Math.max((float) Math.ceil(proportion * remaining),
                  minLength);
         }

         // The thumb travels only across the space it doesn't cover, so position 1 puts its far
         // edge at the track end.
         offset = position * (remaining - thumbLength);

         thumb.x = bounds.x;
         thumb.y = bounds.y + (int) offset;
         thumb.width = bounds.width;
         thumb.height = (int) thumbLength;
      } else {
         remaining = bounds.width;

         if (fixedThumbLength > 0) {
            thumbLength = fixedThumbLength;
         } else {
            float minLength = minThumbLength;
            thumbLength = Math.max((float) Math.ceil(proportion * remaining),
                  minLength);
         }

         offset = position * (remaining - thumbLength);

         thumb.x = bounds.x + (int) offset;
         thumb.y = bounds.y;
         thumb.width = (int) thumbLength;
         thumb.height = bounds.height;
      }
   }

   /**
    * Calculates the new position given the tap position.
    */
   private float computeRatio(Point point, Rect thumb, Rect track) {
      boolean inverted = isVertical();

      float remaining;
      float minPosition;
      float maxPosition;
      float tapPosition;

      if (inverted) {
         // Aims the thumb's centre at the tap; taps within half a thumb of either end clamp to 0
         // or 1.
         minPosition = track.y + thumb.height / 2;
         maxPosition = track.getBottom() - thumb.height / 2;
         tapPosition = point.y;
      } else {
         minPosition = track.x + thumb.width / 2;
         maxPosition = track.getRight() - thumb.width / 2;
         tapPosition = point.x;
      }

      if (tapPosition <= minPosition) {
         return 0;
      } else if (tapPosition >= maxPosition) {
         return 1;
      }

      // Nonzero here, since the checks above return whenever the tap is not strictly between min
      // and max.
      remaining = maxPosition - minPosition;
      return (tapPosition - minPosition) / remaining;
   }

   // MIDP event functions --------------------------------------------------

   public final void onPress(Point point) {
      if (thumb.containsPoint(point)) {
         if (isVertical()) {
            dragOffset = point.y - thumb.y;
         } else {
            dragOffset = point.x - thumb.x;
         }
      } else if (track.containsPoint(point)) {
         // clicked on the track outside the thumb
         float position = computeRatio(point, thumb, track);
         if (position != this.position) {
            setPosition(position);
            dispatch(action, target, this);
         }

         if (isVertical()) {
            // After a track tap the thumb is dragged from its centre, matching the centre-based
            // ratio above.
            dragOffset = thumb.height / 2;
         } else {
            dragOffset = thumb.width / 2;
         }
      }
   }

   public final void onDrag(Point point, boolean wentOverBoundary) {
      float remaining;
      float position;
      if (isVertical()) {
         remaining = Math.max(track.height - thumb.height, 0);
         position = point.y - dragOffset;
         position = Math.max(Math.min(position, remaining), 0);
         // If the thumb fills the track, remaining is 0 and 0/0 gives NaN;
         // setPositionAndProportion then clamps that to 0 through Math.min and Math.max.
         setPosition(position / remaining);
      } else {
         remaining = Math.max(track.width - thumb.width, 0);
         position = point.x - dragOffset;
         position = Math.max(Math.min(position, remaining), 0);
         setPosition(position / remaining);
      }
      if (isSelectable()) {
         dispatch(action, target, this);
      }
   }

   public final void onPointerEvent(Event event, Point hotspot,
         boolean wentDownInsideArea, boolean wentUpInsideArea) {
      // dispatch actual scrolling events
      if (!isSelectable()) {
         // Scrolling is dispatched here only when not selectable; selectable bars already dispatch
         // from onPress and onDrag.
         dispatch(action, target, this);
      }
   }

   // Paint functions -------------------------------------------------------

   /**
    * Determines if this object paints its children.
    */
   public final boolean clipsChildren() {
      return true;
   }

   public final void paintContent3(Graphics g, Rect scissor) {
      paintTrack(g, track);

      // The track is always drawn, but the thumb only when it overlaps the region being repainted.
      if (scissor.intersects(thumb)) {
         paintThumb(g, thumb);
      }
   }

   /**
    * Paints the slider track.
    */
   private void paintTrack(Graphics g, Rect bounds) {
      if (trackImage != null) {
         trackImage.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
      }
   }

   /**
    * Paints the slider thumb.
    */
   private void paintThumb(Graphics g, Rect bounds) {
      Painter thumb;
      if (isEnabled()) {
         thumb = thumbImage;
      } else {
         thumb = disabledThumbImage;
         // Falls back to the normal thumb image when no disabled image is styled.
         if (thumb == null) {
            thumb = thumbImage;
         }
      }

      if (thumb != null) {
         thumb.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
      }
   }

   // State functions -------------------------------------------------------

   /**
    * Returns true if the slider is vertically oriented.
    */
   private boolean isVertical() {
      // Orientation comes from the widget's shape; a square bar counts as horizontal.
      return width < height;
   }

   /**
    * Updates object appearance from the stylesheet.
    */
   public final void applyStyleState() {
      super.applyStyleState();

      Painter image;

      setTrackImage(styleState.makeBorderPair(-2147483611, -2147483610));

      image = styleState.makeBorderKeyed(-2147483609, -2147483608, 0);
      setImage(image, 0);

      image = styleState.makeBorderKeyed(-2147483609, -2147483608, 512);
      setImage(image, 512);

      int fixedThumbLength = styleState.getIntOr(-2147483607,
            !isVertical(), 0);
      setFixedThumbLength(fixedThumbLength);
   }

}
