/*
 * Draws and drives a slider over a float range. Pointer and key input become values through
 * applyValue, which clamps to the range, snaps to the style's mark count and, on a real change,
 * lays out the thumb again and repaints. Listener and action dispatch calls follow each input.
 * Layout copies the content bounds into trackRect and places thumbRect along it by the value's
 * fraction of the range. Painting clips two decorations on either side of the thumb centre, then
 * draws the step marks and the thumb, while applyStyleState loads decorations, thumb size, images
 * and mark settings from styleState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Slider
        extends Widget {

    public float minValue;
    public float maxValue;
    public float value;
    /**
     * Within this class only the range setters change it, clamping it into the new range.
     */
    public float peakValue;
    public float step;
    /**
     * Zero means the thumb size comes from thumbImage's preferred size.
     */
    public short thumbWidth;

    private Painter leftDecor;
    private Painter rightDecor;

    private Painter thumbImage;
    private Painter focusedThumbImage;
    private Painter extraDecor;

    public MarkPainter dotPainter;

    public Rect trackRect;
    public Rect thumbRect;
    /**
     * Set on press and cleared on release or endDrag; while set, setValue is ignored so only
     * pointer input moves the value.
     */
    private boolean dragging;
    /**
     * Selects the axis for keys, pointer mapping, thumb placement and marks.
     */
    public boolean vertical;

    public SliderListener listener;

    /**
     * Draws one mark per step along the track; from the mark of the current
     * value on, the highlight colour is used.
     */
    final class MarkPainter {

        /**
         * Drives snapping and key steps; the painters count marks from step instead, and painting
         * runs only when this is above zero.
         */
        public short markCount;

        public short markWidth;

        public short markHeight;

        /**
         * Index 0 is the normal state and index 1 is used when bit 8 of stateFlags is set.
         */
        public int[] markColors = new int[2];

        public int[] highlightColors = new int[2];

        /**
         * The first mark starts at bounds.x and the leftover track width is shared as gaps; e.g.
         * range 0 to 1, step 0.25, track 100, mark width 4 give n 4, gap 28, pitch 32, marks at 0,
         * 32, 64, 96. With value 0.5, j is 2, so marks 2 and 3 use the highlight colour.
         */
        public final void paintHorizontalMarks(Graphics g, Rect bounds, int w) {

            int n =
                    step > 0 ? (int) ((maxValue - minValue)
                            / step) : 0;
            int rem =
                    trackRect.width - n * markWidth;
            int spx =
                    n > 1 ? rem / (n - 1)
                            : 0;
            int pitch =
                    markWidth + spx;
            int j =
                    (int) ((value - minValue)
                            / step);
            int y =
                    bounds.y + (trackRect.height - markHeight) / 2;
            int x0 =
                    bounds.x;
            int i =
                    0;
            g.setColor(markColors[w]);
            while (i < n) {
                if (i == j) {
                    g.setColor(highlightColors[w]);
                }
                g.fillRect(x0, y, markWidth, markHeight);
                x0 = x0 + pitch;
                i =
                        i + 1;
            }
        }

        /**
         * Same spacing as the horizontal case along the track height, with marks centred across
         * the track width.
         */
        public final void paintVerticalMarks(Graphics g, Rect bounds, int w) {

            int n =
                    step > 0 ? (int) ((maxValue - minValue)
                            / step) : 0;
            int rem =
                    trackRect.height - n * markHeight;
            int spy =
                    n > 1 ? rem / (n - 1)
                            : 0;
            int pitch =
                    markHeight + spy;
            int j =
                    (int) ((value - minValue)
                            / step);
            int x =
                    bounds.x + (trackRect.width - markWidth) / 2;
            int y0 =
                    bounds.y;
            int i =
                    0;
            g.setColor(markColors[w]);
            while (i < n) {
                if (i == j) {
                    g.setColor(highlightColors[w]);
                }
                g.fillRect(x, y0, markWidth, markHeight);
                y0 = y0 + pitch;
                i =
                        i + 1;
            }
        }
    }

    /**
     * Defaults are range 0 to 1 and step 0.1, with the slider selectable and the value at 0.
     */
    public Slider() {
        super();
        this.minValue = 0;
        this.maxValue = 1;
        this.step = 0.1F;

        super.setSelectable(true);
        trackRect = new Rect();
        thumbRect = new Rect();
    }

    // ========== Value and range ==========

    public final void setMinValue(float f) {

        // Changes under 0.001 are ignored; otherwise value and peakValue are pushed up into the
        // new range.
        if (Math.abs(f - minValue) > 0.001F) {
            minValue = f;
            value = Math.max(value, f);
            peakValue = Math.max(peakValue, f);
            updateLayout();
            repaint();
        }
    }

    public final void setMaxValue(float f) {

        if (Math.abs(f - maxValue) > 0.001F) {
            maxValue = f;
            value = Math.min(value, f);
            peakValue = Math.min(peakValue, f);
            updateLayout();
            repaint();
        }
    }

    public final void setStep(float step) {

        // Negative steps become 0, which makes the painters draw no marks and keyStep return 0.
        step = Math.max(step, 0);
        this.step = step;
    }

    // ========== Dot painter ==========

    private void setMarkCount(int v) {

        if (dotPainter == null) {
            dotPainter = new MarkPainter();
        }
        if (dotPainter.markCount != v) {
            dotPainter.markCount = (short) v;
            repaint();
        }
    }

    private void setMarkColor(int ctype, int w) {

        // w is 0 or 256, and w >>> 8 maps these to indexes 0 and 1.
        if (dotPainter == null) {
            dotPainter = new MarkPainter();
        }
        dotPainter.markColors[w >>> 8] = ctype;
    }

    private void setHighlightColor(int ctype, int w) {

        if (dotPainter == null) {
            dotPainter = new MarkPainter();
        }
        dotPainter.highlightColors[w >>> 8] = ctype;
    }

    private void setMarkSize(Dimension v) {

        if (dotPainter == null) {
            dotPainter = new MarkPainter();
        }
        dotPainter.markWidth = (short) v.width;
        dotPainter.markHeight = (short) v.height;
    }

    // ==================== Values and positions ====================

    private float snapToMark(float v) {

        // Rounds to the nearest of markCount equal divisions of the range; e.g. range 0 to 1,
        // markCount 4, v 0.6: division 0.25, 0.6 / 0.25 + 0.5 = 2.9, k 2, result 0.5. Without
        // marks the value passes unchanged.
        if (dotPainter == null || dotPainter.markCount == 0) {
            return v;
        }
        float n = dotPainter.markCount;
        float step =
                (maxValue - minValue) / n;
        int k =
                (int) ((v - minValue) / step + 0.5F);
        v = k * step + minValue;
        return v;
    }

    public final void setValue(float v) {

        // Ignored while dragging so the pointer keeps control.
        if (dragging) {
            return;
        }
        applyValue(v);
    }

    private void applyValue(float v) {

        // Clamping comes before snapping, so k runs from 0 to markCount and the snapped value
        // stays in range.
        v =
                snapToMark(Math.max(Math.min(v, maxValue), minValue));
        if (Math.abs(v - value) > 0.001F) {
            value = v;
            updateLayout();
            repaint();
        }
    }

    // ========== Thumb ==========

    private void setThumbSize(int v) {

        // Negative sizes are stored as 0, which falls back to the image size.
        if (thumbWidth != v) {
            thumbWidth = (short) Math.max(v, 0);
            updateLayout();
            repaint();
        }
    }

    private Painter getThumbImage(int w) {

        // 0 selects the normal image and 256 the focused one; any other key gives null.
        if (w == 0) {
            return thumbImage;
        }
        if (w == 256) {
            return focusedThumbImage;
        }
        return null;
    }

    private void setThumbImage(Painter img, int w) {

        if (w == 0) {
            thumbImage = img;
            repaint();
        } else if (w == 256) {
            focusedThumbImage = img;
            repaint();
        }
    }

    // ========== Decorations ==========

    private void setLeftDecor(Painter p) {

        if (leftDecor != p) {
            leftDecor = p;
            repaint();
        }
    }

    private void setRightDecor(Painter p) {

        if (rightDecor != p) {
            rightDecor = p;
            repaint();
        }
    }

    // ==================== Input handling ====================

    public final void dispatchCommand(Event e) {

        // Horizontal sliders react to key codes -4 and -3, vertical ones to -2 and -1. Each
        // adjusts the value by keyStep and reports a finished value even when the value did not
        // change, and other keys go to the superclass.
        if (!vertical) {
            switch (e.keyCode) {
            case -4:
                setValue(value + keyStep());
                notifyValueFinished();
                return;
            case -3:
                setValue(value - keyStep());
                notifyValueFinished();
                return;
            }
            super.dispatchCommand(e);
        } else {
            switch (e.keyCode) {
            case -2:
                setValue(value + keyStep());
                notifyValueFinished();
                return;
            case -1:
                setValue(value - keyStep());
                notifyValueFinished();
                return;
            }
            super.dispatchCommand(e);
        }
    }

    private float keyStep() {

        // Moves at least one mark division when marks exist; e.g. step 0.1, range 0 to 1 and 4
        // marks give max(0.1, 0.25) = 0.25, so each press reaches the next mark after snapping.
        if (step <= 0 || dotPainter == null || dotPainter.markCount == 0) {
            return step;
        }
        return Math.max(step, (maxValue - minValue) / dotPainter.markCount);
    }

    private void setValueFromPointer(Point p) {

        // The first track pixel maps to minValue and the last to maxValue; e.g. track x 10, width
        // 101, pointer x 60 give 50 / 100 = 0.5. Points off the track give fractions outside 0 to
        // 1, which applyValue clamps, and a zero-length track gives minValue.
        float offset;
        float length;
        if (vertical) {
            offset = p.y - trackRect.y;
            length = trackRect.height;
        } else {
            offset = p.x - trackRect.x;
            length = trackRect.width;
        }
        float frac =
                length > 0 ? offset / (length - 1) : 0;
        applyValue(minValue + frac * (maxValue - minValue));
    }

    private void notifyValueChanged() {

        if (listener != null) {
            listener.valueChanged(value);
        }
        // The action dispatch follows even without a listener.
        dispatch(action, target, this);
    }

    private void notifyValueFinished() {

        if (listener != null) {
            listener.valueFinished(value);
        }
        dispatch(action, target, this);
    }

    public final void onPress(Point p) {

        // A press starts a drag and jumps the value to the pointer.
        dragging = true;
        setValueFromPointer(p);
        notifyValueChanged();
    }

    public final void onDrag(Point p, boolean outside) {

        // Updates only while a press started the drag and the slider is selectable.
        if (dragging && isSelectable()) {
            setValueFromPointer(p);
            notifyValueChanged();
        }
    }

    public final void onPointerEvent(Event e, Point p, boolean outside, boolean cancelled) {

        // A release that is not cancelled commits the pointer position as finished; any such event
        // ends the drag.
        if (dragging && !cancelled) {
            setValueFromPointer(p);
            notifyValueFinished();
        }
        dragging = false;
    }

    // ==================== Layout ====================

    private void updateLayout() {

        Rect content =
                getContentBounds();
        boolean vert =
                vertical;
        // trackRect must be set before layoutThumb reads it.
        applyTrackBounds(content);
        layoutThumb(trackRect, vert);
    }

    public final void layout() {

        updateLayout();
    }

    private void applyTrackBounds(Rect r) {

        trackRect.copyFrom(r);
    }

    private void layoutThumb(Rect track, boolean vertical) {

        // The thumb travels over the track length minus its own size, so it stays inside; e.g.
        // track x 0, width 100, thumb 20 and value 0.5 of range 0 to 1 give x 40. With no size and
        // no image the thumb keeps its previous size.
        float usable = (value - minValue) / (maxValue - minValue);
        if (thumbWidth != 0) {
            thumbRect.width = thumbWidth;
            thumbRect.height = thumbWidth;
        } else if (thumbImage != null) {
            thumbRect.width = thumbImage.getPreferredWidth();
            thumbRect.height = thumbImage.getPreferredHeight();
        }
        if (!vertical) {
            float tx = track.x + usable * (track.width - thumbRect.width);
            thumbRect.x = (int) tx;
            thumbRect.y = track.y + (track.height - thumbRect.height) / 2;
        } else {
            // The vertical thumb travels over the track height minus its own height, as in the
            // horizontal case.
            float ty = track.y + usable * (track.height - thumbRect.height);
            thumbRect.x = track.x + (track.width - thumbRect.width) / 2;
            thumbRect.y = (int) ty;
        }
    }

    // ========== Preferred size ==========

    public final Dimension constrainSize(Dimension avail) {

        // A zero available dimension means measure. Width starts at three thumb widths and grows
        // to the widest of the left decoration, the extra decoration, the thumb image when no size
        // is set, and the style width. Insets are added only to a positive result, so an empty
        // slider measures 0, and non-zero dimensions are taken as given.
        Dimension size = new Dimension();
        Padding insets = getInsets();

        if (avail.width == 0) {
            size.width = thumbWidth * 3; // Default: 3x thumb width
            if (leftDecor != null) {
                size.width = Math.max(size.width, leftDecor.getPreferredWidth());
            }
            if (extraDecor != null) {
                size.width = Math.max(size.width, extraDecor.getPreferredWidth());
            }
            if (thumbWidth == 0 && thumbImage != null) {
                size.width = Math.max(size.width, thumbImage.getPreferredWidth());
            }
            if (styleState != null) {
                int styleW = styleState.getIntOr(0x8000003d, true, 0);
                size.width = Math.max(size.width, styleW);
            }
            if (size.width > 0) {
                size.width += insets.getWidth();
            }
        } else {
            size.width = avail.width;
        }

        if (avail.height == 0) {
            if (leftDecor != null) {
                size.height = Math.max(size.height, leftDecor.getPreferredHeight());
            }
            if (extraDecor != null) {
                size.height = Math.max(size.height, extraDecor.getPreferredHeight());
            }
            if (thumbWidth == 0 && thumbImage != null) {
                size.height = Math.max(size.height, thumbImage.getPreferredHeight());
            }
            if (styleState != null) {
                int styleH = styleState.getIntOr(0x8000003e, false, 0);
                size.height = Math.max(size.height, styleH);
            }
            if (size.height > 0) {
                size.height += insets.getHeight();
            }
        } else {
            size.height = avail.height;
        }

        return size;
    }

    // ========== Painting ==========

    private void paintLeftDecor(Graphics g, int fillEnd, Rect r) {

        // Clips to the track from fillEnd to its right edge, paints the whole decoration through
        // that clip, then restores the old clip; e.g. track x 0, width 100 and fillEnd 40 leave x
        // 40 to 99 visible.
        if (leftDecor != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(fillEnd, r.y, r.width - (fillEnd - r.x), r.height);
            leftDecor.paint(g, r.x, r.y, r.width, r.height);
            g.setClip(cx, cy, cw, ch);
        }
    }

    private void paintRightDecor(Graphics g, int fillStart, Rect r) {

        // Shows only the part from the track start up to fillStart.
        if (rightDecor != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(r.x, r.y, fillStart - r.x, r.height);
            rightDecor.paint(g, r.x, r.y, r.width, r.height);
            g.setClip(cx, cy, cw, ch);
        }
    }

    private void paintMarks(Graphics g, Rect track, Rect clip, MarkPainter painter) {

        // Bit 8 of stateFlags picks colour index 0 or 1.
        int v = (stateFlags >>> 8) % 2;
        if (vertical) {
            painter.paintVerticalMarks(g, track, v);
        } else {
            painter.paintHorizontalMarks(g, track, v);
        }
    }

    private void paintThumb(Graphics g, Rect r) {

        // When isPaintBackground is true the focused image is used, falling back to the normal
        // one.
        Painter img;
        if (!isPaintBackground()) {
            img = thumbImage;
        } else {
            img = focusedThumbImage;
            if (img == null) {
                img = thumbImage;
            }
        }
        if (img != null) {
            img.paint(g, r.x, r.y, r.width, r.height);
        }
    }

    public final void paintContent3(Graphics g, Rect clip) {

        // Fill boundary at the thumb centre, as an absolute x like the decoration clips use.
        int fillEnd =
                thumbRect.x + thumbRect.width / 2;
        // Order matters: both decorations, then marks, then the thumb, so the thumb lands on top.
        if (rightDecor != null) {
            paintRightDecor(g, fillEnd, trackRect);
        }
        paintLeftDecor(g, fillEnd, trackRect);
        if (dotPainter != null && dotPainter.markCount > 0) {
            paintMarks(g, trackRect, clip, dotPainter);
        }
        paintThumb(g, thumbRect);
    }

    public final boolean clipsChildren() {

        return true;
    }

    // ==================== Style ====================

    public final void applyStyleState() {

        // v makes the decorations follow the orientation. Thumb images load only with a positive
        // thumb size or a style entry for them, and the focused image only when a normal one
        // resulted. Mark size and colours load only for a positive mark count, each colour for
        // keys 0 and 256.
        int v = vertical ? 1 : 0;
        setLeftDecor(styleState.makeBorderInt(0x80000025, 0x80000026, v));
        setRightDecor(styleState.makeBorderInt(0x80000041, 0x80000042, v));

        setThumbSize(styleState.getIntOr(0x80000029, true, 0));

        if (thumbWidth > 0 || styleState.lookup(0x80000028) != null) {
            setThumbImage(styleState.makeBorderKeyed(0x80000027, 0x80000028, 0), 0);
            Painter normal = getThumbImage(0);
            if (normal != null) {
                setThumbImage(styleState.makeBorderKeyed(0x80000027, 0x80000028, 256), 256);
            }
        }

        // Tick marks
        int n = styleState.getInt2(0x8000002b, 0);
        setMarkCount(n);
        if (n > 0) {
            int pw = styleState.getIntOr(0x8000002c, true, 0);
            int ph = styleState.getIntOr(0x8000002d, false, 0);
            setMarkSize(new Dimension(pw, ph));
            int idle = styleState.getIntKeyed(0x8000002e, 0, false);
            setMarkColor(idle, 0);
            int active = styleState.getIntKeyed(0x8000002e, 256, false);
            setMarkColor(active, 256);
            int hl = styleState.getIntKeyed(0x8000002f, 0, false);
            setHighlightColor(hl, 0);
            int hlA = styleState.getIntKeyed(0x8000002f, 256, false);
            setHighlightColor(hlA, 256);
        }
    }

    /**
     * Ends a drag without sending a value notification.
     */
    public final void endDrag() {

        dragging = false;
    }
}
