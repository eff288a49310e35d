package unnamed;

/**
 * A page value shown as a bar filled to that many percent (tag 16).
 */
public final class ValueItem extends SizedWidget {
    private SlideShow bar;

    public ValueItem() {
        bar = new SlideShow();
        bar.setMode(0);
        addChild(bar);
        setFocusable(true);
    }

    /** Values outside 0..100 are clamped by the bar. */
    public final void setValue(int percent) {
        bar.setProgress(percent / 100f);
    }

    public final int computePreferredWidth() {
        return bar.constrainSize(Dimension.ZERO).width;
    }

    public final int computePreferredHeight(int width) {
        return bar.constrainSize(new Dimension(width, 0)).height;
    }

    public final void setBounds2(Rect bounds) {
        bar.setBounds(bounds);
    }

    public final void onStyleChanged(int styleId) {
        bar.setStyle(IdCodec.withSub(styleId, 10));
    }
}
