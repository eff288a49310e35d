package unnamed;

/**
 * One slide of a page slideshow: its image and the URL it leads to.
 */
public final class ImageEntry {
    public Bitmap image;
    /**
     * Holds the URL the slide leads to when it is chosen.
     */
    public String data;
}
