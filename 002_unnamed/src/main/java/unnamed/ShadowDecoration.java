package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShadowDecoration extends Decoration {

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
      // drawRect and fillRect take a width and height; the arguments here
      // are computed from w and h.
      g.drawRect(x, y, w - 2, h - 2);
      g.setColor(0x989898);
      g.fillRect(right, y + 1, 2, h - 2);
      g.fillRect(x + 1, y + h - 2, innerW, 2);
   }
}
