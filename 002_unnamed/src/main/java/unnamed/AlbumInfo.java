/*
 * Holds the data for one album entry: text fields, cover size, year, an item list and a set of
 * four state flags. The flags start at 15, so every flag is on until a setter clears it. Each
 * setter changes one bit through setFlag, and each boolean getter reads one bit. Cover dimensions
 * fall back to configuration values when unset, and items go into a vector created on first use.
 */
package unnamed;

public final class AlbumInfo implements Labeled {

    public int index;
    /**
     * Starts at the largest long value until assigned.
     */
    public long sortKey = Long.MAX_VALUE;
    public String title;
    /**
     * Uses bits 1, 2, 4 and 8; 15 sets all four.
     */
    private int flags = 15;
    public String name;
    public ObjectVector items;
    public Bitmap owner;
    public String description;
    public String imageUrl;
    public int coverWidth;
    public int coverHeight;
    public String sourceUrl;
    public int year;

    public final boolean isEnabled3() {
        return ((this.flags & 1) != 0);
    }

    /**
     * Sets the bits in mask when enabled is true and clears them otherwise, leaving the other bits
     * alone; for example, flags 15 with mask 4 and false gives 11.
     */
    private void setFlag(final int mask, final boolean enabled) {
        if (enabled) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
    }

    public final void setEnabled(final boolean enabled) {
        this.setFlag(1, enabled);
    }

    public final int getCoverWidth() {
        // Zero means no width was set, so the configured album.cover.width is used, or 140 when
        // that is absent; getCoverHeight works the same way.
        if (this.coverWidth != 0) {
            return this.coverWidth;
        }
        AppConfig cfg = AppConfig.getInstance();
        return cfg.getInt("album.cover.width", 140);
    }

    public final int getCoverHeight() {
        if (this.coverHeight != 0) {
            return this.coverHeight;
        }
        AppConfig cfg = AppConfig.getInstance();
        return cfg.getInt("album.cover.height", 140);
    }

    public final String getLabel() {
        return this.title;
    }

    public final int getMode() {
        return 2;
    }

    public final boolean isSelectable() {
        return ((this.flags & 2) != 0);
    }

    public final boolean isEditable() {
        return false;
    }

    public final boolean isVisible() {
        return ((this.flags & 8) != 0);
    }

    public final boolean isEnabled() {
        return ((this.flags & 4) != 0);
    }

    public final int getIndex() {
        return this.index;
    }


    /**
     * Writes bit 4, which is the bit isEnabled reads.
     */
    public final void setHidden(final boolean flag) {
        this.setFlag(4, flag);
    }

    /**
     * Writes bit 8, which is the bit isVisible reads.
     */
    public final void setReadOnly(final boolean flag) {
        this.setFlag(8, flag);
    }

    /**
     * Writes bit 2, which is the bit isSelectable reads.
     */
    public final void setLocked(final boolean flag) {
        this.setFlag(2, flag);
    }

    public final void addItem(final MenuItem item) {
        // The vector is created on the first add, so items stays null for an album that never gets
        // an item.
        if (this.items == null) {
            this.items = new ObjectVector(1);
        }
        this.items.add(item);
    }
}
