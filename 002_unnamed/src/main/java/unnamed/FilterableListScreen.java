/*
 * Keeps an ordered list of SizedWidget children in step with the base widget's own child list, and
 * offers helpers that build each kind of item through UiFactory, with icons from ThemeImages and
 * titles from LocaleManager, then append it. Insertion and removal run through insertChild and
 * removeChildren, which update both lists and attach or detach the child. A filter string hides
 * FormItems that fail to match and records them, so the next filter change can show them again.
 * Focus, batching and refresh notices go to the BrowserPage found by getRootContainer.
 */
package unnamed;

public abstract class FilterableListScreen extends SizedWidget {
    /**
     * Page used as the root when there is no SizedWidget parent; attachChild copies it into nested
     * FilterableListScreen children and detachChild clears it there.
     */
    private BrowserPage owner;
    /**
     * This container's children in display order; every index used by insertChild, getChild2 and
     * removeChildren refers to this list.
     */
    private ObjectVector children2 = new ObjectVector();
    /**
     * FormItems the current filter has visited, hidden or not, so a later setFilterString can show
     * all of them again.
     */
    private ObjectVector filteredChildren = new ObjectVector();
    /**
     * Compared by reference in setFilterString, and applied to each new child in attachChild while
     * it is not empty.
     */
    public String filterString;
    /**
     * Bit flags: 1 is read by isHighlighted, 2 is set by setPending, 4 by setLocked.
     */
    private int flags2;

    public final boolean isHighlighted() {
        return (this.flags2 & 1) != 0;
    }

    public final void setHighlighted(boolean highlighted) {
        if (highlighted) {
            this.flags2 |= 1;
        } else {
            // -2 is ~1 in two's complement, so only bit 1 is cleared; -3 and -5 below clear bits 2
            // and 4 the same way.
            this.flags2 &= -2;
        }
    }

    public final void setPending(boolean pending) {
        if (pending) {
            this.flags2 |= 2;
        } else {
            this.flags2 &= -3;
        }
    }

    public final boolean isLocked() {
        return (this.flags2 & 4) != 0;
    }

    public final void setLocked(boolean locked) {
        if (locked) {
            this.flags2 |= 4;
        } else {
            this.flags2 &= -5;
        }
    }

    /**
     * The nearest SizedWidget parent is asked first, so a nested list reports the same page as its
     * outer container; only without such a parent does it fall back to owner, then to a
     * BrowserPage delegate, else null.
     */
    public final BrowserPage getRootContainer() {
        if (this.parent instanceof SizedWidget) {
            return ((SizedWidget)this.parent).getRootContainer();
        } else if (this.owner != null) {
            return this.owner;
        } else {
            return this.delegate instanceof BrowserPage ? (BrowserPage)this.delegate : null;
        }
    }

    public final TitledItem addDualIconItem(String firstIconName, String secondIconName, int firstTitleId, int secondTitleId, String action, KeyValueMatcher command) {
        TitledItem item = UiFactory.createTitledItemZero();
        item.setSwapped(true);
        // Box 1 always gets the first icon set; box 0 gets the second set only when its cell at
        // (0, false) exists, otherwise the first set again, so both boxes show an icon.
        item.setRightBoxAt(ThemeImages.getImageSetByName(firstIconName), 1);
        LayoutGrid secondIcon;
        if ((secondIcon = ThemeImages.getImageSetByName(secondIconName)).getCell(0, false) != null) {
            item.setRightBoxAt(ThemeImages.getImageSetByName(secondIconName), 0);
        } else {
            item.setRightBoxAt(ThemeImages.getImageSetByName(firstIconName), 0);
        }

        // Each positive title id is written at two indices, 1 and 257 for the first and 0 and 256
        // for the second; an id of zero or less leaves those titles unset.
        if (firstTitleId > 0) {
            item.setTitleTextAt(LocaleManager.getTextSafe(firstTitleId), 1);
            item.setTitleTextAt(LocaleManager.getTextSafe(firstTitleId), 257);
        }

        if (secondTitleId > 0) {
            item.setTitleTextAt(LocaleManager.getTextSafe(secondTitleId), 0);
            item.setTitleTextAt(LocaleManager.getTextSafe(secondTitleId), 256);
        }

        item.setAction(action);
        item.setCommand(command);
        this.addChild(item);
        return item;
    }

