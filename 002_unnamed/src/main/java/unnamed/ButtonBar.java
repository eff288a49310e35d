/*
 * Builds a panel of captioned toggle buttons, one per MenuItem, and registers the panel as each
 * item's firstListener so that later item updates reach the matching button, which is found by
 * comparing each button's data to the item by reference. The buttons are laid out as a single row
 * or a single column, chosen once in build from the item count. Arrow keys move a highlight index
 * across enabled buttons along that axis only. Select activates the highlighted button, and every
 * other key goes to the superclass. validate sends each item's listener command through the app.
 */
package unnamed;

public final class ButtonBar extends BaseWidget implements NodeListener {

    /**
     * Builds one toggle button per item, sorted by priority on a copy so the caller's list keeps
     * its order.
     */
    public static ButtonBar build(ObjectVector list) {
        ButtonBar bb = new ButtonBar();
        // A null list gives an empty bar whose horizontal flag keeps its default false, so it
        // measures and lays out as a column.
        if (list == null) {
            return bb;
        }

        /* Sort a copy of the items */
        ObjectVector sorted = new ObjectVector();
        sorted.addAll(list);
        Sorter.sortList(sorted, MenuItemComparator.INSTANCE);

        /* Create a toggle button for each item (reverse order) */
        final int count;
        // The item count is captured in the loop header for the row-or-column decision below, and
        // children are added starting from the last sorted item.
        for (int i = count = sorted.count; --i >= 0;) {
            MenuItem item = (MenuItem) sorted.get(i);
            bb.addChild(createButton(item));
            // Pointing the item at the bar routes onItemToggled, onItemSelected and onItemChanged
            // here, where findButton maps the item back to its button.
            item.firstListener = bb;
        }

        // The bar uses a row only when the item count does not exceed the configured limit, with a
        // default of 3. For example, 3 items give a row and 4 give a column.
        bb.horizontal = count <= AppConfig.getInstance().getInt("com.mobile.ui.panel.max.horiz.buttons", 3);
        return bb;
    }

    private static CaptionedItem createButton(MenuItem item) {
        CaptionedItem btn = UiFactory.createCaptionedToggle();
        btn.setTitle(item.getTitle());
        // The matcher reads the MenuItem back from data, so target and data must stay paired.
        btn.target = ButtonBarMatcher.INSTANCE;
        btn.action = "com.altarel.ui.bca";
        btn.data = item;
        btn.setEnabled(item.enabled);
        return btn;
    }


    /**
     * Set once by build. It selects the measuring and layout axis and which arrow keys move the
     * highlight.
     */
    private boolean horizontal;
    /**
     * Index of the highlighted child, or -1 when none is highlighted.
     */
    private int selectedIndex;

    public ButtonBar() {
        setFocusable(true);
        selectedIndex = -1;
    }

    /**
     * Children are measured with no limit. Along the layout axis, sizes are summed with a 4-pixel
     * gap between neighbours, and across it the largest size is kept. Insets are then added, and
     * the result is clamped to any positive constraint. For example, a row of widths 20, 30 and 25
     * gives 20+30+25+2*4 = 83 plus insets.
     */
    public final Dimension constrainSize(Dimension constraint) {
        Dimension result = new Dimension();
        final short count;
        if ((count = childCount) == 0) {
            return result;
        }

        int i;
        BaseWidget child;
        Dimension childSize;
        if (horizontal) {
            for (i = 0; i < count; i++) {
                child = getChild(i);
                childSize = child.constrainSize(Dimension.ZERO);
                result.width += childSize.width;
                // The gap goes only between neighbours, so none follows the last child.
                if (i < count - 1) {
                    result.width += 4;
                }
                result.height = Math.max(result.height, childSize.height);
            }
        } else {
            for (i = 0; i < count; i++) {
                child = getChild(i);
                childSize = child.constrainSize(Dimension.ZERO);
                result.width = Math.max(result.width, childSize.width);
                result.height += childSize.height;
                if (i < count - 1) {
                    result.height += 4;
                }
            }
        }

        /* Add insets */
        Padding insets = getInsets();
        // Insets are added after summing, so a non-empty bar is always at least as large as its
        // padding.
        result.height += insets.getHeight();
        result.width += insets.getWidth();

        /* Apply max constraints */
        if (constraint.width > 0 && result.width > constraint.width) {
            result.width = constraint.width;
        }
        if (constraint.height > 0 && result.height > constraint.height) {
            result.height = constraint.height;
        }

        return result;
    }

    /**
     * Children are placed inside the content bounds in child order, using the same 4-pixel gap as
     * constrainSize, and each keeps its own preferred height.
     */
    public final void layout() {
        Rect bounds = getContentBounds();
        final short count;
        if ((count = childCount) == 0) {
            return;
        }

        int curX = bounds.x;
        int curY = bounds.y;

        if (horizontal) {
            /* Distribute space evenly among buttons */
            final int btnWidth = (bounds.width - (count - 1) * 4) / count;
            int i = 0;
            BaseWidget child;
            Dimension childSize;
            int w, h;
            while (i < count) {
                child = getChild(i);
                childSize = child.constrainSize(Dimension.ZERO);
                w = btnWidth;
                h = childSize.height;
                child.setBounds(curX, curY, w, h);
                curX += w;
                curX += 4;
                ++i;
            }
        } else {
            /* Stack buttons vertically, full width */
            int i = 0;
            BaseWidget child;
            Dimension childSize;
            int w, h;
            while (i < count) {
                child = getChild(i);
                childSize = child.constrainSize(Dimension.ZERO);
                // In a column every button takes the full content width.
                w = bounds.width;
                h = childSize.height;
                child.setBounds(curX, curY, w, h);
                curY += h;
                curY += 4;
                ++i;
            }
        }
    }

