/*
 * Shows one text block. Its preferred size comes from the text, and its font, colour and alignment
 * come from the style state.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPanel extends SizedWidget {
   private WrappedText panelTitle;

   public TextPanel() {
      this.panelTitle = new WrappedText();
      this.addChild(this.panelTitle);
      this.setFocusable(true);
   }

   public final void setString(String value) {
      this.panelTitle.setText(value);
      this.invalidate();
   }

   private void setFont(Font font) {
      this.panelTitle.setFont(font);
      this.invalidate();
   }

   private void setColor(int value) {
      this.panelTitle.setColor(value);
   }

   private void setTextAlign(int alignment) {
      this.panelTitle.setTextAlign(alignment);
   }

   /**
    * A zero constraint gives the text's natural width. Height is measured for the width passed in.
    */
   public final int computePreferredWidth() {
      return this.panelTitle.constrainSize(Dimension.ZERO).width;
   }

   public final int computePreferredHeight(int width) {
      return this.panelTitle.constrainSize(new Dimension(width, 0)).height;
   }

   /**
    * The text gets the whole box.
    */
   public final void setBounds2(Rect bounds) {
      this.panelTitle.setBounds(bounds);
   }

   public final void applyStyleState() {
      super.applyStyleState();
      setFont(this.styleState.getFont());
      setColor(this.styleState.getIntFrom(-2147483643, true));
      setTextAlign(this.styleState.getStyleFlags());
   }
}
