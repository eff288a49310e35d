/*
 * Paints a solid border of one thickness and colour on any subset of a box's four sides, chosen by
 * bit flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderStyle extends Decoration {
   private short width;
   private short sides;
   private int color;

   public BorderStyle(int borderSides, int thickness, int color) {
      this.width = (short) thickness;
      // Only the low four bits are kept. paint treats 1 as top, 2 as right, 4 as bottom and 8 as
      // left.
      this.sides = (short) (borderSides & 0xF);
      this.color = color;
   }

   /**
    * Returns the thickness for every edge, including sides that are not painted.
    */
   public final int getItemWidth(int edge) {
      return this.width;
   }

   public final void paint(Graphics g, int x, int y, int width, int height) {
      // A one-pixel border on all four sides uses drawRect, whose outline covers width+1 by
      // height+1 pixels; that is why one is subtracted from each size.
      if (this.width == 1 && this.sides == 15) {
         g.setColor(this.color);
         g.drawRect(x, y, width - 1, height - 1);
      } else {
         if (this.width <= 0) {
            return;
         }

         g.setColor(this.color);
         if ((this.sides & 1) != 0) {
            g.fillRect(x, y, width, this.width);
         }

         if ((this.sides & 2) != 0) {
            g.fillRect(x + width - this.width, y, this.width, height);
         }

         if ((this.sides & 4) != 0) {
            g.fillRect(x, y + height - this.width, width, this.width);
         }

         if ((this.sides & 8) != 0) {
            g.fillRect(x, y, this.width, height);
         }

      }
   }
}
