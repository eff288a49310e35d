/*
 * Builds a grid of buttons from menu items and keeps those buttons in step with the items.
 * buildBar keeps only eligible items, sorts them, creates one titled button per item and registers
 * the bar as each item's first listener. Item changes then reach the bar through the NodeListener
 * callbacks, which find the button whose payload is that item. The bar lays out as a single row
 * when the items fit the configured column limit, and as a single column otherwise.
 */
package unnamed;

public final class CommandBar extends GridLayout implements NodeListener {
    /**
     * Null or empty input, or input with no eligible items, yields an empty bar with no grid size
     * set.
     */
    public static CommandBar buildBar(ObjectVector items) {
        CommandBar bar = new CommandBar();
        if (items != null && items.size() != 0) {
            ObjectVector visibleItems = new ObjectVector();
            int count = items.size();

            for (int i = 0; i < count; ++i) {
                MenuItem item = (MenuItem) items.get(i);
                byte itemType = item.type;
                byte flags = item.flags;
                // An item is eligible when its type is not 6 and bit 16 of its flags is set.
                if (itemType != 6 && (flags & 16) != 0) {
                    visibleItems.add(item);
                }
            }

            if (visibleItems.count == 0) {
                return bar;
            }

            Sorter.sortList(visibleItems, MenuItemComparator.INSTANCE);
            count = visibleItems.count;

            // Children are added from the last sorted item to the first. Each item's firstListener
            // is overwritten, so an item reports only to the most recently built bar through that
            // slot.
            for (int i = count - 1; i >= 0; --i) {
                MenuItem item = (MenuItem) visibleItems.get(i);
                TitledItem child = bar.createItem(item);
                bar.addChild(child);
                item.firstListener = bar;
            }

            int maxColumns = AppConfig.getInstance().getInt("com.mobile.ui.browser.max.horiz.buttons", 2);
            // With the default limit of 2, two items give 2 columns and 1 row, while three items
            // give 1 column and 3 rows.
            int cols = Math.max(count <= maxColumns ? count : 1, 1);
            int rows = Math.max(count <= maxColumns ? 1 : count, 1);
            bar.setColumnCount(cols);
            bar.setRowCount(rows);
        }
        return bar;
    }

    /**
     * The button keeps its source MenuItem as payload, which findItem and CommandActions use to
     * reach that item.
     */
    private TitledItem createItem(MenuItem source) {
        TitledItem item = UiFactory.createTitledItemOne();
        item.setTitle(source.getTitle());
        item.setCommand(CommandActions.INSTANCE);
        item.setAction("com.altarel.ui.bca");
        item.setData((Object) source);
        item.setEnabled(source.enabled);
        return item;
    }

    public final void onStyleChanged(int style) {
        super.onStyleChanged(style);
        ObjectVector children = this.getChildren();
        int count = children.size();
        // Every child receives a style derived from the bar's style through IdCodec.withSub with
        // 44.
        int filterValue = IdCodec.withSub(style, 44);
        for (int i = 0; i < count; ++i) {
            SizedWidget widget = (SizedWidget) children.get(i);
            widget.setStyle(filterValue);
        }
    }

    /**
     * Dispatches each button's command through its item's listener, passing the window's current
     * key view as the chain, or null when the bar has no root window.
     */
    public final void validate() {
        ObjectVector children = this.getChildren();
        int count = children.size();
        GameMidlet midlet = GameMidlet.getInstance();
        Window nativeWindow = this.root;
        CommandChain parentView = nativeWindow != null ? nativeWindow.keyView : null;
        for (int i = 0; i < count; ++i) {
            TitledItem child = (TitledItem) children.get(i);
            MenuItem menuItem = (MenuItem) child.getPayload();
            midlet.dispatchCommand(menuItem.listener, menuItem, parentView);
        }
    }

    /**
     * Matches on the payload's identity and scans from the end.
     */
    private TitledItem findItem(MenuItem source) {
        ObjectVector children = this.getChildren();
        int count = children.size();
        TitledItem child = null;
        for (int i = count - 1; i >= 0; --i) {
            child = (TitledItem) children.get(i);
            MenuItem item = (MenuItem) child.getPayload();
            if (item == source) {
                return child;
            }
        }
        return null;
    }

    public final void onItemToggled(MenuItem source, boolean enabled) {
        TitledItem itemView;
        if ((itemView = this.findItem(source)) != null) {
            itemView.setEnabled(enabled);
        }
    }

    public final void onItemSelected(MenuItem source, String title, int index) {
        TitledItem titledItem;
        if ((titledItem = this.findItem(source)) != null) {
            titledItem.setTitleTextAt(title, index);
        }
    }

    public final void onItemChanged(MenuItem source, LayoutGrid images) {
        TitledItem titledItem;
        if ((titledItem = this.findItem(source)) != null) {
            titledItem.setLeftBox(images);
        }
    }

    /**
     * Overlay image changes, which MenuItem.setOverlayImages reports through this callback, have
     * no effect on the bar.
     */
    public final void onItemRemoved(LayoutGrid images) {
    }
}