    public final TitledItem addIconItem(String iconName, int titleId, String action, KeyValueMatcher command) {
        TitledItem item = UiFactory.createTitledItemOne();
        item.setLeftBox(ThemeImages.getImageSetByName(iconName));
        if (titleId > 0) {
            item.setTitleTextAt(LocaleManager.getTextSafe(titleId), 0);
        }

        item.setAction(action);
        item.setCommand(command);
        this.addChild(item);
        return item;
    }

    public final TitledItem addItemWithIcon(String iconName, int titleId, String action, KeyValueMatcher command) {
        // Passes null rather than an empty title when titleId is not positive, so addTextItem
        // leaves the item without title text.
        String title = null;
        if (titleId > 0) {
            title = LocaleManager.getTextSafe(titleId);
        }

        return this.addTextItem(iconName, title, action, command);
    }

    public final TitledItem addTextItem(String iconName, String title, String action, KeyValueMatcher command) {
        TitledItem item = UiFactory.createTitledItemThree();
        item.setLeftBox(ThemeImages.getImageSetByName(iconName));
        if (title != null) {
            item.setTitleTextAt(title, 0);
        }

        item.setAction(action);
        item.setCommand(command);
        this.addChild(item);
        return item;
    }

    public final TitledItem addLocalizedItem(int imageId, int titleId, String action, KeyValueMatcher command) {
        String title;
        // Uses an empty title rather than null because makeItem sets title text at index 0
        // unconditionally.
        if (titleId > 0) {
            title = LocaleManager.getTextSafe(titleId);
        } else {
            title = "";
        }

        return this.addItemWithId(imageId, title, action, command);
    }

    public final TitledItem addItemWithId(int imageId, String title, String action, KeyValueMatcher command) {
        TitledItem item = this.makeItem(title, action, command);
        // An imageId of -1 adds the item without a left box.
        if (imageId != -1) {
            item.setLeftBox(ThemeImages.getImageSet(imageId));
        }

        this.addChild(item);
        return item;
    }

    /**
     * Builds the item with title, action and command but does not add it; each caller sets the
     * icon and adds it.
     */
    private TitledItem makeItem(String title, String action, KeyValueMatcher command) {
        TitledItem item = UiFactory.createTitledItemTwo();
        item.setTitleTextAt(title, 0);
        item.setAction(action);
        item.setCommand(command);
        return item;
    }

    public final TitledItem addBrowserItem(String iconName, String title, String action, KeyValueMatcher command) {
        TitledItem item = this.makeItem(title, action, command);
        item.setLeftBox(ThemeImages.getImageSetByName(iconName));
        this.addChild(item);
        return item;
    }

    public final TitleBarItem addLinkWithIcon(String label, String iconName, int titleId) {
        String title = null;
        if (titleId > 0) {
            title = LocaleManager.getTextSafe(titleId);
        }

        return this.addLinkWithObject(label, ThemeImages.getImageSetByName(iconName), title);
    }

    public final TitleBarItem addLink(String label, String iconName, String title) {
        return this.addLinkWithObject(label, ThemeImages.getImageSetByName(iconName), title);
    }

    public final TitleBarItem addLinkWithObject(String label, LayoutGrid icon, String title) {
        TitleBarItem item = this.createBrowserItem(label, title);
        item.setIconSpec(icon);
        this.addChild(item);
        return item;
    }

    public final TitleBarItem addLinkWithModel(String label, Bitmap bitmap, String title) {
        TitleBarItem item = this.createBrowserItem(label, title);
        item.setIconSource(bitmap);
        this.addChild(item);
        return item;
    }

    /**
     * Shared by the addLink variants: a null label or title leaves the item's data or title unset,
     * every item gets the browser goto action, and the caller sets the icon and adds it.
     */
    private TitleBarItem createBrowserItem(String label, String title) {
        TitleBarItem item = UiFactory.createTitleBarItem();
        if (label != null) {
            item.setData(label);
        }

        if (title != null) {
            item.setTitle(title);
        }

        item.setAction("com.altarel.mobile.ui.browser.goto");
        return item;
    }

    public final DualLabelRow addBrowserItemWithIcon(String label, String iconName, int titleId) {
        String title = null;
        if (titleId > 0) {
            title = LocaleManager.getTextSafe(titleId);
        }

        return this.addBrowserItemWithRef(label, ThemeImages.getImageSetByName(iconName), title);
    }

