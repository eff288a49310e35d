package unnamed;

/**
 * User interface components that have a size that can be modified and changed by layout managers.
 * 
 */
public class SizedWidget extends BaseWidget {
    /**
     * Flag: the layout of this widget must be recalculated
     */
    private static final int LAYOUT_DIRTY = 0x1;

    /**
     * Whether the dimensions of this container have changed
     */
    public int dirtyFlags;

    /**
     * Item position in long pages
     */
    public int priority;

    /**
     * User-defined minimum size
     */
    public Dimension minSize;

    /**
     * User-defined maximum size
     */
    public Dimension maxSize;

    /**
     * Whether this widget is interactive.
     * 
     * @return {@code false} by default
     */
    public boolean isInteractive() {
        return false;
    }

    /**
     * Indicates if the widget supports selection
     * 
     * @return Whether the item can be selected
     */
    public boolean isSelectable() {
        return false;
    }

    public void onPositionChanged(int x) {
        // Do nothing
    }

    public void onActivate() {
        // Do nothing
    }

    /**
     * Retrieve the internal structure of derived component.
     * 
     * @return {@code null} by default
     */
    public ObjectVector getLayoutInfo() {
        return null;
    }

    /**
     * Functional priority
     * 
     * @return The priority of this item
     */
    public final int getKind() {
        return priority;
    }

    /**
     * Sets the minimum size of this item.
     * 
     * @param minimumSize
     *        Minimum size or <code>null</code> to clear override
     */
    public final void setMinSize(Dimension minimumSize) {
        if (minimumSize == null) {
            if (this.minSize != null) {
                this.invalidate();
            }

            this.minSize = null;
            return;
        }

        // A copy is stored and the widget is invalidated only when the size really changes, which
        // avoids needless relayouts.
        if (this.minSize == null || !this.minSize.sameSizeAs(minimumSize)) {
            this.minSize = new Dimension(minimumSize);
            this.invalidate();
        }
    }

    /**
     * Sets the maximum size of this item.
     * 
     * @param maximumSize
     *        Maximum size or <code>null</code> to clear override
     */
    public final void setMaxSize(Dimension maximumSize) {
        if (maximumSize == null) {
            if (this.maxSize != null) {
                this.invalidate();
            }

            this.maxSize = null;
            return;
        }

        if (this.maxSize == null || !this.maxSize.sameSizeAs(maximumSize)) {
            this.maxSize = new Dimension(maximumSize);
            this.invalidate();
        }
    }

    /**
     * Gets the FilterableListScreen control.
     * 
     * @return Parent FilterableListScreen control or <code>null</code>
     */
    public final FilterableListScreen getParentGroup() {
        return this.parent instanceof FilterableListScreen ? (FilterableListScreen) this.parent
                : null;
    }

    /**
     * Gets the container of this element.
     * 
     * @return parent FormSubmitter or null
     */
    public final FormSubmitter getParentFrame() {
        return this.parent instanceof FormSubmitter ? (FormSubmitter) this.parent : null;
    }

    /**
     * Gets the parent group control that is farthest from this control.
     * 
     * @return Top-most group control or <code>null</code> if no such
     *         group exists
     */
    public final FilterableListScreen getOutermostGroup() {
        BaseWidget widget = this.parent;
        BaseWidget top = this;

        // Climbs through the chain of nested groups and stops at the first parent that is not a
        // group. The result is null when the direct parent is not a group.
        while (widget != null && widget instanceof FilterableListScreen) {
            top = widget;
            widget = widget.parent;
        }

        return top instanceof FilterableListScreen ? (FilterableListScreen) top : null;
    }

    /**
     * Uses recursive checks to retrieve root item of component: SizedWidget parent - this item is not root; otherwise - is root
     * 
     * @return root item as instance of {@code BrowserPage} or null
     */
    public BrowserPage getRootContainer() {
        // The base case returns null. Subclasses that are roots override this to return
        // themselves.
        if (this.parent instanceof SizedWidget) {
            SizedWidget parent = (SizedWidget) this.parent;

            return parent.getRootContainer();
        } else {
            return null;
        }
    }

    /**
     * Retrieves the host of the root container.
     * 
     * @return host object or null
     */
    public final Messenger getTheme() {
        BrowserPage root;

        if ((root = this.getRootContainer()) != null) {
            return root.host;
        }

        return null;
    }

