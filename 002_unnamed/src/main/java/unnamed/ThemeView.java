package unnamed;

/**
 * Image view that changes the bitmap that it draws for one of the supported styles
 */
public final class ThemeView extends ImagePanel {
    /**
     * State index of view
     */
    private int type;

    /**
     * Slot 0 stays null, and setImage is called with null for type 0.
     */
    private Bitmap[] typeResources = new Bitmap[] { null, null, null, null, null };

    /**
     * ctor
     *
     * @param initialViewState initial view state
     */
    public ThemeView(int initialViewState) {
        setType(initialViewState);
    }


    private void setType(int type) {
        // Types outside 0..4 are ignored, as is re-setting the current type.
        if (this.type != type && type <= 4 && type >= 0) {
            this.type = type;
            setImage(typeResources[this.type]);
        }
    }

    public void applyStyleState() {
        super.applyStyleState();

        setPadding(styleState.getInsets());

        // The four style keys map to the image for types 1 to 4.
        typeResources[1] = styleState.getUrl(-2147483564);
        typeResources[2] = styleState.getUrl(-2147483563);
        typeResources[3] = styleState.getUrl(-2147483562);
        typeResources[4] = styleState.getUrl(-2147483561);
        setImage(typeResources[this.type]);
    }
}
