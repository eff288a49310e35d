/*
 * Lays out a dialog whose body is a single SlideShow label, centred horizontally and vertically in
 * the space between a top offset and an optional button bar pinned to the bottom of the clip.
 * measureContent reports the height this needs, layoutContent places the label and bar, and
 * onShow/onHide start and stop the label's timer. The label is null until initContent runs, so
 * that call must come before the measuring, layout, style, timer and opacity methods, which all
 * dereference it.
 */
package unnamed;

public class ContentPanel extends DialogForm
{
    private boolean mirrored = false;

    public SlideShow label;

    public ContentPanel()
    {
        super(0);
    }

    public ContentPanel(int flags)
    {
        super(flags);
    }

    public int measureContent(Rect clip)
    {
        Dimension iconSize = iconView.constrainSize(Dimension.ZERO);
        // The title gets only the width the icon leaves, so a wider icon can wrap the title
        // taller. For example, icon 20x16 in a 100-wide clip gives the title 80; if the title is
        // 24 high and the label 40, the height is max(16,24)+40=64, plus the bar's height when one
        // exists.
        Dimension titleSize = titleLabel.constrainSize(new Dimension(clip.width - iconSize.width, 0));
        int ret = Math.max(iconSize.height, titleSize.height)
                + label.constrainSize(Dimension.ZERO).height;

        if (this.buttonBar != null)
        {
            ret += buttonBar.constrainSize(Dimension.ZERO).height;
        }

        return ret;
    }

    public void initContent()
    {
        label = new SlideShow();
        label.setStyle(-1073741820);
        addChild(label);
    }

    public void layoutContent(Rect clip, int top)
    {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        Dimension preferred = Dimension.ZERO;

        int buttonBar_Height = 0;

        if (this.buttonBar != null)
        {
            preferred = this.buttonBar.constrainSize(Dimension.ZERO);
            buttonBar_Height = preferred.height;
        }

        // Space above the button bar, floored at 0 so a bar taller than the clip cannot make it
        // negative.
        height = clip.height - buttonBar_Height;
        height = Math.max(height, 0);

        preferred = this.label.constrainSize(Dimension.ZERO);

        // Centring: a 60-wide label in a 100-wide clip gets x=(100-60)/2=20; a label wider than
        // the clip gets x=0 and is cut to the clip width.
        x = clip.width - preferred.width;
        x /= 2;

        x = Math.max(0, x);

        // Vertical centring below the top offset: clip height 200, bar 30, top 20, label 50 gives
        // y=(170-20-50)/2=50, so the label starts at clip.y+70.
        y = height - top - preferred.height;
        y /= 2;

        y = Math.max(0, y);

        width = Math.min(preferred.width, clip.width);
        height = Math.min(preferred.height, clip.height);

        this.label.setBounds(clip.x + x, clip.y + top + y, width, height);

        if (this.buttonBar != null)
        {
            // The bar takes the full clip width and its own preferred height at the bottom edge.
            this.buttonBar.setBounds(clip.x, clip.y + (clip.height - buttonBar_Height),
                    clip.width, buttonBar_Height);
        }
    }

    public void onHide()
    {
        // The timer stops on hide and restarts on show.
        this.label.stopTimer();
    }

    public void onShow()
    {
        this.label.startTimer();
    }

    public void onStyleChanged(int style)
    {
        // The label's mode is 0 when the mirrored flag is set and 1 otherwise.
        this.mirrored = styleState.getBoolean(-2147483547, false);
        this.label.setMode(this.mirrored ? 0 : 1);
        this.label.setStyle(IdCodec.withSub(style, 10));
        this.titleLabel.setStyle(IdCodec.withSub(style, 1));
        this.iconView.setStyle(IdCodec.withSub(style, 38));
        // The panel is restyled only while panelOpen is set.
        if (this.panelOpen)
            this.panel.setStyle(IdCodec.withSub(style, 35));
        if (this.buttonBar != null)
            this.buttonBar.setStyle(IdCodec.withSub(style, 45));
    }

    /**
     * Removes the buttons added with addButton, also from the soft-key controls.
     */
    public final void clearButtons()
    {
        for (int i = this.commands.count - 1; i >= 0; i--)
        {
            // Each command is also dropped from the soft-key controls before the list itself is
            // emptied.
            this.controls.remove(this.commands.get(i));
        }
        this.commands.clear();
        requestRedraw();
    }

    public final void setOpacity(float opacity)
    {
        // Opacity is passed straight through as the label's progress value.
        this.label.setProgress(opacity);
    }
}
