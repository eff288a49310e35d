/*
 * Stacks child widgets vertically, each with a flag that marks it as hidden while the container is
 * collapsed. Expanding shows every child, turns on the separator-line overlay and, with headers
 * enabled, swaps the collapsed header for the expanded one. The up and down keys move focus
 * between children through select, which hands the key view to the chosen child. Moving up into a
 * flagged child expands the stack, and moving down onto an unflagged one collapses it. While
 * expanded, a TimedEntry posted after delay calls onFrame, which collapses again and moves focus
 * off a flagged child. Layout measures top-down, then places children bottom-up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StackContainer extends FilterableListScreen
        implements FrameListener {

    /**
     * Children in insertion order; slots from childCount2 onward are null.
     */
    private SizedWidget[] children3;
    /**
     * Parallel to children3: true marks a child that is hidden while collapsed.
     */
    private boolean[] childSelected;
    private short childCount2;
    private int spacing;
    private boolean collapsed;
    public SizedWidget focused;
    /**
     * The single outstanding auto-collapse timer, or null.
     */
    private TimedEntry pendingTimer;
    /**
     * Auto-collapse delay handed to TimedEntry; zero or less turns auto-collapse off.
     */
    public long delay;
    private boolean hasHeader;
    private CaptionedItem collapsedHeader;
    private CaptionedItem expandedHeader;
    private int color;

    public StackContainer() {
        setFocusable(true);
        children3 = new SizedWidget[4];
        childSelected = new boolean[4];
        collapsed = true;
    }

    private void setColor(int color) {
        if (color != this.color) {
            this.color = color;
            repaint();
        }
    }

    /**
     * Turns header swapping on or off by storing the value in hasHeader, which setCollapsed and
     * the layout methods consult.
     */
    public final void setExpanded(boolean expanded) {
        if (hasHeader != expanded) {
            hasHeader = expanded;
            requestLayout();
            repaint();
        }
    }

    /**
     * Keys are compared by reference, so only the same String instances trigger expand or
     * collapse; any other key goes to the superclass.
     */
    public final boolean matchesValue(String key, Actionable item) {
        if (key == "mobile.browser.mof.expand"
                || key == "mobile.browser.mof.collapse") {
            boolean isCollapse = (key == "mobile.browser.mof.collapse");
            setCollapsed(isCollapse);
            return true;
        }
        return super.matchesValue(key, item);
    }

    /**
     * Does nothing unless some child is flagged. Otherwise sets the collapsed state to arg1. When
     * collapsing, arg2 moves focus off a flagged child; without arg2, focus is cleared.
     */
    public final void setActive(boolean arg1, boolean arg2) {
        if (!hasSelected()) {
            return;
        }
        setCollapsed(arg1);
        if (arg1) {
            if (arg2) {
                selectNeighbor();
            } else {
                select((SizedWidget) null, 0);
            }
        }
    }

    /**
     * Expanding starts the auto-collapse timer unless focus sits on a flagged child. Collapsing
     * cancels it.
     */
    private void setCollapsed(boolean collapsed) {
        if (collapsed != this.collapsed) {
            this.collapsed = collapsed;
            if (!collapsed) {
                setPaintsOverlay(true);
                if (focused == null || !isChildHidden(focused)) {
                    scheduleTimer();
                }
                if (hasHeader) {
                    if (expandedHeader != null) {
                        addChild(expandedHeader);
                    }
                    removeChild(collapsedHeader);
                }
            } else {
                setPaintsOverlay(false);
                cancelTimer();
                if (hasHeader) {
                    removeChild(expandedHeader);
                    if (collapsedHeader != null) {
                        addChild(collapsedHeader);
                    }
                }
            }
            requestLayout();
            repaint();
            // The parent must relayout because this container's height changes; a parent has to be
            // attached when the state flips.
            BaseWidget parent;
            (parent = ((BaseWidget) this).parent).requestLayout();
        }
    }

    public final void addItem(SizedWidget child) {
        addChildWithState(child, false);
    }

    /**
     * The arrays start with four entries and double when full.
     */
    public final void addChildWithState(SizedWidget child, boolean state) {
        // Both arrays grow together so an index names the same child in each; adding a fifth child
        // copies four entries into arrays of eight.
        if (childCount2 == children3.length) {
            SizedWidget[] grownChildren = new SizedWidget[2 * childCount2];
            System.arraycopy(children3, 0, grownChildren, 0, childCount2);
            children3 = grownChildren;
            boolean[] grownSelected = new boolean[2 * childCount2];
            System.arraycopy(childSelected, 0, grownSelected, 0, childCount2);
            childSelected = grownSelected;
        }
        children3[childCount2] = child;
        childSelected[childCount2] = state;
        childCount2++;
        addChild((BaseWidget) child);
        requestLayout();
        repaint();
    }

    public final void removeItem(SizedWidget child) {
    }

    public final void removeAllChildren2() {
        if (childCount2 == 0) {
            return;
        }
        focused = null;
        CommandChain owner;
        // If the current key view lies inside this container, key handling moves to the container
        // before the children are detached, so it does not stay on a removed widget.
        if (((BaseWidget) this).root != null && (owner = ((BaseWidget) this).root.keyView) instanceof BaseWidget
                && ((BaseWidget) owner).hasAncestor(this)) {
            ((BaseWidget) this).root.setKeyView((CommandChain) this);
        }
        // Slots are nulled so the arrays no longer hold the removed children.
        for (int i = 0; i < childCount2; i++) {
            removeChild((BaseWidget) children3[i]);
            children3[i] = null;
            childSelected[i] = false;
        }
        childCount2 = 0;
        requestLayout();
        repaint();
    }

    public final ObjectVector getChildren() {
        ObjectVector children = new ObjectVector(childCount2);
        for (int i = 0; i < childCount2; i++) {
            children.add(children3[i]);
        }
        return children;
    }

    /**
     * True when at least one child is unflagged, that is, shown even while collapsed.
     */
    public final boolean hasVisibleItems() {
        for (int i = 0; i < childCount2; i++) {
            if (!childSelected[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSelected() {
        for (int i = 0; i < childCount2; i++) {
            if (childSelected[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the bottom; flagged children are considered only while expanded. Returns null if
     * no candidate is interactive.
     */
    public final SizedWidget findLastSelectable() {
        for (int i = childCount2 - 1; i >= 0; i--) {
            SizedWidget child = children3[i];
            if (collapsed && childSelected[i]) {
                continue;
            }
            if (child.isInteractive()) {
                return child;
            }
        }
        return null;
    }

    /**
     * A non-interactive item is ignored; null clears focus.
     */
    public final void select(SizedWidget item, int direction) {
        if ((item != null) && !item.isInteractive()) {
            return;
        }
        cancelTimer();
        // The outgoing FormItem gets onActivate before focus changes.
        if (focused != null && focused != item && focused instanceof FormItem) {
            FormItem formItem;
            (formItem = (FormItem) focused).onActivate();
        }
        SizedWidget oldFocused = focused;
        focused = item;
        if (((BaseWidget) this).root != null) {
            if (item != null) {
                // If the item refuses the key view, the container takes it instead.
                if (!((BaseWidget) this).root.setKeyView((CommandChain) item)) {
                    ((BaseWidget) this).root.setKeyView((CommandChain) this);
                }
            } else {
                BaseWidget layer;
                // With no item, the key view is reclaimed only when it currently lies inside this
                // container.
                if ((layer = (BaseWidget) ((BaseWidget) this).root.keyView) != null && layer.hasAncestor(this)) {
                    ((BaseWidget) this).root.setKeyView((CommandChain) this);
                }
            }
        }
        if (item != null && item instanceof FormItem) {
            item.onPositionChanged(direction);
        }
        Object oldLayout = null;
        if (oldFocused != null) {
            oldLayout = oldFocused.getLayoutInfo();
        }
        Object newLayout = null;
        if (item != null) {
            newLayout = item.getLayoutInfo();
        }
        // Layout info is compared by reference; when the old and new focus differ in it, the
        // parent Task is notified.
        if (oldLayout != newLayout) {
            ((Task) parent).notifyParent();
        }
        // A fresh timer starts only while expanded and with focus off flagged children;
        // cancelTimer above cleared any pending one.
        if (!collapsed && (focused == null || !isChildHidden(focused))) {
            scheduleTimer();
        }
    }

    /**
     * Sets focus directly, without the interactive check or the key-view handoff that select
     * performs.
     */
    public final void notifyItemAdded(SizedWidget item) {
        cancelTimer();
        if (item != focused) {
            if (focused != null && focused instanceof FormItem) {
                focused.onActivate();
            }
            focused = item;
            focused.onPositionChanged(0);
        }
    }

    /**
     * scheduleTimer does nothing while a timer is pending, so this does not extend a running
     * countdown.
     */
    public final void notifyRefresh() {
        if (!collapsed) {
            scheduleTimer();
        }
    }

    public final void notifyItemChanged(SizedWidget item) {
        notifyRefresh();
    }

    private void selectNeighbor() {
        // Searches forward first, then backward, for the nearest unflagged interactive child; with
        // none, select(null) clears focus. For [plain, flagged, flagged] with focus on index 1,
        // the forward scan finds nothing and index 0 is chosen.
        int index = indexOf(focused);
        if (index == -1) {
            return;
        }
        if (!childSelected[index]) {
            return;
        }
        SizedWidget newSel = null;
        for (int i = index + 1; i < childCount2; i++) {
            if (!childSelected[i] && children3[i].isInteractive()) {
                newSel = children3[i];
                break;
            }
        }
        if (newSel == null) {
            for (int i = index - 1; i >= 0; i--) {
                if (!childSelected[i] && children3[i].isInteractive()) {
                    newSel = children3[i];
                    break;
                }
            }
        }
        select(newSel, 0);
    }

    private int indexOf(SizedWidget child) {
        for (int i = 0; i < childCount2; i++) {
            if (children3[i] == child) {
                return i;
            }
        }
        return -1;
    }

    private boolean isChildHidden(SizedWidget item) {
        int index = indexOf(item);
        if (index >= 0) {
            return childSelected[index];
        }
        return false;
    }

    public final boolean acquireFocus() {
        if (((BaseWidget) this).root != null && focused != null) {
            ((BaseWidget) this).root.setKeyView((CommandChain) focused);
        }
        return true;
    }

    public final void dispatchCommand(Event event) {
        if (focused == null) {
            super.dispatchCommand(event);
            return;
        }
        // Key codes -1 and -2 go to moveUp and moveDown; other keys fall to the superclass.
        switch (event.keyCode) {
            case -1:
                moveUp(event);
                break;
            case -2:
                moveDown(event);
                break;
            default:
                super.dispatchCommand(event);
                break;
        }
    }

    private void moveUp(Event event) {
        int index = indexOf(focused);
        // At the first child the container collapses and passes the key to its parent so focus can
        // leave the stack.
        if (index == 0) {
            setCollapsed(true);
            ((BaseWidget) this).parent.dispatchCommand(event);
            return;
        }
        // Entering a flagged child expands first so it can be shown: with [flagged, flagged,
        // plain] collapsed and focus on index 2, up expands and selects index 1.
        if (collapsed && childSelected[index - 1]) {
            setCollapsed(false);
        }
        select(children3[index - 1], 2);
    }

    private void moveDown(Event event) {
        int index = indexOf(focused);
        if (index == childCount2 - 1) {
            setCollapsed(true);
            ((BaseWidget) this).parent.dispatchCommand(event);
            return;
        }
        // Moving down onto an unflagged child while expanded hides the flagged ones again.
        if (!collapsed && !childSelected[index + 1]) {
            setCollapsed(true);
        }
        select(children3[index + 1], 1);
    }

    /**
     * Auto-collapse callback: collapse, and move focus off a flagged child.
     */
    public final void onFrame(TimedEntry timer, long dt) {
        setActive(true, true);
    }

    private void scheduleTimer() {
        if (delay > 0L && pendingTimer == null) {
            pendingTimer = new TimedEntry(delay, this);
            GameMidlet.getInstance().postEvent(pendingTimer);
        }
    }

    private void cancelTimer() {
        if (pendingTimer != null) {
            pendingTimer.invalidate();
            pendingTimer = null;
        }
    }

    public final int computeHeightForWidth(int width) {
        return computeHeight(width, false);
    }

    public final int computeHeight(int width, boolean skipHidden) {
        // While highlighted, the current height is kept as is.
        if (isHighlighted()) {
            return height;
        }
        Padding insets = getInsets();
        int innerWidth = Math.max(width - insets.getWidth(), 0);
        int totalHeight = 0;
        // Every child is measured, but skipped ones add nothing, and spacing follows each counted
        // child except the one at the last index. Heights 10, 20 and 30 with spacing 4 give 68
        // before insets.
        for (int i = 0; i < childCount2; i++) {
            SizedWidget child;
            int childHeight = (child = children3[i]).computeHeightForWidth(innerWidth);
            boolean skipChild = skipHidden && childSelected[i];
            if (!skipChild) {
                totalHeight += childHeight;
                if (i < childCount2 - 1) {
                    totalHeight += spacing;
                }
            }
        }
        totalHeight += insets.getHeight();
        // minSize, when set, puts a floor under the result.
        if (minSize != null) {
            totalHeight = Math.max(totalHeight, minSize.height);
        }
        return totalHeight;
    }

    /**
     * The widest child minimum width, without insets.
     */
    public final int computePreferredWidth() {
        int maxW = 0;
        for (int i = 0; i < childCount2; i++) {
            SizedWidget child;
            maxW = Math.max(maxW, (child = children3[i]).getMinimumWidth());
        }
        return maxW;
    }

    public final Dimension computeSize(Dimension available, boolean skipHidden) {
        Padding insets = getInsets();
        Dimension sz = new Dimension(Math.max(available.width - insets.getWidth(), 0), available.height);
        int totalHeight = insets.top;
        int maxW = 0;
        for (int i = 0; i < childCount2; i++) {
            SizedWidget child;
            Dimension childSize = (child = children3[i]).constrainSize(sz);
            boolean skipChild = skipHidden && childSelected[i];
            if (!skipChild) {
                totalHeight += childSize.height;
                if (i < childCount2 - 1) {
                    totalHeight += spacing;
                }
            }
            // Width includes skipped children and, unlike height, leaves out the insets.
            maxW = Math.max(maxW, childSize.width);
        }
        if (hasHeader) {
            CaptionedItem headerItem;
            // With skipHidden set (the collapsed layout), the collapsed header is measured;
            // otherwise the expanded one is.
            if (skipHidden) {
                headerItem = collapsedHeader;
            } else {
                headerItem = expandedHeader;
            }
            if (headerItem != null) {
                totalHeight += headerItem.constrainSize(sz).height;
                totalHeight += spacing;
            }
        }
        totalHeight += insets.bottom;
        return new Dimension(maxW, totalHeight);
    }

    public final void doLayout(int width, int availableHeight, boolean force, Rect clip) {
        Padding insets = getInsets();
        int innerWidth = Math.max(width - insets.getWidth(), 0);
        int topY = insets.top;
        int collapsedHeaderHeight = 0;
        int expandedHeaderHeight = 0;
        // First pass measures the visible children top-down to get the total height.
        if (hasHeader && !collapsed && collapsedHeader != null) {
            collapsedHeaderHeight = collapsedHeader.constrainSize(Dimension.ZERO).height;
            topY += collapsedHeaderHeight;
        }
        for (int i = 0; i < childCount2; i++) {
            SizedWidget child = children3[i];
            boolean skipChild = collapsed && childSelected[i];
            if (skipChild) continue;
            // Children get the inner width and a zero height hint; force lays them out again even
            // if they are not dirty.
            if (!force) {
                child.layoutIfDirty(innerWidth, 0, clip);
            } else {
                child.layoutInto(innerWidth, 0, clip);
            }
            topY += child.height;
            // Spacing follows every visible child, the last one included.
            topY += spacing;
        }
        if (hasHeader && collapsed && expandedHeader != null) {
            expandedHeaderHeight = expandedHeader.constrainSize(Dimension.ZERO).height;
            topY += expandedHeaderHeight;
        }
        int totalHeight = topY + insets.bottom;
        // Second pass places the children bottom-up, centred horizontally.
        int yCursor = totalHeight - insets.bottom;
        if (hasHeader && collapsed && collapsedHeader != null) {
            collapsedHeader.setBounds(insets.left, yCursor - expandedHeaderHeight, innerWidth, expandedHeaderHeight);
            yCursor -= expandedHeaderHeight;
        }
        for (int i = childCount2 - 1; i >= 0; i--) {
            SizedWidget child = children3[i];
            boolean skipChild = collapsed && childSelected[i];
            if (skipChild) {
                // Hidden children get true and placed ones get false.
                child.setHidden(true);
                continue;
            }
            child.setHidden(false);
            int childHeight = child.height;
            // Centred in the inner width: a left inset of 5, inner width 100 and a child 60 wide
            // give x 25.
            int xOff = insets.left + (innerWidth - child.width) / 2;
            // The child's bottom edge sits on the cursor, so the last index ends up lowest.
            child.setLocation(xOff, yCursor - childHeight);
            yCursor -= childHeight;
            yCursor -= spacing;
        }
        if (hasHeader && collapsed && collapsedHeader != null) {
            collapsedHeader.setBounds(insets.left, yCursor - collapsedHeaderHeight, innerWidth, collapsedHeaderHeight);
        }
        setSize(width, totalHeight);
    }

    public final void paintBackground(Graphics g, Rect clip) {
        // Background and border are drawn only while expanded.
        if (collapsed) {
            return;
        }
        super.paintBackground(g, clip);
    }

    public final void paintBorder(Graphics g, Rect clip) {
        if (collapsed) {
            return;
        }
        super.paintBorder(g, clip);
    }

    public final void paintOverlay(Graphics g) {
        // Lines are drawn only for an opaque style colour, one along the top edge of each child,
        // hidden ones included, across the content width.
        int lineColor = color;
        if (!ColorUtil.isOpaque(lineColor)) {
            return;
        }
        Rect contentBounds = getContentBoundsCached();
        g.setColor(lineColor);
        for (int i = 0; i < childCount2; i++) {
            int y = children3[i].y;
            g.drawLine(contentBounds.x, y,
                contentBounds.x + contentBounds.width, y);
        }
    }

    public final void applyStyleState() {
        super.applyStyleState();
        // The colour is read again on each style change; setColor repaints only when it differs.
        setColor(styleState.getIntFrom(-2147483581, false));
    }
}
