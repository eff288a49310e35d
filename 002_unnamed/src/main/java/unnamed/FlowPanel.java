package unnamed;

/**
 * Container that places its children one under another at its full inner width, in the order
 * added. Children hidden by a filter (visible set) take no room.
 */
public class FlowPanel extends FilterableListScreen {

    public FlowPanel() {
    }

    public int computePreferredWidth() {
        ObjectVector children = getChildren();
        int width = 0;
        for (int i = 0; i < children.count; i++) {
            SizedWidget child = (SizedWidget) children.get(i);
            if (!child.visible) {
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
            if (!child.visible) {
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
        int innerWidth = Math.max(width - insets.getWidth(), 0);
        int y = insets.top;
        ObjectVector children = getChildren();
        for (int i = 0; i < children.count; i++) {
            SizedWidget child = (SizedWidget) children.get(i);
            if (child.visible) {
                continue;
            }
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
            total = Math.max(total, minSize.height);
        }
        setSize(width, total);
    }
}
