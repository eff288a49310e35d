package unnamed;

import javax.microedition.lcdui.Font;

/** A cache of fonts for named sizes. */
public final class FontCache {

    /**
     * The instance is created when the class loads, so the screen layout must already be able to
     * report its bounds by then.
     */
    private static FontCache INSTANCE = new FontCache();

    public static FontCache getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing shown here sets this to true, so the bold branch in chooseSizes only applies if it
     * is set elsewhere.
     */
    private boolean bold = false;

    // the size for 'small', 'medium' and 'large'
    private int[] sizes = new int[3];

    /** The simple style mask for each size. */
    private int[] styles = new int[3];

    /**
     * A map from size/style pair to Font.
     * The key holds the size in the upper 16 bits and the style in the lower 16 bits.
     */
    private IntHashMap fonts = new IntHashMap();



    /**
     * Sizes and styles are fixed once, here. getFont only reads them, so a later change in screen
     * size does not change the chosen fonts.
     */
    private FontCache() {
        measureFonts();
    }

    /**
     * Returns a font for a {@link Font} size constant and style combination.
     *
     * @param size one of the {@link Font#SIZE_SMALL}, {@link Font#SIZE_MEDIUM} and {@link Font#SIZE_LARGE} constants
     * @param style the {@link Font#STYLE_BOLD}, {@link Font#STYLE_ITALIC} and {@link Font#STYLE_UNDERLINED} bits
     */
    public final synchronized Font getFont(int size, int style) {
        // for pre-defined sizes: 0, 8, 16, plus style
        int key = 0 | ((size & 0xffff) << 16) | ((style & 0xffff) << 0);

        // check for hit
        Font f;
        // The key keeps the requested style bits, so a bold and a plain request for the same size
        // are cached as separate fonts.
        if ((f = (Font) fonts.getValue2(key)) != null) {
            return f;
        }

        // An unknown size constant maps to index 0 and is served as the small slot.
        int index = toIndex(size);

        // jme
        if ((f = Font.getFont(Font.FACE_SYSTEM, styles[index] | style, sizes[index])) == null)
            f = Font.getDefaultFont();

        // update
        fonts.put(key, f);
        return f;
    }


    private void measureFonts() {
        // get metrics
        int largeHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        int mediumHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        int smallHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();


        // Width and height are swapped when needed so that minRound is always the shorter side,
        // whatever the screen orientation.
        Rect bounds = ScreenLayout.getInstance().getScreenBounds();
        int minRound = bounds.width;
        int maxRound = bounds.height;
        if (minRound > maxRound) {
            int t = minRound;
            minRound = maxRound;
            maxRound = t;
        }


        chooseSizes(largeHeight, mediumHeight, smallHeight, minRound, maxRound);
    }

    private void chooseSizes(int largeHeight, int mediumHeight, int smallHeight, int minRound, int maxRound) {
        boolean asmall;
        boolean bmedium;
        boolean blarge;

        // On narrow screens, under 180 pixels on the short side, the smallest sizes are always
        // used and the line counts are not checked.
        if (minRound < 180) {
            asmall = true;
            bmedium = false;
            blarge = false;
        } else {
            // choose based on count of lines, not absolute size
            int lineA = maxRound / largeHeight;
            int lineB = maxRound / mediumHeight;
            int lineC = maxRound / smallHeight;

            // Example: a long side of 320 and a large-font height of 22 give 14 lines, which is
            // under 15, so the smaller sizes are used.
            asmall = lineA < 15;
            // When many lines of the font fit, the next larger device size is used for that slot.
            bmedium = lineB > 30;
            blarge = lineC > 30;
        }

        // select
        int largeSize, mediumSize, smallSize;
        if (asmall) {
            smallSize = mediumSize = Font.SIZE_SMALL;
            largeSize = Font.SIZE_MEDIUM;
        } else {
            largeSize = Font.SIZE_LARGE;

            if (bmedium) {
                mediumSize = Font.SIZE_LARGE;
                if (blarge) {
                    smallSize = Font.SIZE_LARGE;
                } else {
                    smallSize = Font.SIZE_MEDIUM;
                }
            } else {
                mediumSize = Font.SIZE_MEDIUM;
                smallSize = Font.SIZE_SMALL;
            }
        }

        // indexes: 0 small, 1 medium, 2 large
        sizes[2] = largeSize;
        sizes[1] = mediumSize;
        sizes[0] = smallSize;

        styles[2] = 0;
        styles[1] = 0;

        // choose bold only when the small and medium sizes overlap
        if (mediumSize == smallSize && bold)
            styles[0] = Font.STYLE_BOLD;
        else
            styles[0] = 0;
    }

    // maps a Font size constant to an index: 0 small, 1 medium, 2 large
    private static int toIndex(int scaledSize) {
        // Any value other than medium or large, including SIZE_SMALL, falls through to index 0.
        switch (scaledSize) {
            case Font.SIZE_MEDIUM:
                return 1;
            case Font.SIZE_LARGE:
                return 2;
        }
        return 0;
    }
}
