/*
 * Frames a rectangle in one color: four filled bars form the edges, each starting two pixels in
 * from one end, and a 2x2 corner image is drawn over each corner. The four corner images are built
 * once in the static block, from one 2x2 pixel table and three transformed copies, and every
 * instance shares them. The frame reports its thickness as the width for any index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CornerBorder extends Decoration {
    private int thickness;
    private int color;
    private static final int[] CORNER_PIXELS = new int[]{-1, -3158065, -3158065, -15724528};
    private static Image[] CORNER_IMAGES = null;

    public CornerBorder(int thickness, int color) {
        this.thickness = thickness;
        this.color = color;
    }

    public final int getItemWidth(int index) {
        return this.thickness;
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        g.setColor(this.color);
        g.fillRect(x + 2, y, width - 2, this.thickness);
        g.fillRect(x + 2, y + height - this.thickness, width - 2, this.thickness);
        g.fillRect(x, y + 2, this.thickness, height - 2);
        g.fillRect(x + width - this.thickness, y + 2, this.thickness, height - 2);
        // Corners are drawn offset by x and y.
        g.drawImage(CORNER_IMAGES[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(CORNER_IMAGES[1], x + width - 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(CORNER_IMAGES[2], x, y + height - 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(CORNER_IMAGES[3], x + width - 2, y + height - 2, Graphics.TOP | Graphics.LEFT);
    }

    static {
        CORNER_IMAGES = new Image[4];
        // With processAlpha false every pixel of the table is drawn opaque; the other three
        // corners are copies of this image under different transform codes, one for each position
        // paint uses.
        Image corner = Image.createRGBImage(CORNER_PIXELS, 2, 2, false);
        CORNER_IMAGES[0] = corner;
        CORNER_IMAGES[1] = Image.createImage(corner, 0, 0, 2, 2, 5);
        CORNER_IMAGES[3] = Image.createImage(corner, 0, 0, 2, 2, 3);
        CORNER_IMAGES[2] = Image.createImage(corner, 0, 0, 2, 2, 6);
    }
}
