/*
 * A segmented slider form item that shows a row of bitmaps taken from three style grids and tracks
 * one selected index. applyStyleState copies the grids into strips, and rebuildCells picks a
 * bitmap for each segment from the active index and the state bits. layoutCells spreads the
 * segments across the bounds with one even gap, and both paintContent2 and indexAt walk the same
 * widths and gaps, so a pointer x lands on the segment drawn there. Pointer callbacks hold a
 * pending index until onPointerDrag commits it, key commands step selectedIndex, and
 * notifySelectionChanged dispatches the command once the selection differs from the last reported
 * value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A slider user interface made of segments.
 */
public final class SegmentBar extends FormItem {
    
    /**
     * Grid of the first part
     */
    private static final byte PART_LEFT = 0;

    /**
     * Grid of the parts after the active index
     */
    private static final byte PART_CENTER = 1;

    /**
     * Grid of the parts up to the active index
     */
    private static final byte PART_RIGHT = 2;
    
    /**
     * Maximum number of parts
     */
    private static final byte MAXIMUM_PARTS = 10;

    /**
     * Minimum number of parts
     */
    private static final byte MINIMUM_PARTS = 2;

    /**
     * The index under the pointer, or -99 if none
     */
    private int pendingIndex = -99;

    /**
     * The last sent value, or -99 if none
     */
    private int lastNotifiedIndex = -99;

    /**
     * The selected value
     */
    private int selectedIndex = 0;

    /**
     * Appearance of slider
     */
    private LayoutGrid[] strips;

    /**
     * Slider parts
     */
    private Bitmap[] cells;

    /**
     * Gaps between the parts
     */
    private int[] gaps = StringUtils.EMPTY_INTS;

    /**
     * Occupied area
     */
    private Rect contentArea;

    /**
     * Creates a new selector control with six parts.
     */
    public SegmentBar() {
        // Starting empty makes setCellCount(6) see a different length, so it builds the cell and
        // gap arrays.
        this.cells = new Bitmap[0];
        // One strip for each part constant (left, center, right), indexed by PART_LEFT,
        // PART_CENTER and PART_RIGHT.
        this.strips = new LayoutGrid[3];

        for (int i = 0; i < this.strips.length; i++) {
            this.strips[i] = new LayoutGrid(2);
        }

        this.contentArea = new Rect();
        setCellCount(6);
    }

    private void setLeftPart(LayoutGrid grid) {
        this.strips[0].copyFrom(grid);
        this.invalidate();
    }

    private void setCenterPart(LayoutGrid grid) {
        this.strips[1].copyFrom(grid);
        this.invalidate();
    }

    private void setRightPart(LayoutGrid grid) {
        this.strips[2].copyFrom(grid);
        this.invalidate();
    }

    private void setCellCount(int count) {
        if (this.cells.length != count) {
            // The count is clamped to 2..10, so 1 gives 2 segments and 15 gives 10.
            int parts = Math.max(MINIMUM_PARTS, Math.min(MAXIMUM_PARTS, count));

            // The check uses the unclamped count, so 0 or a negative count throws even though the
            // clamp above would give 2.
            if (count < 1) {
                throw new IllegalArgumentException();
            }

            this.cells = new Bitmap[parts];
            this.gaps = new int[parts];
            // These are only defaults until layoutCells replaces them: 5 after the first segment,
            // 10 between the others and 0 after the last.
            this.gaps[0] = 5;

            for (int i = 1; i < parts - 1; i++) {
                this.gaps[i] = 10;
            }

            this.gaps[parts - 1] = 0;

            // Shrinking both indices to the new last segment keeps the active index inside cells
            // for rebuildCells.
            if (this.selectedIndex >= parts) {
                this.selectedIndex = parts - 1;
            }

            if (this.pendingIndex >= parts) {
                this.pendingIndex = parts - 1;
            }

            this.requestLayout();
            this.rebuildCells();
        }
    }