    /**
     * Computes the minimum size of this control for the width of the given dimension.
     * 
     * @param constraints
     *        Dimension whose width is used.
     * @return New dimension with the minimum width and the height for the given width
     */
    public final Dimension constrainSize(Dimension constraints) {
        Dimension size = new Dimension();
        size.width = this.getMinimumWidth();
        size.height = this.computeHeightForWidth(constraints.width);

        return size;
    }

    public int computePreferredWidth() {
        return 0;
    }

    public int getMinimumWidth() {
        Padding padding = this.getInsets();
        int minWidth = this.computePreferredWidth();

        minWidth += padding.getWidth();

        if (this.minSize != null) {
            // The minimum size is applied before the maximum, so maxSize wins when the two
            // conflict.
            minWidth = Math.max(this.minSize.width, minWidth);
        }

        if (this.maxSize != null) {
            minWidth = Math.min(this.maxSize.width, minWidth);
        }

        return minWidth;
    }

    public final int getMinimumHeight() {
        // An unbounded width gives the height when nothing has to wrap.
        return this.computeHeightForWidth(Integer.MAX_VALUE);
    }

    public int computeHeightForWidth(int width) {
        Padding padding = this.getInsets();
        // The insets are removed before the content is measured and added back afterwards. The
        // inner width is never negative.
        int minHeight = this.computePreferredHeight(Math.max(width - padding.getWidth(), 0));

        minHeight += padding.getHeight();

        if (this.minSize != null) {
            minHeight = Math.max(minHeight, this.minSize.height);
        }

        if (this.maxSize != null) {
            minHeight = Math.min(minHeight, this.maxSize.height);
        }

        return minHeight;
    }

    public final void applyDefaultSize() {
        this.layoutInto(this.getMinimumWidth(), this.computeHeightForWidth(Integer.MAX_VALUE), new Rect());
    }

    /**
     * Force size calculation on item.
     * 
     * @param totalWidth
     * @param totalHeight
     */
    public final void layoutToSize(int totalWidth, int totalHeight) {
        this.layoutInto(totalWidth, totalHeight, new Rect());
    }

    /**
     * @return {@code true} if the layout of this component must be recalculated.
     */
    public final boolean isLayoutDirty() {
        return (dirtyFlags & LAYOUT_DIRTY) != 0;
    }

    public final void requestLayout() {
        this.dirtyFlags |= LAYOUT_DIRTY;
        BaseWidget parent; 
        
        // Marks only the consecutive group parents with flag 2, stopping at the first parent that
        // is not a group. LAYOUT_DIRTY is set on this widget alone.
        for (parent = this.parent; parent != null; parent= parent.parent) {
            if (!(parent instanceof FilterableListScreen)) {
                return;
            }

            FilterableListScreen group = (FilterableListScreen) parent;           

            group.dirtyFlags |= 2;
        }
    }

    /**
     * Sets the invalid flag on this widget and highlighted parent items.
     */
    public void invalidate() {
        boolean optimizeTrace = true;

        // Set the dirty bit on this widget
        this.dirtyFlags |= LAYOUT_DIRTY;

        // Mark the parent groups as dirty up to
        // the first highlighted group
        for (BaseWidget parent = this.parent; parent != null; parent= parent.parent) {
            if (!(parent instanceof FilterableListScreen)) {
                return;
            }

            FilterableListScreen group = (FilterableListScreen) parent;

            // Groups receive LAYOUT_DIRTY up to and including the first highlighted group. Groups
            // above it receive only flag 2.
            if (optimizeTrace) {
                group.dirtyFlags |= LAYOUT_DIRTY;
            }

            if (group.isHighlighted()) {
                optimizeTrace = false;
            }

            group.dirtyFlags |= 2;
        }
    }

    /**
     * Notifies the parent item that this item's bounds have changed and that the parent should recalculate its layout.
     */
    public final void propagateDirty() {
        FilterableListScreen group = this.getParentGroup();

        if (group != null) {
            // A highlighted parent only needs a relayout of itself. Other parents are invalidated,
            // which passes the change further up.
            if (!group.isHighlighted()) {
                group.invalidate();
            } else {
                group.requestLayout();
            }
        }
    }

