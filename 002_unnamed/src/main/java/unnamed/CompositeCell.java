/*
 * Painter that draws an optional bitmap over an optional underlay painter and takes its preferred
 * size from the bitmap alone. The underlay is painted first, so the bitmap, aligned by the stored
 * layer value, lands on top. Without a bitmap the preferred size is 0 by 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositeCell extends Painter {
    private Bitmap cell;
    private byte layer;
    private Painter underlay;

    public CompositeCell(Bitmap bitmap, int layer, Painter underlay) {
        this.layer = (byte) layer;
        this.cell = bitmap;
        this.underlay = underlay;
    }

    public final int getPreferredWidth() {
        return this.cell != null ? this.cell.width : 0;
    }

    public final int getPreferredHeight() {
        return this.cell != null ? this.cell.height : 0;
    }

    public final void paint(Graphics graphics, int i, int i2, int i3, int i4) {
        if (this.underlay != null) {
            this.underlay.paint(graphics, i, i2, i3, i4);
        }
        if (this.cell != null) {
            this.cell.paintAligned(graphics, i, i2, i3, i4, this.layer);
        }
    }
}