    public final DualLabelRow addBrowserItemByName(String label, String iconName, String title) {
        return this.addBrowserItemWithRef(label, ThemeImages.getImageSetByName(iconName), title);
    }

    /**
     * Same pattern as createBrowserItem but for a DualLabelRow, which is built and added here in
     * one step.
     */
    public final DualLabelRow addBrowserItemWithRef(String label, LayoutGrid icon, String title) {
        DualLabelRow row = UiFactory.createDualLabelRow();
        if (label != null) {
            row.setData(label);
        }

        row.setIconSpec(icon);
        if (title != null) {
            row.setTitle(title);
        }

        row.setAction("com.altarel.mobile.ui.browser.goto");
        this.addChild(row);
        return row;
    }

    public final Backdrop addSeparator() {
        Backdrop separator = UiFactory.createBackdrop();
        this.addChild(separator);
        return separator;
    }

    public final Header addTitleById(int titleId) {
        String title = "";
        if (titleId > 0) {
            title = LocaleManager.getTextSafe(titleId);
        }

        return this.addTitle(title);
    }

    public final Header addTitle(String title) {
        Header header = UiFactory.createHeader();
        header.setTitle(title);
        this.addChild(header);
        return header;
    }

    public final TextPanel addTextItemById(int textId) {
        TextPanel panel = this.createTextItemById(textId);
        this.addChild(panel);
        return panel;
    }

    public final TextPanel addTextItemByString(String text) {
        TextPanel panel = UiFactory.createTextPanel();
        panel.setString(text);
        this.addChild(panel);
        return panel;
    }

    public final TextPanel createTextItemById(int textId) {
        TextPanel panel = UiFactory.createTextPanel();
        String text = "";
        if (textId > 0) {
            text = LocaleManager.getTextSafe(textId);
        }

        panel.setString(text);
        return panel;
    }

    public final CacheUsagePanel addChoiceItem(SizeCalculator calculator, String label) {
        CacheUsagePanel panel = UiFactory.createPanelWidget();
        panel.setSizeCalculator(calculator);
        panel.setAction("com.altarel.mobile.ui.browser.goto");
        panel.setData(label);
        this.addChild(panel);
        return panel;
    }

    /**
     * A null imageName or a title id of zero or less leaves the icon or title unset; the byte size
     * is always stored as given.
     */
    public final TitledSizeRow addTimedItem(String imageName, int titleId, long sizeBytes) {
        TitledSizeRow row = UiFactory.createLayoutWidget();
        if (imageName != null) {
            row.setIcon(ThemeImages.getImage(imageName, 0));
        }

        if (titleId > 0) {
            row.setTitle(LocaleManager.getTextSafe(titleId));
        }

        row.setSizeBytes(sizeBytes);
        this.addChild(row);
        return row;
    }

    public final ToggleButton addMediaItem(MemberInfo track, String label, String iconName, String title) {
        // Takes the factory instance from BaseWidget instead of the static UiFactory calls; track
        // must not be null, because its id is copied into dataId.
        UiFactory factory = BaseWidget.getThemeManager();
        ToggleButton button = factory.createToggleButton();
        if (label != null) {
            button.setData(label);
        }

        if (iconName != null) {
            button.setIconSpec(ThemeImages.getImageSetByName(iconName));
        }

        if (title != null) {
            button.setTitle(title);
        }

        button.setAction("com.altarel.mobile.ui.browser.goto");
        button.dataId = track.id;
        this.addChild(button);
        return button;
    }

    /**
     * The hint is set only for a positive id, and the action is the store search action rather
     * than the browser goto action the other helpers use.
     */
    public final DelayedSelectList addSearchItem(int queryId) {
        DelayedSelectList list = UiFactory.createDelayedSelectList();
        if (queryId > 0) {
            list.setHint(LocaleManager.getTextSafe(queryId));
        }

        list.setAction("com.altarel.mozart.store.search");
        this.addChild(list);
        return list;
    }

    public final TrackGroupWidget addTrackListItem(String[] values, int code, long expiry, String iconName, String[] texts, boolean withExtraIcon) {
        TrackGroupWidget widget = this.createTrackListItem(values, code, expiry, iconName, texts, withExtraIcon);
        this.addChild(widget);
        return widget;
    }