    /**
     * Forces this widget to perform layout calculations.
     * 
     * @param layoutWidth
     *        Width to use perform layout
     * @param layoutHeight
     *        Height to perform layout
     */
    public void layoutInto(int layoutWidth, int layoutHeight, Rect screenReady) {
        // The dirty flag is cleared only after doLayout returns. If doLayout throws, the widget
        // stays dirty.
        doLayout(layoutWidth, layoutHeight, true, screenReady);

        // Mark the item as layouted
        this.dirtyFlags &= ~LAYOUT_DIRTY;
    }

    /**
     * Update the current layout for the widget
     */
    public void layoutIfDirty(int layoutWidth, int layoutHeight, Rect screenReady) {
        if ((this.dirtyFlags & LAYOUT_DIRTY) != 0) {
            doLayout(layoutWidth, layoutHeight, false, screenReady);
            this.dirtyFlags &= ~LAYOUT_DIRTY;
        }
    }

    /**
     * Sizes this item for the given size and lays out its content.
     * 
     * @param layoutWidth
     * @param layoutHeight
     * @param interactive
     * @param screenReady
     *        Receives the content bounds
     */
    public void doLayout(int layoutWidth, int layoutHeight, boolean interactive, Rect screenReady) {
        Padding padding = this.getInsets();
        int boxHeight = padding.getHeight();
        int boxWidth = padding.getWidth();

        screenReady.x = padding.left;
        screenReady.y = padding.top;
        // Everything below works on content size with the insets removed, and the insets are added
        // back in setSize. The maximum width limits the width, while the minimum and maximum sizes
        // limit the height.
        screenReady.width = Math.max(layoutWidth - boxWidth, 0);

        if (this.maxSize != null) {
            int maxWidth = Math.max(this.maxSize.width - boxWidth, 0);

            if (screenReady.width > maxWidth) {
                screenReady.width = maxWidth;
            }
        }

        screenReady.height = this.computePreferredHeight(screenReady.width);

        // Apply user defined overrides
        if (this.minSize != null) {
            int minHeight = Math.max(this.minSize.height - boxHeight, 0);

            if (screenReady.height < minHeight) {
                screenReady.height = minHeight;
            }
        }

        if (this.maxSize != null) {
            int maxHeight = Math.max(this.maxSize.height - boxHeight, 0);

            if (screenReady.height > maxHeight) {
                screenReady.height = maxHeight;
            }
        }

        // Resize the item
        this.setSize(screenReady.width + boxWidth, screenReady.height + boxHeight);
        this.setBounds2(screenReady);

        this.repaint();
    }

    /**
     * @param width
     * @return The preferred content height for the given width
     */
    public int computePreferredHeight(int width) {
        return 0;
    }

    /**
     * @param bounds
     */
    public void setBounds2(Rect bounds) {
        // Do nothing
    }

    public final void notifyParentOfChange() {
        BrowserPage screen = this.getRootContainer();

        if (screen != null) {
            screen.onItemRemoved(this);
        }
    }

    public final boolean setHidden(boolean hidden) {
        // Parents are updated only when the visibility actually changed. Becoming hidden also
        // tells the root about selectable items.
        if (super.setHidden(hidden)) {
            boolean nowHidden = this.hidden;

            if (nowHidden) {
                if (this.isSelectable()) {
                    this.notifyParentOfChange();
                }

                this.propagateDirty();
            } else {
                this.propagateDirty();
            }

            return true;
        }

        return false;
    }

    public void applyStyleState() {
        super.applyStyleState();

        int minHeight = styleState.getIntOr(-2147483586, false, 0);
        int minWidth = styleState.getIntOr(-2147483587, true, 0);

        // A minimum size of 0 by 0 is treated as unset, so it does not replace an existing
        // override.
        if (minHeight != 0 || minWidth != 0) {
            this.setMinSize(new Dimension(minWidth, minHeight));
        }

        int maxHeight = styleState.getIntOr(-2147483559, false, Integer.MAX_VALUE);
        int maxWidth = styleState.getIntOr(-2147483560, true, Integer.MAX_VALUE);

        // Integer.MAX_VALUE on both axes means no maximum is set.
        if (maxHeight != Integer.MAX_VALUE || maxWidth != Integer.MAX_VALUE) {
            this.setMaxSize(new Dimension(maxWidth, maxHeight));
        }
    }
}
