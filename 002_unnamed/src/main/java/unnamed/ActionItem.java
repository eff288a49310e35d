/*
 * Mirrors a menu action's state (action string, payload, enabled flag, icon, and primary and
 * secondary text and style) and lazily builds two CaptionedItem views of it: one through
 * UiFactory.createCaptionedItem and one through createCaptionedItem2. Each view is cached on its
 * first request. Setters update the stored field and then push the change into whichever cached
 * item already exists, so values set before a getter call are captured at build time and later
 * ones are propagated. The NodeListener callbacks route toggles, text selections, style changes
 * and removals into these same setters.
 */
package unnamed;

public final class ActionItem implements Actionable, NodeListener {
    private String action;

    public String title;

    private Object data;

    private boolean enabled;

    private LayoutGrid primaryStyle;
    private StringList primaryText;

    private LayoutGrid secondaryStyle;
    private StringList secondaryText;

    public byte opacity;

    public KeyValueMatcher icon;

    // Cached instances
    private CaptionedItem cachedNativeItem;
    /**
     * Both caches stay null until getItem or getNativeItem builds them; while null, setters only
     * record values for that later build.
     */
    private CaptionedItem cachedItem;

    // Property defaults
    {
        // Defaults to 127 before the constructor body runs; setOpacity may overwrite it later.
        this.opacity = (byte) 127;
    }

    public ActionItem() {
        super();

        // Created here so later copyFrom and addItem calls always have a target; none of these
        // four fields is reassigned afterwards.
        this.primaryText = new StringList(1);
        this.secondaryText = new StringList(1);

        this.primaryStyle = new LayoutGrid(1);
        this.secondaryStyle = new LayoutGrid(1);
    }


    // Implementation details for populating the native menu item


    private CaptionedItem buildNativeItem() {
        // Only primary style cells 0, 512 and 256 and primary label 0 are copied; secondary text
        // and style never reach the native item.
        CaptionedItem newItem = UiFactory.createCaptionedItem();

        newItem.setContent(primaryStyle.getCell(0, false), 0);
        newItem.setContent(primaryStyle.getCell(512, false), 512);
        newItem.setContent(primaryStyle.getCell(256, false), 256);
        newItem.setLabelText(primaryText.getString(0, false), 0);

        newItem.setEnabled(enabled);
        newItem.data = this.data;
        newItem.target = this.icon;
        newItem.action = this.action;

        return newItem;
    }

    // Primary text and style
    public final void addDefaultText(StringList text) { primaryText.copyFrom(text); }
    /**
     * Stores the text in the primary list at index and forwards it to the native item at the same
     * index; the other cached item takes it as its title only while its getText() is null, so an
     * existing title is kept.
     */
    private void applyText(String text, int index) {
        primaryText.addItem(text, index);

        if (this.cachedNativeItem != null) {
            this.cachedNativeItem.setLabelText(text, index);
        }

        if ((this.cachedItem != null) && (this.cachedItem.getText() == null)) {
            this.cachedItem.setTitle(text);
        }
    }
    /**
     * Copies the style into the primary grid and applies it to both cached items, even when
     * buildItem had chosen the secondary style for cachedItem.
     */
    public final void applyStyle(LayoutGrid style) {
        primaryStyle.copyFrom(style);

        if (this.cachedNativeItem != null) {
            this.cachedNativeItem.setContentValue(style);
        }

        if (this.cachedItem != null) {
            this.cachedItem.setContentValue(style);
        }
    }

    // Secondary text and style
    public final void addAlternateText(StringList text) { secondaryText.copyFrom(text); }
    /**
     * Only cachedItem receives the secondary style, because the native item is built from primary
     * values alone.
     */
    public final void applyAlternateStyle(LayoutGrid style) {
        secondaryStyle.copyFrom(style);

        if (cachedItem != null) {
            this.cachedItem.setContentValue(style);
        }
    }

    // Property accessors

    public final String getAction() { return action; }
    /**
     * Action, data and icon all follow this pattern: assign the field, then write the matching
     * public field of each cached item that exists.
     */
    public final void setAction(String action) {
        this.action = action;

        if (this.cachedNativeItem != null) {
            this.cachedNativeItem.action = action;
        }

        if (this.cachedItem != null) {
            this.cachedItem.action = action;
        }
    }

    public final Object getPayload() { return data; }
    public final void setData(Object data) {
        this.data = data;

        if (this.cachedNativeItem != null) {
            this.cachedNativeItem.data = data;
        }

        if (this.cachedItem != null) {
            this.cachedItem.data = data;
        }
    }

    public final int getKind() { return 0; }

    public final void setIcon(KeyValueMatcher icon) {
        this.icon = icon;

        if (this.cachedNativeItem != null) {
            this.cachedNativeItem.target = icon;
        }

        if (this.cachedItem != null) {
            this.cachedItem.target = icon;
        }
    }

    // ActionItem interface


    /**
     * Sets the enabled flag of this action item and
     * propagates it to the cached items.
     *
     * @param enabled whether the action was enabled
     * or not
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (this.cachedNativeItem != null) {
            this.cachedNativeItem.setEnabled(enabled);
        }
        if (this.cachedItem != null) {
            this.cachedItem.setEnabled(enabled);
        }
    }


    // NodeListener interface

    public final void onItemToggled(MenuItem item, boolean enabled) {
        // The item argument is ignored; the flag applies to this action and both of its cached
        // items.
        setEnabled(enabled);
    }

    public final void onItemSelected(MenuItem item, String text, int index) {
        applyText(text, index);
    }

    public final void onItemChanged(MenuItem item, LayoutGrid style) {
        applyStyle(style);
    }

    public final void onItemRemoved(LayoutGrid style) {
        applyAlternateStyle(style);
    }


    // ActionItem interface


    public final CaptionedItem getItem() {
        // Built on the first call only; later changes reach it through the setters, not through a
        // rebuild.
        if (this.cachedItem == null) {
            this.cachedItem = buildItem();
        }

        return this.cachedItem;
    }

    private CaptionedItem buildItem() {
        CaptionedItem item = UiFactory.createCaptionedItem2();

        // The secondary style takes precedence when it has been set
        if (!secondaryStyle.isEmpty()) {
            item.setContent(secondaryStyle.getCell(0, false), 0);
            item.setContent(secondaryStyle.getCell(512, false), 512);
            item.setContent(secondaryStyle.getCell(256, false), 256);
        } else {
            item.setContent(primaryStyle.getCell(0, false), 0);
            item.setContent(primaryStyle.getCell(512, false), 512);
            item.setContent(primaryStyle.getCell(256, false), 256);
        }

        // The secondary text takes precedence when it has been set
        if (!secondaryText.isEmpty()) {
            item.setTitle(secondaryText.getString(0, false));
        } else {
            item.setTitle(primaryText.getString(0, false));
        }

        item.target = this.icon;
        item.action = this.action;
        item.data = this.data;
        item.setEnabled(enabled);

        return item;
    }

    public final CaptionedItem getNativeItem() {
        if (this.cachedNativeItem == null) {
            this.cachedNativeItem = buildNativeItem();
        }

        return this.cachedNativeItem;
    }

    /**
     * The int is narrowed to a byte, so values outside -128..127 wrap; for example, 200 is stored
     * as -56.
     */
    public final void setOpacity(int opacity) { this.opacity = (byte) opacity; }

}