    private void layoutCells(Rect bounds) {
        int contentWidth = 0;
        int contentHeight = 0;
        int stepCount = this.cells.length;

        for (int i = 0; i < stepCount; i++) {
            if (this.cells[i] != null) {
                short cellWidth = this.cells[i].width;
                short cellHeight = this.cells[i].height;

                contentWidth += cellWidth;
                contentHeight = Math.max(contentHeight, cellHeight);
            }
        }

        // cells.length is at least 2 here, so the divisor is never zero. Example: width 200 and
        // six 20-pixel cells give (200 - 120) / 5 = 16.
        int gapSize = Math.max(0, (bounds.width - contentWidth) / (stepCount - 1));

        // Last part has no gap
        for (int i = 0; i < stepCount; i++) {
            this.gaps[i] = i < stepCount - 1 ? gapSize : 0;
        }

        // With the example above this is 120 + 16 * 5 = 200, the full bounds width.
        this.contentArea.width = contentWidth + (gapSize * (stepCount - 1));
        this.contentArea.height = contentHeight;
        this.contentArea.alignTo(3, bounds);
    }

    /**
     * Gets the active selector index.
     * 
     * @return Currently active selector index.
     */
    public final int getActiveIndex() {
        // A pending pointer index takes precedence, so the segments preview it before it is
        // committed.
        return this.pendingIndex == -99 ? this.selectedIndex : this.pendingIndex;
    }

    /**
     * Sets the active selector index.
     * 
     * @param index
     *        New selector index.
     */
    public final void setSelectedIndex(int index) {
        // Only the upper end is clamped, so -1 from a key step is stored as is.
        index = Math.min(index, this.cells.length - 1);

        // The first call seeds lastNotifiedIndex; until then notifySelectionChanged sends nothing.
        if (this.lastNotifiedIndex == -99) {
            this.lastNotifiedIndex = index;
        }
        if (index != this.selectedIndex) {
            this.selectedIndex = index;
            this.rebuildCells();
        }
    }

    private void rebuildCells() {
        short stateFlags = this.stateBits;
        int currentIndex = this.getActiveIndex();

        for (int i = 0; i < this.cells.length; i++) {
            int partIndex = PART_CENTER;
            int extraModifier = 0;

            // Example with active index 2 and six cells: cell 0 uses the left grid, cells 1 and 2
            // the right grid with modifier 1, and cells 3 to 5 the center grid.
            if (i == 0) {
                partIndex = PART_LEFT;

                // An active index of -1 marks only the first segment with modifier 1 and leaves no
                // right segments.
                if (currentIndex == -1) {
                    extraModifier = 1;
                }
            } else if (i <= currentIndex) {
                partIndex = PART_RIGHT;
                extraModifier = 1;
            }

            // The modifier is ORed into the state bits to choose the cell variant from the grid.
            this.cells[i] = this.strips[partIndex].getCell(stateFlags | extraModifier, true);
        }

        this.repaint();
    }

    /**
     * @see BaseWidget
     */
    public final int computePreferredWidth() {
        int leftWidth = this.strips[PART_LEFT].getMinimumWidth();
        int rightWidth = this.strips[PART_RIGHT].getMinimumWidth();
        int centerWidth = Math.max(Math.max(leftWidth, this.strips[PART_CENTER].getMinimumWidth()), rightWidth);

        // The widest minimum width of the three grids is used for every segment, plus 10 per gap.
        // Example: width 12 and six cells give 72 + 50 = 122.
        return centerWidth * this.cells.length + 10 * (this.cells.length - 1);
    }
    
    /**
     * @see BaseWidget
     */
    public final int computePreferredHeight(int width) {
        int leftHeight = this.strips[PART_LEFT].getMinimumHeight();
        int rightHeight = this.strips[PART_RIGHT].getMinimumHeight();

        return Math.max(Math.max(leftHeight, this.strips[PART_CENTER].getMinimumHeight()), rightHeight);
    }

    /**
     * @see BaseWidget
     * @param screenWidth
     *        The content bounds
     */
    public final void setBounds2(Rect screenWidth) {
        // SizedWidget.doLayout passes the padded content rectangle here, which becomes the area
        // the segments are spread over.
        this.layoutCells(screenWidth);
    }

    /**
     * @see BaseWidget
     * @param location
     */
    public final void onBoundsChanged(Point location) {
        // With pressed false, hitting the segment that is already selected yields 0 rather than
        // the same index.
        this.pendingIndex = this.indexAt(location, false);
        this.rebuildCells();
    }

    /**
     * @see BaseWidget
     * @param input
     * @param screenLocation
     */
    public final void onPointerEvent(Event input, Point screenLocation) {
        int pointerIndex = this.indexAt(screenLocation, true);

        if (pointerIndex != this.pendingIndex) {
            this.pendingIndex = pointerIndex;
            this.rebuildCells();
        }
    }

