package unnamed;

/**
 * A track described by a store page (tag 8). As a Labeled it plays from its URL: the mode is its
 * source (0 local, 1 pre-listen, 2 remote), the index its track id, and previous/next are allowed
 * as the page says.
 */
public final class Track implements Labeled {
    /**
     * -1 until set; getIndex returns it as is.
     */
    public int trackId = -1;
    public String name;
    public String artist;
    public String album;
    public String genre;
    public boolean selectable = true;
    public boolean canGoPrevious = true;
    public boolean canGoNext = true;
    public Byte rating;
    public long ratingTime;
    public int sortIndex = -1;
    public int expiry = -1;
    public Integer trackNumber;

    /**
     * Pre-listen until setSource is called.
     */
    private int source = 1;
    private String url;
    private boolean protectedContent;
    private String imageUrl;
    // DRM kind as stored for library tracks: 0 none, 1 mradea
    private int drmType;

    public final void setSource(int source) {
        this.source = source;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setProtected(boolean protectedContent) {
        this.protectedContent = protectedContent;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setDrmType(int drmType) {
        this.drmType = drmType;
    }

    /** The stream URL the player opens. */
    public final String getLabel() {
        // Null until setUrl is called.
        return url;
    }

    public final int getMode() {
        return source;
    }

    /**
     * Enabled stands for "next allowed" and isVisible for "previous allowed"; the player reads the
     * flags through these two methods.
     */
    public final boolean isEnabled() {
        return canGoNext;
    }

    public final boolean isVisible() {
        return canGoPrevious;
    }

    public final boolean isSelectable() {
        return selectable;
    }

    /** A page track is never a placeholder for content still to be fetched. */
    public final boolean isEditable() {
        return false;
    }

    public final int getIndex() {
        return trackId;
    }
}
