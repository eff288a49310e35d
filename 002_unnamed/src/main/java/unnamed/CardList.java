/*
 * Scrolling text column that CardFlowScreen centres on its selection. Entries are laid out from a
 * padding of four normal lines, each taking its own font height, with the selected entry in the
 * larger focus font. Each entry is followed by a gap of one normal line. indexAt, yOf and
 * paintContent2 all follow this same layout, and the snapping and card drawing in CardFlowScreen
 * rely on them agreeing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CardList extends Widget {

    public Font normalFont;
    public Font focusFont;
    private int color;
    private int focusColor;
    private ObjectVector items;
    public int selectedIndex;
    /**
     * Set only by drag events and read by the cardflow click command.
     */
    public int hoveredIndex;

    public CardList() {
        super();
        selectedIndex = -1;
        items = new ObjectVector();
        normalFont = FontCache.getInstance().getFont(0, 0);
        focusFont = FontCache.getInstance().getFont(16, 0);
    }

    public final void setFont(Font font) {
        if (normalFont != font) {
            normalFont = font;
            repaint();
        }
    }

    public final void setColor(int color) {
        if (color != this.color) {
            this.color = color;
            repaint();
        }
    }

    public final void setFocusColor(int focusColor) {
        if (focusColor != this.focusColor) {
            this.focusColor = focusColor;
            repaint();
        }
    }

    public final void setSelectedIndex(int index, boolean scroll) {
        // The scroll target is the top padding plus two lines per entry before the focused one,
        // centered on the focused entry.
        if (index != selectedIndex) {
            selectedIndex = index;
            Point scrollPos = new Point();
            BaseWidget frame = getOwnerFrame();
            int itemHeight = normalFont.getHeight();
            int focusItemHeight = focusFont.getHeight();
            int topPadding = topPadding();
            int halfHeight = frame.height / 2;
            scrollPos.y += topPadding;
            scrollPos.y += index * itemHeight;
            scrollPos.y += index * itemHeight;
            scrollPos.y += focusItemHeight / 2;
            scrollPos.y -= halfHeight;
            scrollTo(scrollPos, scroll);
            repaint();
        }
    }

    public final void selectAt(int y) {
        int index = indexAt(y, -normalFont.getHeight() / 2);
        // A y outside every entry keeps the old selection but still repaints.
        if (index != -1) {
            selectedIndex = index;
        }
        repaint();
    }

    public final int indexAt(int y, int inset) {
        Rect bounds = getContentBoundsCached();
        int normalHeight = normalFont.getHeight();
        int focusHeight = focusFont.getHeight();
        int itemCount = items.count;
        int topPadding = topPadding();

        // Entries are separated by a gap of one normal line
        int itemTop = bounds.y + topPadding - 1;
        for (int i = 0; i < itemCount; ++i) {
            itemTop += 1;
            int itemBottom = itemTop + (i == selectedIndex ? focusHeight : normalHeight) - 1;
            if (y >= itemTop + inset && y <= itemBottom - inset) {
                return i;
            }
            itemTop = itemBottom + 1 + normalHeight - 1;
        }

        return -1;
    }

    public final int yOf(int index) {
        Rect bounds = getContentBoundsCached();
        int topPadding = topPadding();
        int normalHeight = normalFont.getHeight();
        int focusHeight = focusFont.getHeight();

        // Returns the entry's centre line. With the example above, entries 0, 1 and 2 give 45, 68
        // and 91, which are the midpoints of their ranges rounded up.
        int result = bounds.y + 0 + topPadding;
        if (selectedIndex < index) {
            result += focusHeight;
            result += Math.max(index - 1, 0) * normalHeight;
        } else {
            result += index * normalHeight;
        }

        result += index * normalHeight;
        if (index != selectedIndex) {
            result += normalHeight / 2;
        } else {
            result += focusHeight / 2;
        }

        return result;
    }

    public final void scrollItems(int dir, boolean animate) {
        Dimension delta = new Dimension();
        int itemHeight = normalFont.getHeight();
        delta.width = 0;
        // One step is two normal lines, the pitch of an unselected entry plus its gap.
        delta.height = dir * 2 * itemHeight;
        scrollBy(delta, animate);
    }

    public final int topPadding() {
        return Math.max(4 * normalFont.getHeight(), 0);
    }

    /**
     * Height is the focus line, plus a line and a gap for each other entry, plus the top and
     * bottom padding. Three entries at 10 and 16 pixels give 10*2+16+10*2+80=136. A positive
     * constraint caps either dimension.
     */
    public final Dimension constrainSize(Dimension constraint) {
        int itemCount = items.count;
        int dy1 = Math.max(itemCount - 1, 0);
        int normalHeight = normalFont.getHeight();
        int maxWidth = 0;
        Dimension result = new Dimension();
        for (int i = 0; i < itemCount; ++i) {
            String text = (String)items.get(i);
            int width = normalFont.stringWidth(text);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        result.width = maxWidth;
        result.height += normalHeight * Math.max(itemCount - 1, 0);
        result.height += focusFont.getHeight();
        result.height += normalHeight * dy1;
        result.height += 2 * topPadding();

        if (constraint.width > 0) {
            result.width = Math.min(result.width, constraint.width);
        }
        if (constraint.height > 0) {
            result.height = Math.min(result.height, constraint.height);
        }

        return result;
    }

    public final void paintContent2(Graphics g, Rect itemBounds) {
        int y;
        String text;
        int color;
        Font font;
        int height;
        int itemCount = items.count;
        Rect bounds = getContentBoundsCached();
        int topPadding = topPadding();
        int normalHeight = normalFont.getHeight();
        int focusHeight = focusFont.getHeight();
        int width = bounds.width;
        int x = bounds.x;
        y = bounds.y + topPadding;
        for (int i = 0; i < itemCount; ++i) {
            text = (String)items.get(i);
            if (i == selectedIndex) {
                color = focusColor;
                font = focusFont;
                height = focusHeight;
            } else {
                color = this.color;
                font = normalFont;
                height = normalHeight;
            }

            g.setColor(color);
            TextRenderer.drawAligned(text, x, y, width, g, font, 1, 0);
            // Advances by the entry's own height plus a normal-line gap, matching the ranges used
            // in indexAt.
            y += height; // y + height
            y += normalHeight; // y + height + normalHeight
        }
    }

    public final void onDragEvent(Event event, Point point, boolean root) {
        // Uses the same half-line tolerance as selectAt. A hit records the entry and fires this
        // list's action.
        int index = indexAt(point.y, -normalFont.getHeight() / 2);
        if (index != -1) {
            hoveredIndex = index;
            activate();
        }
    }

}
