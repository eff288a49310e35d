package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A selectable panel made of nine bitmap blocks: four corners, four borders and an optional
 * center block, drawn over an optional background painter.
 */
public final class FramedPanel extends Painter {
    /**
     * The pieces that make up the panel.
     */
    private Bitmap topLeft, top, topRight;
    private Bitmap left, right;
    private Bitmap bottomLeft, bottom, bottomRight;
    private Bitmap center;
    /**
     * The painter drawn behind the frame.
     */
    private Painter background;

    /**
     * Creates a new empty panel.
     */
    public FramedPanel() {
    }

    /**
     * Creates a new panel from the specified set of blocks.
     *
     * @param _top_left The panel's top-left corner block.
     * @param _left The panel's left border block.
     * @param _bottom_left The panel's bottom-left corner block.
     * @param _bottom The panel's bottom border block.
     * @param _bottom_right The panel's bottom-right corner block.
     * @param _right The panel's right border block.
     * @param _top_right The panel's top-right corner block.
     * @param _top The panel's top border block.
     * @param _center The panel's center block.
     * @param _background The panel's background painter.
     */
    public FramedPanel(
            Bitmap _top_left,
            Bitmap _top, Bitmap _top_right,
            Bitmap _left, Bitmap _right,
            Bitmap _bottom_left, Bitmap _bottom, Bitmap _bottom_right,
            Bitmap _center, Painter _background) {
        topLeft = _top_left;
        top = _top;
        topRight = _top_right;
        left = _left;
        right = _right;
        bottomLeft = _bottom_left;
        bottom = _bottom;
        bottomRight = _bottom_right;
        center = _center;
        background = _background;
    }

    /**
     * Panels can always take the selection.
     */
    public final boolean isSelectable() {
        return true;
    }

    /**
     * Paints the panel onto the specified graphics context.
     *
     * @param g The graphics context where the object is to be painted.
     * @param x The x-coordinate of the top-left corner of the area to be painted.
     * @param y The y-coordinate of the top-left corner of the area to be painted.
     * @param w The total width, in pixels, of the area that this object is to be painted.
     * @param h The total height, in pixels, of the area that this object is to be painted.
     */
    public final void paint(Graphics g, int x, int y, int w, int h) {

        // request the painting of the background, if specified
        if (null != background) {
            // A null background leaves the area under the blocks as it was.
            background.paint(g, x, y, w, h);
        }

        // draw the frame and the center
        ImageUtils.drawNinePatch(g, x, y, w, h,
                topLeft, bottom, topRight, right, top,
                bottomLeft, bottomRight, left, center);
    }

}
