/*
 * Serves as the base for text widgets: it keeps font, color, overflow mode and alignment, and
 * leaves text storage and layout to subclasses. Each setter acts only on a real change. A new font
 * triggers relayout and repaint, color and alignment trigger a repaint, and overflow mode calls a
 * hook. applyStyleState copies color, font and alignment from the current style state.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class TextElement extends BaseWidget {

    public Font font;
    public int color;
    public byte overflowMode;
    public byte textAlign;

    public TextElement() {
        this.font = Font.getDefaultFont();
    }

    public abstract boolean setText(final String text);
    public abstract String getString();

    public final void setFont(final Font font) {
        if (this.font != font) {
            this.font = font;
            this.relayout();
            this.repaint();
        }
    }
    public abstract void relayout();

    public final void setColor(final int color) {
        if (this.color != color) {
            this.color = color;
            this.repaint();
        }
    }

    public final void setOverflowMode(final int overflowMode) {
        if (this.overflowMode != overflowMode) {
            this.overflowMode = (byte) overflowMode;
            // Subclasses override onOverflowModeChanged to react; the default does nothing.
            this.onOverflowModeChanged(overflowMode);
        }
    }

    public void onOverflowModeChanged(final int newMode) {
        
    }

    public final void setTextAlign(final int align) {
        if (this.textAlign != align) {
            this.textAlign = (byte) align;
            this.repaint();
        }
    }

    public int getInset() {
        return 0;
    }

    public void onReset() {

    }

    public boolean canExpand() {
        return true;
    }

    public final void applyStyleState() {
        // The base style is applied first, then these setters, each of which repaints only for a
        // value that differs.
        super.applyStyleState();
        this.setColor(styleState.getIntFrom(-2147483643, true));
        this.setFont(styleState.getFont());
        this.setTextAlign(styleState.getStyleFlags());
    }
}
