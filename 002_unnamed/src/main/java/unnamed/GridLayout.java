package unnamed;

/**
 * Container that places its children in a grid, row by row in the order added: child
 * row * columnCount + column is the cell at (row, column). Columns share the inner width equally
 * unless widths are given; a row is as high as its tallest cell unless a row height is given.
 * Rows are added when there are more children than rowCount * columnCount cells.
 */
public class GridLayout extends FilterableListScreen {
    /**
     * 0 until set; the layout then uses one column.
     */
    public int columnCount;
    /**
     * Least number of rows; rows() adds more when the children need them, and extra rows take
     * rowHeight, or 0 when rows size by their cells.
     */
    public int rowCount;
    private int[] columnWidths;
    private int rowHeight;
    private int spacing;

    public GridLayout() {
    }

    public final void setColumnCount(int count) {
        if (columnCount != count) {
            columnCount = count;
            invalidate();
        }
    }

    public final void setRowCount(int count) {
        if (rowCount != count) {
            rowCount = count;
            invalidate();
        }
    }

    /**
     * Fixed widths in pixels, one per column; this also sets the column count.
     */
    public final void setColumnWidths(int[] widths) {
        columnWidths = widths;
        columnCount = widths.length;
        invalidate();
    }

    /**
     * A fixed row height; 0 sizes each row by its cells.
     */
    public final void setRowHeight(int height) {
        rowHeight = height;
        invalidate();
    }

    /**
     * Gap between neighbouring cells, both ways.
     */
    public final void setSpacing(int gap) {
        spacing = gap;
        invalidate();
    }

    /**
     * The focus moves over the cells both ways: down (1) and up (2) by rows, right (4) and left
     * (3) by cells in order.
     */
    public boolean isItemVisible(int direction) {
        return direction >= 1 && direction <= 4;
    }

    /**
     * The next cell from the given one in the direction that takes the focus, or a shown group to
     * look into; with no cell given, the first (1, 4) or the last (2, 3). Null when none is left.
     */
    public SizedWidget resolveChild(SizedWidget child, int direction) {
        ObjectVector children = getChildren();
        // Up (2) and left (3) walk backwards, so with no cell given the search starts at the last
        // child.
        int step = direction == 2 || direction == 3 ? -1 : 1;
        int i = step > 0 ? 0 : children.count - 1;
        if (child != null) {
            // Up and down jump a whole row: with 3 columns, down from child 4 gives child 7. Left
            // and right step one child, so they wrap from the end of a row into the next.
            step *= direction <= 2 ? columns() : 1;
            i = children.identityIndexOf(child) + step;
        }
        return nextFocusable(i, step);
    }

    /**
     * Row-major index: with 3 columns, cell (2, 1) is child 7.
     */
    public final SizedWidget getCell(int row, int column) {
        return getChild2(row * columns() + column);
    }

    private int columns() {
        // A column count of 0 or less counts as one column, which also keeps rows() from dividing
        // by zero.
        return Math.max(columnCount, 1);
    }

    private int rows() {
        int cells = getChildCount();
        // Rounds up: 7 children in 3 columns need 3 rows.
        return Math.max(rowCount, (cells + columns() - 1) / columns());
    }

    /**
     * Cell widths for the given inner width; the last of equal columns takes the remainder.
     */
    private int[] cellWidths(int innerWidth) {
        int columns = columns();
        int[] widths = new int[columns];
        // Width left for the cells after the gaps, never negative: inner width 100, 3 columns and
        // spacing 5 leave 90.
        int free = Math.max(innerWidth - spacing * (columns - 1), 0);
        for (int c = 0; c < columns; c++) {
            if (columnWidths != null && c < columnWidths.length) {
                widths[c] = columnWidths[c];
            } else {
                widths[c] = free / columns;
            }
        }
        if (columnWidths == null) {
            // Equal columns give the division remainder to the last column: 100 over 3 gives 33,
            // 33 and 34.
            widths[columns - 1] = free - free / columns * (columns - 1);
        }
        return widths;
    }

    /**
     * Height of one row: the fixed row height, or the tallest cell measured at its column width. A
     * row with no children is 0 high.
     */
    private int rowHeightFor(int row, int[] widths) {
        if (rowHeight > 0) {
            return rowHeight;
        }
        int height = 0;
        int count = getChildCount();
        for (int c = 0; c < widths.length; c++) {
            int index = row * widths.length + c;
            // The last row may be short; cells past the last child don't count.
            if (index < count) {
                height = Math.max(height, getChild2(index).computeHeightForWidth(widths[c]));
            }
        }
        return height;
    }

    /**
     * Sum of the column widths and the gaps. A column without a fixed width is as wide as the
     * largest minimum width among its children, which are every columns-th child.
     */
    public int computePreferredWidth() {
        int columns = columns();
        int count = getChildCount();
        int width = spacing * (columns - 1);
        for (int c = 0; c < columns; c++) {
            int column = 0;
            if (columnWidths != null && c < columnWidths.length) {
                column = columnWidths[c];
            } else {
                for (int index = c; index < count; index += columns) {
                    column = Math.max(column, getChild2(index).getMinimumWidth());
                }
            }
            width += column;
        }
        return width;
    }

    public int computePreferredHeight(int width) {
        int[] widths = cellWidths(width);
        int rows = rows();
        // Gaps only between rows; no rows give no gap.
        int height = spacing * Math.max(rows - 1, 0);
        for (int r = 0; r < rows; r++) {
            height += rowHeightFor(r, widths);
        }
        return height;
    }

    /**
     * Sizes every child to its cell and places it at the cell's corner inside the insets. The
     * height follows from the rows; the width is the one given.
     */
    public void doLayout(int width, int height, boolean force, Rect clip) {
        Padding insets = getInsets();
        int[] widths = cellWidths(Math.max(width - insets.getWidth(), 0));
        int rows = rows();
        int count = getChildCount();
        int y = insets.top;
        for (int r = 0; r < rows; r++) {
            int cellHeight = rowHeightFor(r, widths);
            int x = insets.left;
            for (int c = 0; c < widths.length; c++) {
                int index = r * widths.length + c;
                if (index < count) {
                    SizedWidget cell = getChild2(index);
                    cell.layoutInto(widths[c], cellHeight, clip);
                    cell.setLocation(x, y);
                }
                // The position advances past empty cells too, so every column keeps its x.
                x += widths[c] + spacing;
            }
            y += cellHeight + spacing;
        }
        if (rows > 0) {
            // The loop also added a gap after the last row.
            y -= spacing;
        }
        int total = y + insets.bottom;
        // Never shorter than minSize, even with no children.
        if (minSize != null) {
            total = Math.max(total, minSize.height);
        }
        setSize(width, total);
    }
}
