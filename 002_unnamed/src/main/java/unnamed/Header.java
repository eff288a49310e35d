/*
 * Lays out two stacked text labels, a title and a subtitle, as a child widget that lets hits pass
 * through. The preferred width is the wider of the two labels, and the preferred height is their
 * two heights added together. Layout gives each label the full width. A label that is alone is
 * centred vertically when there is room, and when both are present the title is pinned to the top
 * and the subtitle to the bottom. Style changes first build separate style states for each label,
 * and applyStyleState then pushes their fonts, colours and flags into the labels. That means
 * onStyleChanged must have run before applyStyleState.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Header extends SizedWidget {
    private WrappedText titleLabel = new WrappedText();
    private WrappedText subtitleLabel;
    private StyleResolver titleStyle;
    private StyleResolver subtitleStyle;

    public Header() {
        this.titleLabel.setOverflowMode(0);
        this.addChild(this.titleLabel);
        this.subtitleLabel = new WrappedText();
        this.subtitleLabel.setOverflowMode(0);
        this.addChild(this.subtitleLabel);
        this.setHitTransparent(true);
    }

    private boolean hasTitle() {
        return StringUtils.isNotEmpty(this.titleLabel.text);
    }

    private boolean hasSubtitle() {
        return StringUtils.isNotEmpty(this.subtitleLabel.text);
    }

    public final void setTitle(String title) {
        this.titleLabel.setText(title);
        this.invalidate();
    }

    private void setTitleFont(Font font) {
        this.titleLabel.setFont(font);
        this.invalidate();
    }

    private void setTitleColor(int color) {
        this.titleLabel.setColor(color);
    }

    public final void setTitleGap(int gap) {
        this.titleLabel.setTextAlign(gap);
    }

    public final void setSubtitle(String subtitle) {
        this.subtitleLabel.setText(subtitle);
        this.invalidate();
    }

    private void setSubtitleFont(Font font) {
        this.subtitleLabel.setFont(font);
        this.invalidate();
    }

    private void setSubtitleColor(int color) {
        this.subtitleLabel.setColor(color);
    }

    private void setSubtitleGap(int y) {
        this.subtitleLabel.setTextAlign(y);
    }

    /**
     * Measured with a zero size constraint, so each width is the label's own natural width.
     */
    public final int computePreferredWidth() {
        int titleWidth = this.titleLabel.constrainSize(Dimension.ZERO).width;
        int subtitleWidth = this.subtitleLabel.constrainSize(Dimension.ZERO).width;
        return Math.max(titleWidth, subtitleWidth);
    }

    /**
     * Each label's height is measured at the given width, so wrapped lines are counted.
     */
    public final int computePreferredHeight(int width) {
        Dimension constraint = new Dimension(width, 0);
        int titleHeight = this.titleLabel.constrainSize(constraint).height;
        int subtitleHeight = this.subtitleLabel.constrainSize(constraint).height;
        return titleHeight + subtitleHeight;
    }

    /**
     * A label with empty text gets a zero rectangle. With bounds y=10 and height 50, a lone title
     * 20 high is placed at y=25, while a subtitle 16 high under a title is placed at 10+50-16=44.
     */
    public final void setBounds2(Rect bounds) {
        boolean hasTitle = this.hasTitle();
        boolean hasSubtitle = this.hasSubtitle();
        int titleY = 0;
        int titleX = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        if (hasTitle) {
            titleHeight = this.titleLabel.constrainSize(new Dimension(bounds.width, 0)).height;
            titleWidth = bounds.width;
            titleX = bounds.x;
            if (!hasSubtitle && bounds.height > titleHeight) {
                titleY = (bounds.height - titleHeight) / 2 + bounds.y;
            } else {
                titleY = bounds.y;
            }
        }

        this.titleLabel.setBounds(titleX, titleY, titleWidth, titleHeight);
        // The same locals are reset and reused for the subtitle, so nothing from the title carries
        // over when the subtitle is absent.
        titleX = 0;
        titleY = 0;
        titleWidth = 0;
        titleHeight = 0;
        if (hasSubtitle) {
            titleHeight = this.subtitleLabel.constrainSize(new Dimension(bounds.width, 0)).height;
            titleWidth = bounds.width;
            titleX = bounds.x;
            if (!hasTitle && bounds.height > titleHeight) {
                titleY = (bounds.height - titleHeight) / 2 + bounds.y;
            } else {
                titleY = bounds.y + bounds.height - titleHeight;
            }
        }

        this.subtitleLabel.setBounds(titleX, titleY, titleWidth, titleHeight);
    }

    /**
     * Derives two child style states from this widget's state, with indices 1 and 2, one for each
     * label.
     */
    public final void onStyleChanged(int resolver) {
        super.onStyleChanged(resolver);
        this.titleStyle = this.createStyleState(this.styleState, resolver, 1);
        this.subtitleStyle = this.createStyleState(this.styleState, resolver, 2);
    }

    /**
     * Font setters call invalidate, so applying a style also triggers new layout.
     */
    public final void applyStyleState() {
        super.applyStyleState();
        this.setTitleFont(this.titleStyle.getFont());
        this.setTitleColor(this.titleStyle.getIntFrom(-2147483643, true));
        this.setTitleGap(this.titleStyle.getStyleFlags());
        this.setSubtitleFont(this.subtitleStyle.getFont());
        this.setSubtitleColor(this.subtitleStyle.getIntFrom(-2147483643, true));
        this.setSubtitleGap(this.subtitleStyle.getStyleFlags());
    }
}
