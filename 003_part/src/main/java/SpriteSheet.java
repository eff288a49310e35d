import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation frames cut from one image in equal cells, row by row, and grouped into sequences. A
 * sequence lists its frames as pairs of cell number and frame time, the time in SoundPlayer's
 * 40 ms units.
 */
final class SpriteSheet {

    private final Image image;
    private final int cellWidth;
    private final int cellHeight;
    private final int[][] sequences;

    SpriteSheet(Image image, int cellWidth, int cellHeight, int[][] sequences) {
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.sequences = sequences;
    }

    int getFrameCount(int sequence) {
        // A sequence holds two ints per frame, so it has half its length in frames.
        return sequences[sequence].length / 2;
    }

    int getFrameTime(int sequence, int frame) {
        // The time of a frame is the odd entry after its cell number.
        return sequences[sequence][frame * 2 + 1];
    }

    /** Draws the frame with its top left at (x + hx, y + hy), turned by the Sprite transform flags. */
    void drawFrame(Graphics g, int sequence, int frame, int x, int y, int flags, int hx, int hy) {
        int cell = sequences[sequence][frame * 2];
        // Cells are numbered row by row across whole columns only. For an image 8 wide with 4 by 4
        // cells there are 2 columns, so cell 3 is cut from (4, 4).
        int columns = image.getWidth() / cellWidth;
        g.drawRegion(image, cell % columns * cellWidth, cell / columns * cellHeight, cellWidth, cellHeight,
                flags, x + hx, y + hy, Graphics.TOP | Graphics.LEFT);
    }
}
