package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FocusFrame extends FormItem {
   public FocusFrame() {
      // The paint bit is set without notice, so that setPaintBackground(false) below sees a
      // change and applies the unpainted state.
      this.stateBits |= 256;
      this.setSelectable(true);
      this.setPaintBackground(false);
   }

   public final boolean isActivatable() {
      // Disabled frames are never focusable.
      return !this.isEnabled() ? false : this.isFocusable2();
   }

   public final void paintBackground(Graphics graphics) {
      // The outline is drawn only when background painting is on, which the constructor turns off.
      if (this.isPaintBackground()) {
         graphics.setColor(16769280);
         graphics.drawRect(0, 0, this.width - 1, this.height - 1);
      }

   }
}
