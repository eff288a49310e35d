package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShadowDecoration extends Painter2 {

   /**
    * Lengths 1 and 8 take one pixel; any other length takes two.
    */
   public final int getItemWidth(int length) {
      switch (length) {
         case 1:
         case 8:
            return 1;
         default:
            return 2;
      }
   }

   public final void paint(Graphics g, int x, int y, int w, int h) {
      int right = x + w - 1;
      int innerW = w - 1;
      g.setColor(0xE2E2E2);
      // drawRect and fillRect take a width and height; the arguments computed from x and y here
      // match that only when x and y are 0.
      g.drawRect(x, y, right - 1, y + h - 2);
      g.setColor(0x989898);
      g.fillRect(right, y + 1, x + 2, y + h - 2);
      g.fillRect(x + 1, y + h - 2, x + innerW, y + 2);
   }
}
