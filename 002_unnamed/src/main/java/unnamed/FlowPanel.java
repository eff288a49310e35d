package unnamed;

/**
 * Container that places its children one under another at its full inner width, in the order
 * added. Children hidden by a filter (hidden set) take no room.
 */
public class FlowPanel extends FilterableListScreen {

    public FlowPanel() {
    }

    /**
     * The children stand one under another, so the focus moves down (1) and up (2) only.
     */
    public boolean isItemVisible(int direction) {
        // Any other direction gives false.
        return direction == 1 || direction == 2;
    }

    /**
     * The next child below (1) or above (2) the given one that takes the focus, or a shown group
     * to look into; with no child given, the first (1) or the last (2). Null when none is left.
     */
    public SizedWidget resolveChild(SizedWidget child, int direction) {
        ObjectVector children = getChildren();
        int step = direction == 2 ? -1 : 1;
        // The search starts one step past the given child: from index 3 going up (2) it starts at
        // 2 with step -1.
        return nextFocusable(child != null ? children.identityIndexOf(child) + step : step > 0 ? 0 : children.count - 1, step);
    }

    public int computePreferredWidth() {
        ObjectVector children = getChildren();
        int width = 0;
        for (int i = 0; i < children.count; i++) {
            SizedWidget child = (SizedWidget) children.get(i);
            if (!child.hidden) {
                // Only the widest shown child counts; the insets are not added here.
                width = Math.max(width, child.getMinimumWidth());
            }
        }
        return width;
    }

    public int computePreferredHeight(int width) {
        ObjectVector children = getChildren();
        int height = 0;
        for (int i = 0; i < children.count; i++) {
            SizedWidget child = (SizedWidget) children.get(i);
            if (!child.hidden) {
                // Heights are measured at the given width and summed without the insets, unlike
                // doLayout.
                height += child.computeHeightForWidth(width);
            }
        }
        return height;
    }

    /**
     * Children are laid out again when forced or when the width changed; otherwise only those that
     * asked for it.
     */
    public void doLayout(int width, int height, boolean force, Rect clip) {
        Padding insets = getInsets();
        // Clamped to zero when the insets are wider than the panel.
        int innerWidth = Math.max(width - insets.getWidth(), 0);
        int y = insets.top;
        ObjectVector children = getChildren();
        for (int i = 0; i < children.count; i++) {
            SizedWidget child = (SizedWidget) children.get(i);
            if (child.hidden) {
                continue;
            }
            // A child laid out at another width must be laid out again even when it is not dirty.
            if (force || child.width != innerWidth) {
                child.layoutInto(innerWidth, 0, clip);
            } else {
                child.layoutIfDirty(innerWidth, 0, clip);
            }
            child.setLocation(insets.left, y);
            y += child.height;
        }
        int total = y + insets.bottom;
        if (minSize != null) {
            // minSize raises only the height; the width stays as given.
            total = Math.max(total, minSize.height);
        }
        setSize(width, total);
    }
}
