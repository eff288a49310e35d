/*
 * A focusable form item that lays out an icon panel and a marquee title side by side, with a fixed
 * gap between them. The current state bits choose both the icon cell from the grid and the title
 * colour from the palette, and this is repeated whenever those bits change. Setting a nonzero
 * access key makes the item focusable, and releasing that key activates it. The preferred size is
 * derived from the icon's minimum size and the title's font metrics.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class TitleBarItem extends FormItem {
    /**
     * The gap is added only when the icon has a nonzero width, both when measuring and when laying
     * out.
     */
    private static final int HORIZONTAL_SPACING = 6;
    
    public ImagePanel actionBar;
    public MarqueeText titleLabel;
    public String title;
    public LayoutGrid icon;
    public char accessKey;
    public ColorTable palette;
    
    public TitleBarItem(int columns, int rows) {
        super(columns, rows);
        init(columns);
    }
    
    public TitleBarItem() {
        init(1);
    }
    
    /**
     * The stop count sizes both the icon grid and the palette. The label is added as a child
     * before the image panel, and the item is then locked.
     */
    private void init(int stops) {
        setAction("com.altarel.mobile.ui.browser.goto");
        icon = new LayoutGrid(stops);
        palette = new ColorTable(stops);
        
        titleLabel = new MarqueeText();
        titleLabel.setOverflowMode(1);
        addChild(titleLabel);
        
        actionBar = new ImagePanel();
        addChild(actionBar);
        
        setLocked(true);
    }
    
    public boolean handleKey(String text, int keyCode) {
        // Returns true when indexOfWithFlags finds text within the title, with keyCode passed as
        // its flags.
        if (StringUtils.indexOfWithFlags(text, title, keyCode) != -1) return true;
        return false;
    }
    
    public void onSpacingChanged(int spacing) {
        if (titleLabel != null) {
            titleLabel.setOverflowMode(spacing);
        }
        // Only a spacing of 9, and only with root attached, also hands the label to
        // root.selectTask; every other value just sets the overflow mode.
        if (spacing == 9 && root != null) {
            root.selectTask(titleLabel);
        }
    }
    
    public final void setAccessKey(char key) {
        accessKey = key;
        // A zero key turns focus off, which makes handleInput reject all input.
        setFocusable(accessKey != 0);
    }
    
    public final boolean handleInput(Event input) {
        if (hidden || !isEnabled() || !isFocusable2()) return false;
        // Only input of type 1 whose keyCode equals the access key counts, and it activates on
        // release, because events with pressed set are refused.
        if (input.type != 1 || input.keyCode != accessKey) return false;
        if (input.pressed) return false;
        activate();
        return true;
    }
    
    public void setTitle(String value) {
        // The strings are compared by reference, so an equal string held in a different object
        // still resets the text and requests a layout.
        if (title != value) {
            title = value;
            titleLabel.setText(title);
            requestLayout();
        }
    }
    
    public final void setTitleFont(Font value) {
        titleLabel.setFont(value);
        invalidate();
    }
    
    public final void setPalette(ColorTable value) {
        palette = value;
        // The colour is looked up for the current stateBits, so the new palette takes effect
        // without waiting for a state change.
        titleLabel.setColor(palette.getColor(stateBits, true));
    }
    
    public final void setIconSource(Bitmap value) {
        setIconSourceAt(value, 0);
    }
    
    public final void setIconSourceAt(Bitmap value, int state) {
        icon.setCell(value, state);
        refreshLayout();
    }
    
    public final void setIconSpec(LayoutGrid value) {
        icon.copyFrom(value);
        refreshLayout();
    }
    
    private void refreshLayout() {
        // Shares the state-bit cell lookup with onStateBitsChanged, so changing the icon source
        // shows the right image immediately.
        actionBar.setImage(icon.getCell(stateBits, true));
        markPending();
        invalidate();
    }
    
    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }
    
    public final boolean hasIcon() {
        return (!icon.isEmpty());
    }
    
    public void markPending() {
        actionBar.markPending();
    }
    
    public void clearPending() {
        actionBar.clearPending();
    }
    
    /**
     * Example: an icon 16 wide and a title 40 pixels wide give 16 + 6 + 40 = 62; with no title the
     * result is 22.
     */
    public int computePreferredWidth() {
        int contentWidth = 0;
        
        if (hasIcon()) {
            contentWidth = icon.getMinimumWidth();
            if (contentWidth > 0) contentWidth += HORIZONTAL_SPACING;
        }
        
        if (hasTitle()) {
            contentWidth += titleLabel.font.stringWidth(title);
        }
        
        return contentWidth;
    }
    
    /**
     * parentWidth is unused; the height is the larger of the icon's minimum height and the font
     * height.
     */
    public int computePreferredHeight(int parentWidth) {
        int iconHeight = 0;
        if (hasIcon()) {
            iconHeight = icon.getMinimumHeight();
        }
        
        int titleHeight = 0;
        if (hasTitle()) titleHeight = titleLabel.font.getHeight();
        
        return Math.max(iconHeight, titleHeight);
    }
    
    /**
     * Example: bounds at x 10, width 100, height 30, with a 16-wide icon and a 12-high font. The
     * title is placed at y + 9 and x 32 with width 78. The icon is placed at x 10 and centred
     * vertically.
     */
    public void setBounds2(Rect bounds) {
        boolean hasTitle = hasTitle();
        boolean hasIcon = hasIcon();
        int iconWidth = icon.getMinimumWidth();
        
        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        if (hasTitle) {
            titleHeight = titleLabel.font.getHeight();
            if (bounds.height > titleHeight) {
                titleY = bounds.y + ((bounds.height - titleHeight) / 2);
            }
            else {
                titleY = bounds.y;
            }
            
            titleX = bounds.x + iconWidth;
            if (iconWidth > 0) titleX += HORIZONTAL_SPACING;
            
            // Width is what remains of bounds.width after the icon and gap; negative results
            // clamp to 0.
            titleWidth = bounds.width - (titleX - bounds.x);
            if (titleWidth < 0) titleWidth = 0;
        }
        // Applied even without a title, which gives the label zero size at the origin.
        titleLabel.setBounds(titleX, titleY, titleWidth, titleHeight);
        
        int iconX = 0;
        int iconY = 0;
        int iconHeight = 0;
        int iconW = 0;
        if (hasIcon) {
            iconHeight = icon.getMinimumHeight();
            // An icon taller than the bounds gets a negative offset and overflows equally above
            // and below.
            iconY = bounds.y + ((bounds.height - iconHeight) / 2);
            
            iconW = iconWidth;
            if (hasTitle) {
                iconX = bounds.x;
            }
            else {
                // With no title, the icon is centred horizontally instead of sitting at the left
                // edge.
                iconX = bounds.x + ((bounds.width - iconW) / 2);
            }
        }
        actionBar.setBounds(iconX, iconY, iconW, iconHeight);
    }
    
    public void onStateBitsChanged(int stateBits, int change) {
        super.onStateBitsChanged(stateBits, change);
        
        if (hasTitle()) {
            // The colour goes through getColorFor, so a subclass can change the text colour
            // without changing the palette.
            int textColor = getColorFor(stateBits);
            titleLabel.setColor(textColor);
        }
        if (hasIcon()) {
            actionBar.setImage(icon.getCell(stateBits, true));
            markPending();
        }
    }
    
    public int getColorFor(int state) {
        return palette.getColor(state, true);
    }
    
    public final void onHover(Point point, boolean byUser) {
        // Only hovers reported as coming from the user activate the item.
        if (byUser) activate();
    }
    
    public StyleResolver getStyle() {
        return styleState;
    }
    
    public void applyStyleState() {
        super.applyStyleState();
        
        // The font, palette and text alignment are all taken from one style resolver after the
        // superclass has applied its own state.
        StyleResolver styleState = getStyle();
        setTitleFont(styleState.getFont());
        setPalette(styleState.getColorTable(-2147483643, stateCount, true));
        titleLabel.setTextAlign(styleState.getStyleFlags());
    }
}