    /**
     * Builds but does not add the widget. When values or texts are not null they need at least six
     * entries, since indices 1 to 5 are read from them.
     */
    public final TrackGroupWidget createTrackListItem(String[] values, int code, long expiry, String iconName, String[] texts, boolean withExtraIcon) {
        TrackGroupWidget widget = UiFactory.createTrackGroupWidget();
        TrackGroupWidget.ItemSlot[] slots = new TrackGroupWidget.ItemSlot[6];

        // slot 0 is left unused
        for(int index = 1; index < slots.length; ++index) {
            slots[index] = new TrackGroupWidget.ItemSlot();
        }

        LayoutGrid icon;
        // One icon set, when found, is shared by all five slots.
        if ((icon = ThemeImages.getImageSetByName(iconName)) != null) {
            slots[1].box = icon;
            slots[2].box = icon;
            slots[3].box = icon;
            slots[4].box = icon;
            slots[5].box = icon;
        }

        if (texts != null) {
            slots[1].text = texts[1];
            slots[2].text = texts[2];
            slots[3].text = texts[3];
            slots[4].text = texts[4];
            slots[5].text = texts[5];
        }

        // Slot 3 gets an extra box only when withExtraIcon is true, while slot 5 always gets one.
        if (withExtraIcon) {
            icon = ThemeImages.getImageSet(-1014);
            slots[3].extraBox = icon;
        }

        icon = ThemeImages.getImageSet(-1015);
        slots[5].extraBox = icon;

        // Only indices 1 to 5 reach setSlot; each slot keeps a null value when values is null.
        for(int index = 1; index < slots.length; ++index) {
            if (values != null) {
                slots[index].value = values[index];
            }

            widget.setSlot(index, slots[index]);
        }

        widget.setAction("com.altarel.mobile.ui.browser.goto");
        // The code and expiry reach the widget inside a ValueSelector.
        ValueSelector selector;
        (selector = new ValueSelector()).setCodeValue(code);
        selector.expiry = expiry;
        widget.setTrack(selector);
        return widget;
    }

    /**
     * Appends by inserting at the current count.
     */
    public void addChild(SizedWidget child) {
        this.insertChild(child, this.children2.count);
    }

    /**
     * Order matters: the child enters children2 first, then the base list, and only then does
     * attachChild apply the filter, owner and layout requests. The BaseWidget cast selects the
     * base overload; without it this call would re-enter this method.
     */
    public final void insertChild(SizedWidget child, int index) {
        this.children2.insert(index, child);
        this.insertChild((BaseWidget)child, index);
        this.attachChild(child);
    }

    public void removeChild(SizedWidget child) {
        int index;
        // Matches by identity; a child not in the list is ignored.
        if (!((index = this.children2.identityIndexOf(child)) == -1)) {
            this.removeChildren(index, 1);
        }
    }

    public final void removeChildren(int index, int count) {
        // Works at the same index every time because each removal shifts later children down;
        // removeChildren(2, 3) removes the children first found at 2, 3 and 4.
        for(int i = 0; i < count; ++i) {
            SizedWidget child;
            BrowserPage root;
            // A selectable child may hold the page's focus, so focus is cleared before the child
            // goes.
            if ((child = (SizedWidget)this.children2.get(index)).isSelectable() && (root = this.getRootContainer()) != null) {
                root.focusItem((SizedWidget)null, false);
            }

            // detachChild runs while the child is still listed; the BaseWidget cast below selects
            // the base removal rather than removeChild(SizedWidget), which would look the child up
            // again.
            this.detachChild(child);
            this.children2.removeAt(index);
            this.removeChild((BaseWidget)child);
        }

    }

    public void removeAllChildren2() {
        this.removeChildren(0, this.children2.count);
    }

    public final void attachChild(SizedWidget child) {
        // A nested list takes this list's owner and is not filtered itself; any other child is
        // filtered at once while a filter is active, so items added later obey it.
        if (child instanceof FilterableListScreen) {
            ((FilterableListScreen)child).owner = this.owner;
        } else if (StringUtils.isNotEmpty(this.filterString)) {
            this.filterChild(this.filterString, child);
        }

        child.requestLayout();
        // With flag bit 1 clear a repaint is enough; with it set a new layout of this container is
        // requested instead. The same choice follows every change below.
        if (!this.isHighlighted()) {
            this.invalidate();
        } else {
            this.requestLayout();
        }
    }

