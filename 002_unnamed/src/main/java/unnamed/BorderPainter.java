package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background of the style function "plastic" (compound kind 3), which takes no arguments: a light
 * upper half and a darker lower half, each a vertical gradient, giving a glossy face.
 */
public final class BorderPainter extends Painter {
    private final GradientFill upper = new GradientFill(0xFFFFFF, 0xE4E4E4, false);
    private final GradientFill lower = new GradientFill(0xD0D0D0, 0xF0F0F0, false);

    public BorderPainter() {
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        // For an odd height the lower gradient gets the extra row: a height of 7 gives 3 rows
        // above and 4 below.
        int half = height / 2;
        upper.paint(g, x, y, width, half);
        lower.paint(g, x, y + half, width, height - half);
    }
}
