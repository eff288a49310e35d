package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FocusFrame extends FormItem {
   public FocusFrame() {
      this.setFlags(256);
      this.setSelectable(true);
      this.setPaintBackground(false);
   }

   public final boolean isActivatable() {
      // Disabled frames are never focusable.
      return !this.isEnabled() ? false : this.isFocusable2();
   }

   public final void paint(Graphics graphics) {
      // The outline is drawn only when background painting is on, which the constructor turns off.
      if (this.isPaintBackground()) {
         graphics.setColor(16769280);
         graphics.drawRect(0, 0, this.width - 1, this.height - 1);
      }

   }
}