    public final void detachChild(SizedWidget child) {
        if (child instanceof FilterableListScreen) {
            ((FilterableListScreen)child).owner = null;
        }

        // Dropping the child from the filtered set keeps a later filter change from touching a
        // removed item.
        this.filteredChildren.remove(child);
        if (!this.isHighlighted()) {
            this.invalidate();
        } else {
            this.requestLayout();
        }
    }

    public ObjectVector getChildren() {
        return this.children2;
    }

    public final int getChildCount() {
        return this.children2.count;
    }

    public final SizedWidget getChild2(int index) {
        return (SizedWidget)this.children2.get(index);
    }

    public final int countVisible() {
        int count = 0;
        ObjectVector children = this.getChildren();
        // Counts children whose hidden field is false, which after filtering marks the items that
        // passed.
        int size = this.children2.count;

        for(int i = 0; i < size; ++i) {
            SizedWidget child = (SizedWidget)children.get(i);
            if (!child.hidden) {
                ++count;
            }
        }

        return count;
    }

    /**
     * True at the first child whose isInteractive holds; false for an empty list.
     */
    public final boolean hasEnabledChild() {
        ObjectVector children = this.getChildren();
        int size = children.size();

        for(int i = 0; i < size; ++i) {
            SizedWidget child;
            if ((child = (SizedWidget)children.get(i)).isInteractive()) {
                return true;
            }
        }

        return false;
    }

    public boolean isItemVisible(int index) {
        return false;
    }

    public SizedWidget resolveChild(SizedWidget child, int direction) {
        return null;
    }

    /**
     * The first child from index i on, by step, that takes the focus, or a shown group to look
     * into. Null when none is left.
     */
    protected final SizedWidget nextFocusable(int i, int step) {
        ObjectVector children = getChildren();
        for (; i >= 0 && i < children.count; i += step) {
            SizedWidget next = (SizedWidget) children.get(i);
            // A nested list qualifies when not hidden, even if it is not interactive itself; any
            // other child must be interactive. A start outside 0 to count-1, such as -1 with step
            // -1, returns null at once.
            if (next instanceof FilterableListScreen ? !next.hidden : next.isInteractive()) {
                return next;
            }
        }
        return null;
    }

    /**
     * Asks the midlet to run each shown FormItem's command, with the item as both further
     * arguments, and disables the item when dispatchCommand returns false; items it accepts are
     * not re-enabled. Hidden items and other widgets are skipped.
     */
    public final void disableUnsupportedItems() {
        BrowserPage root = this.getRootContainer();
        GameMidlet midlet = GameMidlet.getInstance();
        ObjectVector children = this.getChildren();
        int size = children.size();
        // Page updates are batched over the loop; the catch ends the batch before rethrowing, so a
        // failing item does not leave the page inside a batch.
        if (root != null) {
            root.beginBatch();
        }

        try {
            for(int i = 0; i < size; ++i) {
                BaseWidget child;
                if ((child = (SizedWidget)children.get(i)) instanceof FormItem && !child.hidden) {
                    FormItem item;
                    if (!midlet.dispatchCommand((item = (FormItem)child).getCommand(), item, item)) {
                        item.setEnabled(false);
                    }
                }
            }
        } catch (Throwable e) {
            if (root != null) {
                root.endBatch();
            }

            throw e;
        }

        if (root != null) {
            root.endBatch();
        }

    }

    public void dispatchCommand(Event event) {
        BrowserPage root;
        // Events with a modifier go to the page first; the base handling runs when there is no
        // modifier, no page, or the page does not handle the event.
        if (!event.hasModifier() || (root = this.getRootContainer()) == null || !root.handleEvent(event)) {
            super.dispatchCommand(event);
        }

    }

    public boolean matchesValue(String filter, Actionable item) {
        return false;
    }

