/*
 * Shows one Bitmap painted aligned inside its content box and ties the bitmap's loading to the
 * panel's own visibility. Its natural size is the bitmap's size plus insets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ImagePanel extends BaseWidget {
   public Bitmap image;
   private byte alpha;

   public ImagePanel() {
      this.setFocusable(true);
      this.alpha = 3;
   }

   /**
    * The old bitmap's listener is cleared and its loading cancelled before the new bitmap takes
    * this panel as listener, so only the current bitmap reports to it.
    */
   public final void setImage(Bitmap img) {
      if (this.image != img) {
         if (this.image != null) {
            this.image.listener = null;
            this.image.cancelLoad();
         }

         this.image = img;
         if (this.image != null) {
            this.image.listener = this;
         }

         this.repaint();
      }

   }

   public final void setAlpha(int alpha) {
      if (this.alpha != alpha) {
         this.alpha = (byte) alpha;
         this.repaint();
      }
   }

   public final void startLoad() {
      if (this.image != null) {
         this.image.startLoad();
      }
   }

   public final void cancelLoad() {
      if (this.image != null) {
         this.image.cancelLoad();
      }
   }

   /**
    * A zero width or height in bounds means "measure": the result is the image dimension plus
    * insets, or 0 with no image, in which case insets are not added. Any non-zero value is
    * returned as given.
    */
   public final Dimension constrainSize(Dimension bounds) {
      Padding pad = this.getInsets();
      Dimension spec = new Dimension();
      if (bounds.width == 0) {
         spec.width = this.image != null ? (int) this.image.width : 0;
         if (spec.width > 0) {
            spec.width += pad.getWidth();
         }
      } else {
         spec.width = bounds.width;
      }

      if (bounds.height == 0) {
         spec.height = this.image != null ? (int) this.image.height : 0;
         if (spec.height > 0) {
            spec.height += pad.getHeight();
         }
      } else {
         spec.height = bounds.height;
      }

      return spec;
   }

   /**
    * With an image, the panel is opaque only when the image covers it in both dimensions and
    * Bitmap.isAnimated() returns true.
    */
   public final boolean isOpaque() {
      if (this.image != null) {
         return this.image.width < this.width || this.image.height < this.height ? false : Bitmap.isAnimated();
      } else {
         return super.isOpaque();
      }
   }

   public final void paintContent(Graphics g, Rect clip) {
      if (this.image != null) {
         Rect bounds = getContentBoundsCached();
         this.image.paintAligned(g, bounds.x, bounds.y, bounds.width, bounds.height, this.alpha);
      }

   }

   /**
    * Loading starts in onShow and is cancelled in onHide.
    */
   public final void onShow() {
      this.startLoad();
   }

   public final void onHide() {
      this.cancelLoad();
   }
}
