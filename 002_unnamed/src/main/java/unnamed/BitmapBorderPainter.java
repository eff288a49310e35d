/*
 * Paints up to four border strips around a rectangle with one image item built from three bitmaps,
 * choosing the sides from a flag mask. Flag 0x1 paints the top strip, 0x4 the bottom, 0x8 the left
 * and 0x2 the right, and getItemWidth reports the matching thickness so callers can reserve that
 * space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapBorderPainter extends Decoration {
    private byte flags;
    private short rightWidth;
    private short bottomHeight;
    private ImageLayoutItem border;
    
    public BitmapBorderPainter(final int flags, final Bitmap bitmap, final Bitmap bitmap2, final Bitmap bitmap3) {
        this.flags = (byte)flags;
        this.border = new ImageLayoutItem(bitmap, bitmap2, bitmap3, 2, 0, null);
        this.rightWidth = (short)this.border.getPreferredWidth();
        this.bottomHeight = (short)this.border.getPreferredHeight();
    }
    
    /**
     * Sides 1 and 4 return the item's preferred height and sides 8 and 2 its preferred width, each
     * only when that side's flag is set; with flags 0x5, side 4 gives bottomHeight and side 2
     * gives 0.
     */
    public final int getItemWidth(final int side) {
        int size;
        if ((side == 1 && (this.flags & 0x1) != 0x0) || (side == 4 && (this.flags & 0x4) != 0x0)) {
            size = this.bottomHeight;
        }
        else if ((side == 8 && (this.flags & 0x8) != 0x0) || (side == 2 && (this.flags & 0x2) != 0x0)) {
            size = this.rightWidth;
        }
        else {
            size = 0;
        }
        return size;
    }
    
    public final void paint(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if ((this.flags & 0x1) != 0x0) {
            this.border.paint(graphics, x, y, width, this.bottomHeight);
        }
        if ((this.flags & 0x4) != 0x0) {
            this.border.paint(graphics, x, y + height - this.bottomHeight, width, this.bottomHeight);
        }
        if ((this.flags & 0x8) != 0x0) {
            this.border.paint(graphics, x, y, this.rightWidth, height);
        }
        if ((this.flags & 0x2) != 0x0) {
            this.border.paint(graphics, x + width - this.rightWidth, y, this.rightWidth, height);
        }
    }
}