    /**
     * @see BaseWidget
     * @param input
     * @param screenLocation
     * @param p
     */
    public final void onPointerDrag(Event input, Point screenLocation, boolean p) {
        // Commits the pending index as the selection and clears it, so getActiveIndex falls back
        // to selectedIndex.
        if (this.pendingIndex != -99) {
            this.selectedIndex = this.pendingIndex;
            this.pendingIndex = -99;
        }
        this.rebuildCells();
    }

    private int indexAt(Point handle, boolean pressed) {
        int actualIndex = this.selectedIndex;
        // The pointer x is measured from the aligned content origin, not from the widget edge.
        int remainingPixels = handle.x - this.contentArea.x;
        // A point beyond every segment selects the last one.
        int targetIndex = this.cells.length - 1;

        for (int i = 0; i < this.cells.length; i++) {
            // Each segment claims its trailing gap. Example: origin 0, 20-pixel cells and 16-pixel
            // gaps put x = 30 in segment 0 (30 - 36 = -6) and x = 50 in segment 1.
            remainingPixels -= this.cells[i].width;
            remainingPixels -= this.gaps[i];

            if (remainingPixels <= 0) {
                targetIndex = i;
                break;
            }
        }

        if (targetIndex >= 0 && targetIndex < this.cells.length) {
            byte requestedValue = (byte) targetIndex;

            if (targetIndex == 0) {
                // The first segment maps to -1, which rebuildCells draws as the first cell with
                // modifier 1.
                requestedValue = -1;
            }

            if (this.selectedIndex == requestedValue && !pressed) {
                actualIndex = 0;
            } else {
                actualIndex = requestedValue;
            }
        }

        return actualIndex;
    }

    /**
     * @see BaseWidget
     * @param input
     */
    public final void dispatchCommand(Event input) {
        switch (input.keyCode) {
            case -4:
                // A step past the end is absorbed by the clamp in setSelectedIndex.
                if (this.selectedIndex < this.cells.length) {
                    this.setSelectedIndex(this.selectedIndex + 1);
                    return;
                }
                // Stepping keys are consumed even when the bound stops them; only other key codes
                // reach super.
                break;

            case -3:
                if (this.selectedIndex > -1) {
                    this.setSelectedIndex(this.selectedIndex - 1);
                    return;
                }
                break;

            default:
                super.dispatchCommand(input);
                break;
        }
    }

    /**
     * @see BaseWidget
     */
    public final boolean clipsChildren() {
        return true;
    }

    /**
     * @see BaseWidget
     * @param g
     * @param clip
     */
    public final void paintContent2(Graphics g, Rect clip) {
        int originX = this.contentArea.x;
        int originY = this.contentArea.y;

        // This walks the same widths and gaps as indexAt, so hit testing matches what is drawn.
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i].paint(g, originX, originY);
            originX += this.cells[i].width;
            originX += this.gaps[i];
        }
    }

    /**
     * @see FormItem
     */
    public final void onShow() {
        this.rebuildCells();
    }

    private void notifySelectionChanged() {
        // The value is reported only after setSelectedIndex has seeded lastNotifiedIndex, and only
        // once for each change.
        if (this.selectedIndex != this.lastNotifiedIndex && this.lastNotifiedIndex != -99) {
            dispatchCommand(this.getAction(), getCommand(), this);

            this.lastNotifiedIndex = this.selectedIndex;
        }
    }

    /**
     * @see BaseWidget
     * @param outerWidth
     * @param outerHeight
     */
    public final void onStateBitsChanged(int stateBits, int change) {
        super.onStateBitsChanged(stateBits, change);

        // The arguments are tested as bit flags here. Cells are rebuilt when bit 0 of change
        // is set, and a notification is sent only when bit 0x100 of stateBits is clear.
        if ((change & 1) != 0) {
            this.rebuildCells();

            if ((stateBits & 0x100) == 0) {
                this.notifySelectionChanged();
            }
        }
    }

    /**
     * @see FormItem
     */
    public final void onHide() {
        // Hiding the item reports a selection change that has not been sent yet.
        this.notifySelectionChanged();
    }

    public final void applyStyleState() {
        super.applyStyleState();
        // Each setter copies the grid into its strip and invalidates; the cells themselves are
        // rebuilt later by onShow or a state change.
        setLeftPart(styleState.getUrlTable(-2147483626, 2));
        setCenterPart(styleState.getUrlTable(-2147483624, 2));
        setRightPart(styleState.getUrlTable(-2147483625, 2));
    }
}