    /**
     * For each button, this dispatches its item's listener command with the item and the root
     * window's key view. Every child must be a CaptionedItem whose data is a MenuItem, or the
     * casts throw.
     */
    public final void validate() {
        final short count = childCount;
        GameMidlet app = GameMidlet.getInstance();
        /* Get key view from root window for dispatch context */
        Window window;
        // A bar not attached to a window dispatches with a null key view.
        CommandChain keyView = (window = root) != null ? window.keyView : null;

        int i = 0;
        CaptionedItem child;
        MenuItem item;
        while (i < count) {
            child = (CaptionedItem) getChild(i);
            item = (MenuItem) child.data;
            app.dispatchCommand(item.listener, item, keyView);
            ++i;
        }
    }

    /**
     * Returns null when no button holds this item, and the item callbacks then do nothing.
     */
    private CaptionedItem findButton(MenuItem item) {
        final short count = childCount;
        int i = 0;
        CaptionedItem child;
        MenuItem data;
        while (i < count) {
            child = (CaptionedItem) getChild(i);
            data = (MenuItem) child.data;
            if (data == item) {
                return child;
            }
            ++i;
        }
        return null;
    }

    public final void onItemToggled(MenuItem item, boolean enabled) {
        Widget comp;
        if ((comp = findButton(item)) != null) {
            comp.setEnabled(enabled);
        }
    }

    public final void onItemSelected(MenuItem item, String label, int position) {
        CaptionedItem btn;
        if ((btn = findButton(item)) != null) {
            btn.setLabelText(label, position);
        }
    }

    public final void onItemChanged(MenuItem item, LayoutGrid grid) {
        CaptionedItem btn;
        if ((btn = findButton(item)) != null) {
            btn.setContentValue(grid);
        }
    }

    public final void onItemRemoved(LayoutGrid grid) {
        /* empty */
    }

    public final boolean isFocusable3() {
        return true;
    }

    /**
     * The highlight is cleared and focus given up only when CommandChain.isEnabledDefault() is
     * true. Otherwise false is returned and the highlight is kept.
     */
    public final boolean releaseFocus() {
        if (CommandChain.isEnabledDefault()) {
            setSelection(-1);
            return true;
        }
        return false;
    }

    public final void dispatchCommand(Event event) {
        final int keyCode = event.keyCode;
        final short count = childCount;
        final int selected = selectedIndex;
        int target;

        switch (keyCode) {
            case -4: /* Right */
                // An arrow across the layout axis yields -1, so the event falls through to the
                // superclass.
                target = horizontal ? findNextEnabled(selected) : -1;
                break;
            case -3: /* Left */
                target = horizontal ? findPrevEnabled(selected) : -1;
                break;
            case -2: /* Down */
                target = !horizontal ? findNextEnabled(selected) : -1;
                break;
            case -1: /* Up */
                target = !horizontal ? findPrevEnabled(selected) : -1;
                break;
            case -5: /* Select */
                // Select with nothing highlighted also goes to the superclass.
                if (selectedIndex != -1) {
                    activateButton(selectedIndex);
                    return;
                }
                target = -1;
                break;
            default:
                super.dispatchCommand(event);
                return;
        }

        // A search that finds no enabled button returns -1, so reaching either end passes the key
        // on instead of wrapping around.
        if (target < 0 || target >= count) {
            target = -1;
        }
        if (target != -1) {
            setSelection(target);
        } else {
            super.dispatchCommand(event);
        }
    }

    /**
     * The old button's background is cleared before the index is overwritten. Otherwise two
     * buttons would stay painted, and passing -1 only clears.
     */
    private void setSelection(int index) {
        CaptionedItem btn;
        if (selectedIndex != -1) {
            btn = (CaptionedItem) getChild(selectedIndex);
            btn.setPaintBackground(false);
        }
        selectedIndex = index;
        if (selectedIndex != -1) {
            btn = (CaptionedItem) getChild(selectedIndex);
            btn.setPaintBackground(true);
        }
    }

    public final void setActive(boolean active) {
        // Activating highlights the first enabled button, and deactivating highlights the last one
        // by searching backward from childCount. This relies on root being non-null.
        int target = active ? findNextEnabled(-1) : findPrevEnabled(childCount);
        root.setKeyView((CommandChain) this);
        // With no enabled button, the previous highlight is left as it was.
        if (target != -1) {
            setSelection(target);
        }
    }

    /**
     * Searches forward from the index after from, so -1 starts at 0. For example, with enabled
     * flags [false, true, true], from 0 gives 1 and from 2 gives -1.
     */
    private int findNextEnabled(int from) {
        final short count = childCount;
        int i = from + 1;
        while (i < count) {
            CaptionedItem btn = (CaptionedItem) getChild(i);
            if (btn.isEnabled()) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Mirrors findNextEnabled backward, starting at the index before from, so childCount starts at
     * the last child.
     */
    private int findPrevEnabled(int from) {
        int i = from - 1;
        while (i >= 0) {
            CaptionedItem btn = (CaptionedItem) getChild(i);
            if (btn.isEnabled()) {
                return i;
            }
            --i;
        }
        return -1;
    }

    private void activateButton(int index) {
        CaptionedItem btn = (CaptionedItem) getChild(index);
        btn.activate();
    }

    public final void onStyleChanged(int styleBits) {
        super.onStyleChanged(styleBits);
        // Every child gets the same derived style, not the bar's own styleBits.
        int newStyle = IdCodec.withSub(styleBits, 44);
        final short count = childCount;
        int i = 0;
        while (i < count) {
            BaseWidget child = getChild(i);
            child.setStyle(newStyle);
            ++i;
        }
    }
}
