/*
 * Slot table holding Bitmaps by index, with typed get and put wrappers and a shared EMPTY table of
 * size 0. The minimum width and height are the largest width or height among the non-null slots.
 * Bitmaps 16 and 24 wide give a width of 24, and an all-empty table gives 0.
 */
package unnamed;

public final class LayoutGrid extends SlotTable {
    public static final LayoutGrid EMPTY = new LayoutGrid(0);

    public LayoutGrid(int i) {
        super(i);
    }

    public final Bitmap getCell(int i, boolean z) {
        return (Bitmap) get(i, z);
    }

    public final void setCell(Bitmap bitmap, int i) {
        put(bitmap, i);
    }

    public final int getMinimumWidth() {
        int i = 0;
        for (int i2 = 0; i2 < this.slots.length; i2++) {
            Bitmap bitmap = (Bitmap) this.slots[i2];
            if (bitmap != null) {
                i = Math.max(i, bitmap.width);
            }
        }
        return i;
    }

    public final int getMinimumHeight() {
        int i = 0;
        for (int i2 = 0; i2 < this.slots.length; i2++) {
            Bitmap bitmap = (Bitmap) this.slots[i2];
            if (bitmap != null) {
                i = Math.max(i, bitmap.height);
            }
        }
        return i;
    }
}
