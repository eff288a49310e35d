/*
 * Implements a vertical pop-up menu of captioned items shown inside a ContextMenuHost. openMenu
 * disables items whose target rejects the command and then shows the host. A confirm by key or
 * pointer blinks the focused item on a 100 ms timer, after which finish reports the choice to the
 * callback or dispatches the item's action, and then dismisses the menu. scrollDown and scrollUp
 * move focus one enabled item at a time and scroll the owner panel's view, so long menus page
 * through. Layout stacks the visible items at full width with optional spacing and dividers, and
 * applyStyleState reads the blink count, divider and spacing from the style.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Menu extends BaseWidget implements Actionable, NodeListener, FrameListener, TrackListener {
    private BaseWidget parentMenu;
    public SoftKeyMenu listener;
    public ResultListener callback;
    public String title;
    public Bitmap icon;
    public String action;
    public KeyValueMatcher target;
    public Object data;
    private int count;
    public ObjectVector items;
    private CaptionedItem focusedItem;
    private int minWidth;
    /**
     * Bit 1 holds the enabled state read by isEnabled; bit 2 makes applyEnabledState query each
     * item's target when the menu opens. Both bits start set.
     */
    private short flags11;
    private boolean open;
    private Painter divider;
    private short dividerHeight;
    private boolean dividersEnabled;
    private short spacing;
    /**
     * startRepeat ignores a confirm while this is set; only stopRepeat clears it.
     */
    private TimedEntry repeatTimer;
    private int repeatCount;
    /**
     * Number of highlight toggles before the chosen action runs, kept within 0..10 by
     * setMaxRepeat; defaults to 1.
     */
    private int maxRepeat;
    /**
     * Set by onShow3 and consumed by the next scroll key, which then only brings an off-screen
     * focused item into view.
     */
    private boolean pendingScroll;
    /**
     * One-element out parameter in which findNextEnabled records whether its search wrapped past
     * either end.
     */
    private boolean[] wrapped;
    private ContextMenuHost popup;

    public Menu() {
        this.title = "";
        this.items = new ObjectVector();
        this.flags11 |= 1;
        this.flags11 |= 2;
        this.maxRepeat = 1;
        this.wrapped = new boolean[1];
    }

    private void setMaxRepeat(int value) {
        // A style value of 25 gives 10, and -3 gives 0.
        this.maxRepeat = Math.max(Math.min(10, value), 0);
    }

    public final int getKind() {
        return this.count;
    }

    public final void setTitle(String title) {
        this.title = title;
        notifyChanged();
    }

    public final void setTitleText(String text) {
        this.title = text;
        notifyChanged();
    }

    public final void setIcon(Bitmap icon) {
        this.icon = icon;
        notifyChanged();
    }

    private void readIcon(LayoutGrid item) {
        this.icon = item.getCell(0, false);
        notifyChanged();
    }

    public final String getAction() {
        return this.action;
    }

    public final boolean isEnabled() {
        if ((this.flags11 & 1) != 0) {
            return true;
        }
        return false;
    }

    public final void setEnabled(boolean enabled) {
        // The listener is notified only when bit 1 actually changes.
        short newFlags = enabled ? (short) (this.flags11 | 1) : (short) (this.flags11 & -2);
        if ((newFlags ^ this.flags11) != 0) {
            this.flags11 = newFlags;
            notifyChanged();
        }
    }

    public final void onItemToggled(MenuItem item, boolean checked) {
        setEnabled(checked);
    }

    public final void onItemSelected(MenuItem item, String text, int value) {
        setTitleText(text);
    }

    public final void onItemChanged(MenuItem item, LayoutGrid newItem) {
        readIcon(newItem);
    }

    public final void onItemRemoved(LayoutGrid item) {
    }

    public final Object getPayload() {
        return this.data;
    }

    private void notifyItemAdded(CaptionedItem item) {
        // The menu takes the pointer itself (handlePointerDown, handlePointerFlick): a tap selects
        // an item and closes the menu the way the select key does.
        item.setHitTransparent(true);
        addChild(item);
    }

    private static void disposeItem(CaptionedItem item) {
        item.removeFromParent();
    }

    public final int getItemCount() {
        return items.count;
    }

    public final CaptionedItem getItem(int index) {
        return (CaptionedItem)this.items.get(index);
    }

    private void insertItem(CaptionedItem item, int index) {
        this.items.insert(index, item);
        notifyItemAdded(item);
        requestLayout();
        repaint();
    }

    public final void addItem(CaptionedItem item) {
        insertItem(item, this.items.count);
    }

    public final CaptionedItem createItem(String text, String action, KeyValueMatcher target) {
        CaptionedItem item = UiFactory.createCaptionedItem2();
        item.setTitle(text);
        item.action = action;
        item.target = target;
        addItem(item);
        return item;
    }

    public final void removeAllItems() {
        // Each item is detached from this widget before the list is emptied.
        for (int i = this.items.count - 1; i >= 0; i--) {
            CaptionedItem item = (CaptionedItem)this.items.get(i);
            disposeItem(item);
        }
        this.items.clear();
        // With focus dropped, a later close takes the cancel path instead of acting on a removed
        // item.
        this.focusedItem = null;
        requestLayout();
        repaint();
    }

    public final void showMenu(Point anchor, int direction, BaseWidget parent) {
        openMenu(anchor, direction, parent);
    }

    public final void showAt(Point anchor, int direction) {
        openMenu(anchor, direction, null);
    }

    private void openMenu(Point anchor, int direction, BaseWidget parent) {
        // A new host is built on every open. The willOpen notice goes out before items are enabled
        // or disabled and before the callback's onDone. open is set last, so dismiss acts only on
        // a shown menu.
        this.popup = new ContextMenuHost();
        this.parentMenu = parent;
        EventBus.getInstance().notifyListeners("mobile.ui.menu.willOpen", null, this);
        applyEnabledState();
        if (this.callback != null) {
            this.callback.onDone(this);
        }
        this.popup.setAnchor(this);
        this.popup.showAt(anchor, direction);
        this.popup.showScreen();
        this.open = true;
    }

    public final void dismiss() {
        if (this.open) {
            this.popup.hideScreen();
            this.open = false;
            this.parentMenu = null;
            removeFromParent();
        }
    }

    private void notifyChanged() {
        if (this.listener != null) {
            this.listener.refreshItemEnabled(this);
        }
    }

    public final boolean isCancelable() {
        return true;
    }

    public final void dispatchCommand(Event event) {
        // Codes in the first case cancel at once. -5 confirms only on release; its press is
        // ignored. -2 and -1 move focus down and up, and every other code goes to the superclass.
        switch (event.keyCode) {
            case -10004:
            case -10003:
                close(true);
                return;
            case -5:
                if (!event.pressed) {
                    close(false);
                    return;
                }
                break;
            case -2:
                scrollDown();
                return;
            case -1:
                scrollUp();
                return;
            default:
                super.dispatchCommand(event);
                break;
        }
    }

    /**
     * Releases of keys handled in dispatchCommand are swallowed so super never sees half of a press.
     */
    public final void dispatchInput(Event event) {
        switch (event.keyCode) {
            case -10004:
            case -10003:
            case -5:
            case -2:
            case -1:
                return;
            default:
                super.dispatchInput(event);
                return;
        }
    }

    public final void handlePointerDown(Event event) {
        if (!isEnabled()) {
            return;
        }
        // The pointer position is converted to this menu's coordinates so it can be matched
        // against item bounds.
        Point localPos = convertPointFrom(event.region, null);
        CaptionedItem item = findItemAt(localPos);
        if (item == null || !item.isEnabled()) {
            return;
        }
        // Pressing and dragging only move focus; confirming needs a click on the focused item or a
        // trackpad release.
        setFocusedItem(item, 0, false, false);
    }

    public final void handlePointerMove(Event event) {
        if (!isEnabled()) {
            return;
        }
        Point localPos = convertPointFrom(event.region, null);
        CaptionedItem item = findItemAt(localPos);
        if (item == null || !item.isEnabled()) {
            return;
        }
        setFocusedItem(item, 0, false, false);
    }

    public final void handlePointerUp(Event event) {
        // Without the trackpad flag, a release does nothing here.
        if (!isEnabled() || !Event.isTrackpadFlag()) {
            return;
        }
        handlePointerFlick(event);
    }

    public final void handlePointerCancel(Event event) {
        if (!isEnabled()) {
            return;
        }
        if (this.focusedItem != null) {
            // Only the highlight is removed; focusedItem stays, so the next scroll key
            // re-highlights it through focusIfVisible.
            this.focusedItem.setPaintBackground(false);
        }
    }

    /**
     * A click on the already focused item confirms it, the same as pressing select; with the
     * trackpad flag a release does the same (handlePointerUp).
     */
    public final void handlePointerFlick(Event event) {
        if (!isEnabled()) {
            return;
        }
        if (this.focusedItem != null) {
            Point localPos = convertPointFrom(event.region, null);
            if (this.focusedItem.containsPoint(localPos)) {
                close(false);
            }
        }
    }

    /**
     * Returns the first item in list order whose bounds contain the point, or null if none does.
     */
    private CaptionedItem findItemAt(Point pos) {
        int count = this.items.count;
        for (int i = 0; i < count; i++) {
            CaptionedItem item = (CaptionedItem)this.items.get(i);
            Rect bounds = item.getBounds();
            if (bounds.containsPoint(pos)) {
                return item;
            }
        }
        return null;
    }

    public final void close(boolean cancelled) {
        // Cancelling, or confirming with nothing focused, finishes at once with a cancel result.
        if (cancelled || this.focusedItem == null) {
            finish(true);
            return;
        }
        // blink the chosen item a few times before the menu closes
        this.focusedItem.setPaintBackground(true);
        startRepeat();
    }

    private void finish(boolean cancel) {
        // With a callback, the menu reports the focused index (or -1 on cancel) and dispatches
        // nothing itself. Without one, the action of a confirmed, enabled item is dispatched with
        // its target and the parent widget. In both cases the menu is dismissed before didClose is
        // posted.
        if (this.callback != null) {
            int index;
            if (!cancel) {
                index = this.items.identityIndexOf(this.focusedItem);
            } else {
                index = -1;
            }
            this.callback.onProgress(this, index);
        } else if (!cancel && this.focusedItem.isEnabled()) {
            GameMidlet.getInstance().dispatchAction(this.focusedItem.action, this.focusedItem.target, this.focusedItem, this.parentMenu);
        }
        dismiss();
        EventBus.getInstance().notifyListeners("mobile.ui.menu.didClose", null, this);
    }

    private void startRepeat() {
        if (this.repeatTimer != null) {
            return;
        }
        this.repeatCount = 0;
        this.repeatTimer = new TimedEntry(100L, this);
        GameMidlet.getInstance().postEvent(this.repeatTimer);
    }

    private void restartRepeat() {
        this.repeatTimer.invalidate();
        this.repeatTimer = new TimedEntry(100L, this);
        GameMidlet.getInstance().postEvent(this.repeatTimer);
    }

    private void stopRepeat() {
        // Invalidates and clears the timer so a later confirm can start a new blink; onHide and
        // onChildAdded use this to drop a blink in progress.
        if (this.repeatTimer != null) {
            this.repeatTimer.invalidate();
            this.repeatTimer = null;
            this.repeatCount = 0;
        }
    }

    public final void onHide() {
        stopRepeat();
    }

    public final void onChildAdded(BaseWidget child) {
        stopRepeat();
    }

    /**
     * Example with maxRepeat 1: the first tick at 100 ms turns the highlight off and rearms; the
     * second tick sees repeatCount 2 > 1 and finishes, so the action runs about 200 ms after the
     * confirm. With maxRepeat 0, the first tick finishes.
     */
    public final void onFrame(TimedEntry entry, long elapsedTime) {
        this.repeatCount++;
        if (this.repeatCount > this.maxRepeat) {
            finish(false);
            return;
        }
        this.focusedItem.setPaintBackground(!this.focusedItem.isPaintBackground());
        restartRepeat();
    }

    public final int getSelectedIndex() {
        return this.items.identityIndexOf(this.focusedItem);
    }

    /**
     * Steps from current's index up to count times in the given direction (1 forward, anything
     * else backward), wrapping at either end, and returns the first enabled item, or null when
     * none is enabled. Example: with 3 items, current at index 2 and forward direction, index 3
     * equals count, so it wraps to 0 and sets wrapOut. If current is the only enabled item, the
     * last step lands back on it and it is returned.
     */
    private CaptionedItem findNextEnabled(CaptionedItem current, int direction, boolean[] wrapOut) {
        int count = this.items.count;
        int index = this.items.identityIndexOf(current);
        wrapOut[0] = false;
        for (int i = 0; i < count; i++) {
            index += direction == 1 ? 1 : -1;
            if (index == count) {
                index = 0;
                wrapOut[0] = true;
            } else if (index < 0) {
                index = count - 1;
                wrapOut[0] = true;
            }
            CaptionedItem next = (CaptionedItem)this.items.get(index);
            if (next.isEnabled()) {
                return next;
            }
        }
        return null;
    }

    private void setFocusedItem(CaptionedItem item, int direction, boolean exclusive, boolean animated) {
        if (this.focusedItem != null) {
            this.focusedItem.setPaintBackground(false);
        }
        this.focusedItem = item;
        if (item != null) {
            // Direction -1, passed only by onShow, focuses the item without painting its
            // highlight.
            item.setPaintBackground(direction != -1);
            // Only onShow passes exclusive, which scrolls the first focused item into view without
            // animation.
            if (exclusive) {
                Rect bounds = item.getBounds();
                bounds.shrinkBy(0, -bounds.height);
                scrollToReveal(bounds, animated);
            }
        }
    }

    /**
     * The first key after onShow3 may only scroll to an off-screen focused item, and a visible but
     * unhighlighted focused item is just highlighted. Otherwise the next enabled item is found;
     * when the whole menu fits in the view, targetY stays 0 and focus moves there.
     */
    private void scrollDown() {
        CaptionedItem focused = this.focusedItem;
        ScrollPane pane = getOwnerPanel();
        ScrollPanel view = pane.view;
        Rect viewArea = pane.getViewArea();
        int viewH = viewArea.height;
        int viewTop = viewArea.y;
        boolean animated = pane.isAnimated();
        if (scrollWithin(focused, viewTop, viewH, 1, animated)) {
            return;
        }
        if (focusIfVisible(focused, viewTop, viewH)) {
            return;
        }
        CaptionedItem nextItem = findNextEnabled(focused, 1, this.wrapped);
        boolean wrapped = this.wrapped[0];
        int targetY = 0;
        if (this.height > viewArea.height) {
            // With no other enabled item, the view pages down by one view height.
            if (nextItem == null || focused == nextItem) {
                targetY = viewTop + viewH;
                view.moveTo(new Point(0, targetY), animated);
                return;
            }
            // Wrapping past the last item first pages to the bottom without moving focus; once the
            // bottom is showing, the view jumps to the top and focuses the first enabled item.
            if (wrapped) {
                if (viewArea.getBottom() < this.height) {
                    targetY = viewTop + viewH;
                    nextItem = null;
                } else {
                    targetY = 0;
                }
            } else {
                // Aims to center the next item. Example: with viewTop 0, viewH 100, and the next
                // item at y 300 with height 20, the target is 260, more than a view away. If
                // either item is off-screen, the view pages to 100 instead; the next item (top 300
                // > 200) is still not visible there, so focus stays.
                targetY = computeItemY(nextItem, viewH, 1);
                int delta = targetY - viewTop;
                if (Math.abs(delta) > viewH) {
                    boolean nextVisible = overlapsRange(nextItem, viewTop, viewH);
                    boolean focusedVisible = overlapsRange(focused, viewTop, viewH);
                    if (!nextVisible || !focusedVisible) {
                        targetY = viewTop + viewH;
                        boolean nextInView = overlapsRange(nextItem, targetY, viewH);
                        if (!nextInView) {
                            nextItem = null;
                        }
                    }
                } else if (focused.height < viewH) {
                    boolean focusedContains = containsY(focused, viewTop + viewH);
                    if (focusedContains) {
                        targetY = computeItemY(focused, viewH, 1);
                        nextItem = null;
                    }
                }
            }
        }
        if (nextItem != null) {
            setFocusedItem(nextItem, 1, false, false);
        }
        view.moveTo(new Point(0, targetY), animated);
    }

    /**
     * Mirrors scrollDown with direction 2: pages up by a view height, wraps from the first item to
     * the bottom, and centers the previous item or a focused item cut by the top edge.
     */
    private void scrollUp() {
        CaptionedItem focused = this.focusedItem;
        ScrollPane pane = getOwnerPanel();
        ScrollPanel view = pane.view;
        Rect viewArea = pane.getViewArea();
        int viewH = viewArea.height;
        int viewTop = viewArea.y;
        boolean animated = pane.isAnimated();
        if (scrollWithin(focused, viewTop, viewH, 2, animated)) {
            return;
        }
        if (focusIfVisible(focused, viewTop, viewH)) {
            return;
        }
        CaptionedItem nextItem = findNextEnabled(focused, 2, this.wrapped);
        boolean wrapped = this.wrapped[0];
        int targetY = 0;
        if (this.height > viewArea.height) {
            if (nextItem == null || focused == nextItem) {
                targetY = viewTop - viewH;
                view.moveTo(new Point(0, targetY), animated);
                return;
            }
            if (wrapped) {
                if (viewTop > 0) {
                    targetY = viewTop - viewH;
                    nextItem = null;
                } else {
                    targetY = this.height;
                }
            } else {
                targetY = computeItemY(nextItem, viewH, 2);
                int delta = targetY - viewTop;
                if (Math.abs(delta) > viewH) {
                    boolean nextVisible = overlapsRange(nextItem, viewTop, viewH);
                    boolean focusedVisible = overlapsRange(focused, viewTop, viewH);
                    if (!nextVisible || !focusedVisible) {
                        targetY = viewTop - viewH;
                        boolean nextInView = overlapsRange(nextItem, targetY, viewH);
                        if (!nextInView) {
                            nextItem = null;
                        }
                    }
                } else if (focused.height < viewH) {
                    boolean focusedContains = containsY(focused, viewTop);
                    if (focusedContains) {
                        targetY = computeItemY(focused, viewH, 2);
                        nextItem = null;
                    }
                }
            }
        }
        if (nextItem != null) {
            setFocusedItem(nextItem, 2, false, false);
        }
        view.moveTo(new Point(0, targetY), true);
    }

    private boolean scrollWithin(CaptionedItem item, int viewTop, int viewH, int direction, boolean animated) {
        // Runs once after onShow3. If the focused item is outside the view, it scrolls the owner
        // frame to that item, highlights it and consumes the key; if the item is visible, the key
        // proceeds as usual.
        if (item == null || !this.pendingScroll) {
            return false;
        }
        this.pendingScroll = false;
        boolean visible = overlapsRange(item, viewTop, viewH);
        if (!visible) {
            int targetY = computeItemY(item, viewH, direction);
            getOwnerFrame().moveTo(new Point(0, targetY), animated);
            item.setPaintBackground(true);
        }
        if (!visible) {
            return true;
        }
        return false;
    }

    private boolean focusIfVisible(CaptionedItem item, int viewTop, int viewH) {
        // A visible but unhighlighted focused item, as after onShow3 or a pointer cancel, is
        // highlighted and the key is consumed without moving focus.
        if (item == null || !overlapsRange(item, viewTop, viewH) || item.isPaintBackground()) {
            return false;
        }
        item.setPaintBackground(true);
        return true;
    }

    /**
     * Items shorter than the view are centered: y 300, h 20, viewH 100 gives 300 + (20 - 100) / 2
     * = 260. Taller items get their top (direction 1) or bottom (otherwise) at mid-view: y 300, h
     * 250, viewH 100 gives 250 going down and 500 going up.
     */
    private int computeItemY(CaptionedItem item, int viewH, int direction) {
        Rect bounds = item.convertRect(item.getScreenBounds(), this);
        int y = bounds.y;
        int h = bounds.height;
        if (h > viewH) {
            if (direction == 1) {
                return y - viewH / 2;
            }
            return (y + h) - viewH / 2;
        }
        return y + (h - viewH) / 2;
    }

    /**
     * Counts the item as visible unless it ends at or above top, or starts below top + h; an item
     * starting exactly at top + h still counts.
     */
    private boolean overlapsRange(CaptionedItem item, int top, int h) {
        Rect bounds = item.convertRect(item.getScreenBounds(), this);
        if (bounds.getBottom() <= top) {
            return false;
        }
        if (bounds.y > top + h) {
            return false;
        }
        return true;
    }

    /**
     * Half-open range: a y equal to the item's bottom is outside it.
     */
    private boolean containsY(CaptionedItem item, int y) {
        Rect bounds = item.convertRect(item.getScreenBounds(), this);
        int top = bounds.y;
        int bottom = top + bounds.height;
        if (y >= top && y < bottom) {
            return true;
        }
        return false;
    }

    /**
     * Arms the one-time scroll in scrollWithin and clears any stale highlight.
     */
    public final void onShow3() {
        this.pendingScroll = true;
        if (this.focusedItem != null) {
            this.focusedItem.setPaintBackground(false);
        }
    }

    public final void onItemChosen(ScrollPane scrollPane) {
    }

    public final void onItemSelected(ScrollPane scrollPane, boolean pressed) {
    }

    public final void onClose() {
    }

    public final void onShow() {
        // Focuses the first enabled item found forward from no item, without a highlight.
        CaptionedItem item = findNextEnabled(null, 1, this.wrapped);
        setFocusedItem(item, -1, true, false);
    }

    private void applyEnabledState() {
        // Runs only while bit 2 of flags11 is set. It only disables items whose target returns
        // false from dispatchCommand and never re-enables any.
        if ((this.flags11 & 2) != 0) {
            GameMidlet main = GameMidlet.getInstance();
            int count = this.items.count;
            for (int i = 0; i < count; i++) {
                CaptionedItem item = (CaptionedItem)this.items.get(i);
                if (!main.dispatchCommand(item.target, item, this.parentMenu)) {
                    item.setEnabled(false);
                }
            }
        }
    }

    public final Dimension constrainSize(Dimension kind) {
        Padding insets = getInsets();
        int gap = this.spacing;
        Dimension dim = new Dimension(0, 0);
        int maxW = 0;
        int totalH = 0;
        int count = this.items.count;
        for (int i = 0; i < count; i++) {
            CaptionedItem item = (CaptionedItem)this.items.get(i);
            if (!item.hidden) {
                Dimension itemDim = item.constrainSize(kind);
                if (itemDim.width > maxW) {
                    maxW = itemDim.width;
                }
                // Spacing and divider height are added before each visible item whose index is
                // above 0, the same rule that layout and paintContent use. Example: three visible
                // items 20 high, spacing 4 and dividers 1 high give 60 + 2 * (4 + 1) = 70, plus
                // insets.
                if (i > 0) {
                    if (this.dividersEnabled) {
                        totalH += this.dividerHeight;
                    }
                    totalH += gap;
                }
                totalH += itemDim.height;
            }
        }
        // A zero width asks for the natural width: insets plus the widest visible item, but at
        // least minWidth. Otherwise the given width is used as is. Height is capped only when a
        // positive height is given.
        if (kind.width == 0) {
            dim.width += insets.getWidth();
            dim.width += maxW;
            dim.width = Math.max(dim.width, this.minWidth);
        } else {
            dim.width = kind.width;
        }
        dim.height += insets.getHeight();
        dim.height += totalH;
        if (kind.height > 0 && dim.height > kind.height) {
            dim.height = kind.height;
        }
        return dim;
    }

    public final void layout() {
        Rect area = getContentBounds();
        // Each visible item gets the full content width and its preferred height for that width,
        // stacked from the content top.
        Dimension itemDim = new Dimension(area.width, 0);
        Rect itemRect = new Rect();
        int count = this.items.count;
        int y = area.y;
        int gap = this.spacing;
        for (int i = 0; i < count; i++) {
            CaptionedItem item = (CaptionedItem)this.items.get(i);
            if (!item.hidden) {
                Dimension pref = item.constrainSize(itemDim);
                if (i > 0) {
                    if (this.dividersEnabled) {
                        y += this.dividerHeight;
                    }
                    y += gap;
                }
                itemRect.x = area.x;
                itemRect.y = y;
                itemRect.width = itemDim.width;
                itemRect.height = pref.height;
                item.setBounds(itemRect);
                y += itemRect.height;
            }
        }
    }

    public final void paintContent(Graphics g, Rect clip) {
        if (!this.dividersEnabled || this.divider == null) {
            return;
        }
        int count = this.items.count;
        if (count == 0) {
            return;
        }
        Rect area = getContentBoundsCached();
        int gap = this.spacing;
        int half = gap / 2;
        int y = area.y;
        for (int i = 0; i < count; i++) {
            BaseWidget item = (CaptionedItem)this.items.get(i);
            if (!item.hidden) {
                if (i > 0) {
                    // Each divider is drawn half a spacing below the end of the previous item,
                    // using the laid-out item heights.
                    this.divider.paint(g, area.x, y + half, area.width, this.dividerHeight);
                    y += this.dividerHeight;
                    y += gap;
                }
                y += item.height;
            }
        }
    }

    private void setSpacing(int value) {
        if (value != this.spacing) {
            // Negative spacing is stored as 0.
            this.spacing = (short)Math.max(value, 0);
            requestLayout();
            repaint();
        }
    }

    private void setDividersEnabled(boolean enabled) {
        if (this.dividersEnabled != enabled) {
            this.dividersEnabled = enabled;
            requestLayout();
            repaint();
        }
    }

    private void setDivider(Painter value) {
        if (value != this.divider) {
            this.divider = value;
            repaint();
        }
    }

    private void setDividerHeight(int value) {
        if (value != this.dividerHeight) {
            this.dividerHeight = (short)value;
            requestLayout();
            repaint();
        }
    }

    public final void applyStyleState() {
        super.applyStyleState();
        setMaxRepeat(styleState.getInt2(-2147483589, 1));
        setDividersEnabled(styleState.getBoolean(-2147483580, false));
        // Divider painter and height are read only while dividers are on; turning dividers off
        // keeps the old values.
        if (this.dividersEnabled) {
            setDivider(styleState.makeBorderPair(-2147483581, -2147483568));
            setDividerHeight(styleState.getIntOr(-2147483569, false, 1));
        }
        setSpacing(styleState.getIntOr(-2147483634, true, 0));
    }
}
