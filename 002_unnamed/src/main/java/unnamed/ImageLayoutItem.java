package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A stretchable strip made of three bitmaps: a start cap, a middle block tiled over the space
 * between the caps, and an end cap, drawn over an optional underlay painter. Orientation 0 lays
 * the strip out horizontally, 1 vertically, and any other value (2, the style's default) follows
 * the shape of the painted area. The alignment (Graphics anchor bits) places the strip across its
 * length when the area is thicker than the bitmaps.
 */
public final class ImageLayoutItem extends Painter {
    private Bitmap first;
    private Bitmap middle;
    private Bitmap last;
    private byte orientation;
    private byte alignment;
    private Painter underlay;

    public ImageLayoutItem(Bitmap first, Bitmap middle, Bitmap last, int orientation, int alignment, Painter underlay) {
        this.first = first;
        this.middle = middle;
        this.last = last;
        // Both are kept as bytes; the Graphics anchor constants fit in one.
        this.orientation = (byte) orientation;
        this.alignment = (byte) alignment;
        this.underlay = underlay;
    }

    private static int widthOf(Bitmap b) {
        return b != null ? b.width : 0;
    }

    private static int heightOf(Bitmap b) {
        return b != null ? b.height : 0;
    }

    /**
     * A horizontal strip wants the sum of the widths, otherwise the widest piece.
     */
    public final int getPreferredWidth() {
        if (this.orientation == 0) {
            return widthOf(this.first) + widthOf(this.middle) + widthOf(this.last);
        }
        return Math.max(widthOf(this.first), Math.max(widthOf(this.middle), widthOf(this.last)));
    }

    /**
     * A vertical strip wants the sum of the heights, otherwise the tallest piece.
     */
    public final int getPreferredHeight() {
        if (this.orientation == 1) {
            return heightOf(this.first) + heightOf(this.middle) + heightOf(this.last);
        }
        return Math.max(heightOf(this.first), Math.max(heightOf(this.middle), heightOf(this.last)));
    }

    /**
     * Paints the underlay over the whole area first, then the caps at both ends, then the middle
     * tiled between them.
     */
    public final void paint(Graphics g, int x, int y, int width, int height) {
        if (this.underlay != null) {
            this.underlay.paint(g, x, y, width, height);
        }
        // Orientation 2 and other values go horizontal when the area is at least as wide as it is
        // high, so a square area is horizontal.
        boolean horizontal = this.orientation == 0 || (this.orientation != 1 && width >= height);
        if (horizontal) {
            // The thickness is the tallest piece, cut to the area height.
            int thickness = Math.min(height, getPreferredHeightOf3());
            // 0x32 keeps VCENTER, TOP and BOTTOM. For an area 20 high and pieces 12 high, top
            // gives 0, bottom 8 and otherwise 4.
            int top = y + offset(height - thickness, this.alignment & 0x32, 16, 32);
            int startWidth = widthOf(this.first);
            int endWidth = widthOf(this.last);
            if (this.first != null) {
                this.first.paint(g, x, top);
            }
            if (this.last != null) {
                // The end cap sits flush with the right edge.
                this.last.paint(g, x + width - endWidth, top);
            }
            if (canTile(this.middle)) {
                // The middle fills only the span between the caps.
                ImageUtils.drawImageRegion(g, this.middle, 0, 0, x + startWidth, top, width - startWidth - endWidth, thickness, true);
            }
        } else {
            int thickness = Math.min(width, getPreferredWidthOf3());
            // 0x0D keeps HCENTER, LEFT and RIGHT, which place the strip across the width the same
            // way.
            int left = x + offset(width - thickness, this.alignment & 0x0D, 4, 8);
            int startHeight = heightOf(this.first);
            int endHeight = heightOf(this.last);
            if (this.first != null) {
                this.first.paint(g, left, y);
            }
            if (this.last != null) {
                this.last.paint(g, left, y + height - endHeight);
            }
            if (canTile(this.middle)) {
                ImageUtils.drawImageRegion(g, this.middle, 0, 0, left, y + startHeight, thickness, height - startHeight - endHeight, false);
            }
        }
    }

    private int getPreferredHeightOf3() {
        return Math.max(heightOf(this.first), Math.max(heightOf(this.middle), heightOf(this.last)));
    }

    private int getPreferredWidthOf3() {
        return Math.max(widthOf(this.first), Math.max(widthOf(this.middle), widthOf(this.last)));
    }

    /**
     * Offset of the strip inside the free space: 0 at the start anchor, all of it at the end
     * anchor, half of it otherwise (centered).
     */
    private static int offset(int free, int bits, int startBit, int endBit) {
        // With no free space the strip starts at the edge of the area. When both anchor bits are
        // set, the start bit wins.
        if (free <= 0 || (bits & startBit) != 0) {
            return 0;
        }
        if ((bits & endBit) != 0) {
            return free;
        }
        return free / 2;
    }

    /**
     * Only a loaded middle block with a size can be tiled; an empty one would never advance.
     */
    private static boolean canTile(Bitmap b) {
        return b != null && b.image != null && b.width > 0 && b.height > 0;
    }
}
