package unnamed;

/**
 * Start-up splash dialog: the header, a message under it, the busy indicator of ContentPanel in
 * the middle and the application version on the bottom line.
 */
public final class VersionBar extends ContentPanel
{
    private WrappedText versionText;

    public VersionBar(int iconStyle)
    {
        super(iconStyle);
    }

    /**
     * Runs from the DialogForm constructor, so the text fields are made here and not by
     * initializers.
     */
    public final void initContent()
    {
        // Super first, so ContentPanel's own children are added before the two texts.
        super.initContent();

        messageText = new WrappedText();
        addChild(messageText);

        versionText = new WrappedText();
        addChild(versionText);
    }

    /**
     * The style id names the whole dialog family; the indicator, title and texts take its
     * sub-styles.
     */
    public final void setBusyText(int styleId)
    {
        setStyle(styleId);
    }

    public final void setVersion(String version)
    {
        versionText.setText(version);
        requestLayout();
    }

    public final int measureContent(Rect clip)
    {
        // Both texts are measured at the clip width, the same way layoutContent measures them.
        Dimension constraint = new Dimension(clip.width, 0);
        // Indicator area plus both text heights, e.g. 40 + 20 + 16 = 76.
        return super.measureContent(clip)
                + messageText.constrainSize(constraint).height
                + versionText.constrainSize(constraint).height;
    }

    public final void layoutContent(Rect clip, int top)
    {
        Dimension constraint = new Dimension(clip.width, 0);
        int messageHeight = messageText.constrainSize(constraint).height;
        int versionHeight = versionText.constrainSize(constraint).height;

        messageText.setBounds(clip.x, clip.y + top, clip.width, messageHeight);
        // The indicator is centred in what is left between the message and the version line.
        int height = Math.max(clip.height - versionHeight, 0);
        // The offset puts the indicator under the message text.
        super.layoutContent(new Rect(clip.x, clip.y, clip.width, height), top + messageHeight);
        // Pinned to the bottom of the clip, whatever the message height.
        versionText.setBounds(clip.x, clip.getBottom() - versionHeight, clip.width, versionHeight);
    }

    public final void onStyleChanged(int style)
    {
        super.onStyleChanged(style);
        // Both texts take the same sub-style of the dialog style.
        messageText.setStyle(IdCodec.withSub(style, 8));
        versionText.setStyle(IdCodec.withSub(style, 8));
    }
}