    /**
     * Matches only a LabeledItem that has a parent frame, and enables it as a side effect of
     * matching.
     */
    public boolean matchesKey(String filter, Actionable item) {
        if (item instanceof LabeledItem && ((LabeledItem)item).getParentFrame() != null) {
            item.setEnabled(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only on false, clearing the pending state; true changes nothing. setLoadingShown
     * mirrors it: only true marks pending.
     */
    public final void setEmptyStateShown(boolean shown) {
        if (!shown) {
            this.clearPending();
        }

    }

    public final void setLoadingShown(boolean shown) {
        if (shown) {
            this.markPending();
        }

    }

    public final void setFilterString(String filterString) {
        // Compares references, so a new but equal string still filters again, while passing the
        // same instance does nothing.
        if (this.filterString != filterString) {
            this.filterString = filterString;
            BrowserPage root;
            if ((root = this.getRootContainer()) != null) {
                root.beginBatch();
            }

            // Every item visited by the last filter is shown again before the new one runs, so a
            // null or empty filter leaves all items visible.
            int filteredCount = this.filteredChildren.count;

            for(int i = 0; i < filteredCount; ++i) {
                ((FormItem)this.filteredChildren.get(i)).setHidden(false);
            }

            this.filteredChildren = new ObjectVector();

            // Only direct children are filtered, and filterChild acts on FormItems alone.
            if (StringUtils.isNotEmpty(filterString)) {
                ObjectVector children;
                int size = (children = this.getChildren()).size();

                for(int i = 0; i < size; ++i) {
                    this.filterChild(this.filterString, (SizedWidget)children.get(i));
                }
            }

            if (root != null) {
                root.endBatch();
            }

            if (!this.isHighlighted()) {
                this.invalidate();
            } else {
                this.requestLayout();
            }

        }
    }

    private void filterChild(String filter, SizedWidget child) {
        if (child instanceof FormItem) {
            FormItem item;
            // handleKey with mode 1 reports a match; the result, inverted, is stored through
            // setHidden.
            boolean hide = !(item = (FormItem)child).handleKey(filter, 1);
            child.setHidden(hide);
            // Recorded whether it matched or not, so the next filter change resets its hidden
            // state.
            this.filteredChildren.add(child);
        }

    }

    /**
     * The notify methods forward to the page when one is found and do nothing otherwise.
     */
    public void notifyItemAdded(SizedWidget child) {
        BrowserPage root;
        if ((root = this.getRootContainer()) != null) {
            root.setFocusedItem(child);
        }

    }

    public void notifyRefresh() {
        BrowserPage root;
        if ((root = this.getRootContainer()) != null) {
            root.clearPrevious();
        }

    }

    public void notifyItemChanged(SizedWidget child) {
        BrowserPage root;
        if ((root = this.getRootContainer()) != null) {
            root.restorePrevious();
        }

    }

    public final boolean clipsChildren() {
        return true;
    }

    public final boolean isInteractive2() {
        return true;
    }

    /**
     * Needs both the page from getRootContainer and the inherited root; when the page has a
     * focused item it becomes the key view. Returns true once both exist, even when nothing is
     * focused.
     */
    public boolean acquireFocus() {
        if (this.isInteractive2()) {
            BrowserPage root = this.getRootContainer();
            if (this.root != null && root != null) {
                if (root.focused != null) {
                    this.root.setKeyView(root.focused);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Forces a full layout, then clears dirty bits 1 and 2, since -4 is ~3.
     */
    public final void layoutInto(int width, int height, Rect clip) {
        this.doLayout(width, height, true, clip);
        this.dirtyFlags &= -4;
    }

    /**
     * With bit 1 clear only the children are brought up to date and bit 2 is cleared; otherwise
     * this container lays out again without forcing and both bits are cleared.
     */
    public final void layoutIfDirty(int width, int height, Rect clip) {
        if ((this.dirtyFlags & 1) == 0) {
            this.paintChildren(clip);
            this.dirtyFlags &= -3;
        } else {
            this.doLayout(width, height, false, clip);
            this.dirtyFlags &= -4;
        }
    }

    /**
     * Passes this container's inner size to each child's layoutIfDirty, so the dirty check
     * recurses down the whole tree.
     */
    public final void paintChildren(Rect clip) {
        ObjectVector children = this.getChildren();
        int size = children.size();
        int innerWidth = this.getInnerWidth();
        int innerHeight = this.getInnerHeight();

        for(int i = 0; i < size; ++i) {
            ((SizedWidget)children.get(i)).layoutIfDirty(innerWidth, innerHeight, clip);
        }

    }
}
