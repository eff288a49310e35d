/*
 * Lays out and paints a title bar item with an optional icon on the left and a title label beside
 * it, both centred vertically. The background and backdrop are drawn only behind the text, with 8
 * pixels to spare on each side. setBounds2 must run before painting because it sets textWidth and
 * the label position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconTextLayout extends TitleBarItem {

    private int textWidth;

    public final void setBounds2(Rect rect) {
        boolean hasTitle = hasTitle();
        boolean hasIcon = hasIcon();
        int iconWidth = this.icon.getMinimumWidth();
        int dx = 0;
        int dy = 0;
        int labelWidth = 0;
        int labelHeight = 0;
        textWidth = 0;

        if (hasTitle) {
            textWidth = this.titleLabel.font.stringWidth(this.title);
            labelHeight = this.titleLabel.font.getHeight();
            // The label is centred vertically when the item is taller than one line, and otherwise
            // pinned to the top.
            if (rect.height > labelHeight) {
                dy = rect.y + (rect.height - labelHeight) / 2;
            } else {
                dy = rect.y;
            }

            // Example: a 200x40 rect with a 24-pixel icon and 16-pixel text gives x=0+24+8+6=38,
            // y=12 and a width of 200-8-38=154. Without an icon the 6-pixel gap is dropped.
            dx = rect.x + iconWidth + 8;
            if (iconWidth > 0) {
                dx += 6;
            }
            labelWidth = Math.max(rect.width - 8 - (dx - rect.x), 0);
        }

        // Parts that are not present get zero bounds, which hides them.
        this.titleLabel.setBounds(dx, dy, labelWidth, labelHeight);

        dx = dy = labelWidth = labelHeight = 0;
        if (hasIcon) {
            labelHeight = this.icon.getMinimumHeight();
            dy = rect.y + (rect.height - labelHeight) / 2;
            labelWidth = iconWidth;
            if (hasTitle) {
                dx = rect.x;
            } else {
                // An icon with no title is centred horizontally in the rect.
                dx = rect.x + (rect.width - labelWidth) / 2;
            }
        }

        this.actionBar.setBounds(dx, dy, labelWidth, labelHeight);
    }

    public final void paintContent2(Graphics g, Rect rect) {
        if (this.background != null) {
            this.background.paint(g, this.titleLabel.x - 8, 0, this.textWidth + 16, this.height);
        }
    }

    public final void paintBackground(Graphics g) {
        // The backdrop appears only in the selectable state and spans the same text-wide strip as
        // the background.
        if (this.backdrop != null && this.isSelectable2()) {
            this.backdrop.paint(g, this.titleLabel.x - 8, 0, this.textWidth + 16, this.height);
        }
    }

    public final int computePreferredHeight(int width) {
        int j = super.computePreferredHeight(width);
        if (this.background != null) {
            j = Math.max(j, this.background.getPreferredHeight());
        }
        return j;
    }

}
