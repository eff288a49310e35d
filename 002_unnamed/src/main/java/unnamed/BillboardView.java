/*
 * A form item with a marquee label above a horizontally scrolling strip of entries, where each
 * entry shows an image, a reflection beneath it, and up to two text lines. The scroll panel
 * override snaps scroll positions so that the entry under the viewport centre ends up centred. The
 * strip's onItemSelected and onItemChosen callbacks take the scroll pane and work from its
 * viewport centre. A tap records clickedIndex and activates the strip, whose click action targets
 * this view. matchesValue then puts that entry's target into the view's data and activates the
 * view. Centering needs layout first, because item positions depend on the strip bounds and the
 * viewport width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BillboardView extends FormItem {
    private MarqueeText label;
    private ItemStrip itemStrip;
    private ScrollPane scroller;
    /**
     * Both resolvers are built in onStyleChanged from style indices 1 and 2. applyStyleState reads
     * both, so onStyleChanged must run before it.
     */
    private StyleResolver normalStyle;
    private StyleResolver selectedStyle;

    public BillboardView() {
        this.label = new MarqueeText();
        addChild(this.label);

        this.itemStrip = new ItemStrip();
        // The strip targets this view, so its click action string comes back to matchesKey and
        // matchesValue here.
        this.itemStrip.action = "mobile.ui.billboard.click";
        this.itemStrip.target = this;

        this.scroller = new ScrollPane();
        this.scroller.setView(new ScrollPanel() {
            // With flag set, the normal clamp runs first. The result is then moved so that the
            // entry whose hit slot covers the viewport centre sits exactly centred, and it is
            // clamped again. Example: width 200 gives half 100. A clamped x of 130 probes 230. If
            // that is an entry centred at 260, x becomes 160. When the probe hits no slot (-1),
            // the first clamped point is kept. Without the flag, only the plain clamp applies.
            public final Point clampPosition(Point point, boolean flag) {
                if (flag) {
                    point = super.clampPosition(point, flag);
                    // The cast relies on the strip being installed as this panel's content just
                    // below.
                    ItemStrip strip = (ItemStrip) this.content;
                    int half = width / 2;
                    int index = strip.getItemIndexAt(point.x + half);
                    if (index != -1) {
                        int centerX = strip.getItemCenterX(index);
                        point = super.clampPosition(new Point(centerX - half, point.y), flag);
                    }
                } else {
                    point = super.clampPosition(point, flag);
                }
                return point;
            }
        });
        this.scroller.setContent(this.itemStrip);
        this.scroller.setNavigator(this.itemStrip);
        addChild(this.scroller);

        // This is the view's own action, dispatched on the select option and fired by activate
        // after a click.
        setAction("com.altarel.mobile.ui.browser.goto");
    }

    private void setLabelFont(Font font) {
        this.label.setFont(font);
        // A font change alters the label height, which feeds computePreferredHeight and
        // setBounds2, so layout must be redone. A colour change only needs the label's own update.
        invalidate();
    }

    private void setLabelColor(int color) {
        this.label.setColor(color);
    }

    private int getSelectedIndex() {
        return this.itemStrip.selectedIndex;
    }

    private void setSelectedIndex(int index, boolean marqueeHint) {
        this.itemStrip.setSelectedIndex(index, marqueeHint);
    }

    @Override
    public void onStateBitsChanged(int stateBits, int change) {
        // Only bit 2 of change is acted on. Scrolling and item clicks are turned off while bit
        // 0x200 of stateBits is set.
        if ((change & 2) != 0) {
            boolean enabled = (stateBits & 0x200) == 0;
            this.scroller.setScrollable(enabled);
            this.itemStrip.setEnabled(enabled);
        }
    }

    public boolean matchesKey(String optionId, Actionable item) {
        // The two ids owned by this view take the view's enabled state and claim the key. Every
        // other id is left to the superclass.
        if ("mobile.browser.select" == optionId || "mobile.ui.billboard.click" == optionId) {
            item.setEnabled(isEnabled());
        } else {
            return super.matchesKey(optionId, item);
        }
        return true;
    }

    public boolean matchesValue(String optionId, Actionable item) {
        if ("mobile.browser.select" == optionId) {
            // Select dispatches the view's action and command with the view as source.
            dispatchCommand(getAction(), getCommand(), this);
            return true;
        } else if ("mobile.ui.billboard.click" == optionId) {
            // Click resolves the strip's last clickedIndex to its entry and stores that entry's
            // target as the view's data before activating. This branch then falls through to
            // return false, as unknown ids do.
            int idx = this.itemStrip.clickedIndex;
            BillboardItem billboardItem = this.itemStrip.getItem(idx);
            setData(billboardItem.target);
            activate();
        }
        return false;
    }

    @Override
    public void markPending() {
        // Starts loading every entry's image. clearPending cancels them in the same way.
        this.itemStrip.markPending();
    }

    @Override
    public void clearPending() {
        this.itemStrip.clearPending();
    }

    @Override
    public int computePreferredHeight(int widthHint) {
        // The height is the label's preferred height, plus a 4 pixel gap, plus the strip's tallest
        // entry, and widthHint is not used. A zero constraint sets no limit, because constrainSize
        // applies only positive limits. Example: label 16 and strip 120 give 140.
        int height = 0;
        Dimension zeroDims = Dimension.ZERO;
        Dimension labelPreferred = this.label.constrainSize(zeroDims);
        height += labelPreferred.height;
        height += 4;
        Dimension zeroDims2 = Dimension.ZERO;
        Dimension itemStripPreferred = this.itemStrip.constrainSize(zeroDims2);
        height += itemStripPreferred.height;
        return height;
    }

    @Override
    public void setBounds2(Rect bounds) {
        int y = 0;
        Dimension zeroDims = Dimension.ZERO;
        Dimension labelPreferred = this.label.constrainSize(zeroDims);
        // The label sits at the top left at its preferred size. The scroller starts 4 pixels below
        // it and takes the rest of the bounds. Example: bounds y 10 and height 200 with a 16 pixel
        // label put the scroller at y 30 with height 180.
        this.label.setBounds(bounds.x, bounds.y, labelPreferred.width, labelPreferred.height);
        y += bounds.y;
        y += labelPreferred.height;
        y += 4;
        this.scroller.setBounds(bounds.x, y, bounds.width, bounds.height - (y - bounds.y));

        Dimension zeroDims2 = Dimension.ZERO;
        Dimension itemStripPreferred = this.itemStrip.constrainSize(zeroDims2);
        // The padding is half the viewport minus half of the first or last entry, so both end
        // entries can be scrolled to the centre. Example: a viewport of 240 and a first entry of
        // 80 give a left padding of 80.
        itemStripPreferred.width += this.itemStrip.getLeftPadding();
        itemStripPreferred.width += this.itemStrip.getRightPadding();
        this.itemStrip.setSize(itemStripPreferred);

        if (getSelectedIndex() == -1) {
            // On the first layout with no selection, the middle-left entry is picked: 5 entries
            // give 1, and 1 or 0 entries give 0. Because the index differs from -1,
            // setSelectedIndex scrolls to it without animation once the strip has a size.
            int selectedIdx = Math.max(this.itemStrip.getItemCount() / 2 - 1, 0);
            setSelectedIndex(selectedIdx, false);
        } else {
            // A later layout, such as a resize, re-centres the current selection without animation
            // if the viewport centre no longer matches the selected entry's centre.
            ScrollPanel scrollPanel = this.scroller.view;
            int halfWidth = scrollPanel.width / 2;
            int targetX = scrollPanel.absX + halfWidth;
            int itemIdx = this.itemStrip.selectedIndex;
            int centerX = this.itemStrip.getItemCenterX(itemIdx);
            if (centerX != targetX) {
                Point position = new Point(centerX - halfWidth, 0);
                this.itemStrip.scrollTo(position, false);
            }
        }
    }

    public void onStyleChanged(int styleIndex) {
        this.normalStyle = createStyleState(styleState, styleIndex, 1);
        this.selectedStyle = createStyleState(styleState, styleIndex, 2);
    }

    public void applyStyleState() {
        // The label takes its font and colour from the normal style, while the strip's font and
        // text colour come from the selected style.
        super.applyStyleState();
        setLabelFont(this.normalStyle.getFont());
        setLabelColor(this.normalStyle.getIntFrom(-2147483643, true));
        this.itemStrip.setFont(this.selectedStyle.getFont());
        this.itemStrip.setColor(this.selectedStyle.getIntKeyed(-2147483643, 0, true));
    }

    /**
     * Lays entries left to right with itemGap between them and padding at both ends. itemWidths
     * and thumbnails are parallel to items by index. BillboardView reads selectedIndex and
     * clickedIndex directly, and selectedIndex changes on layout, navigation and snapping.
     */
    static final class ItemStrip extends Widget implements TrackListener {
        private ObjectVector items;
        private Font font;
        private int itemGap;
        private int color;
        private int imageHeight;
        public int selectedIndex;
        public int clickedIndex;
        private int[] itemWidths;
        private Bitmap[] thumbnails;

        {
            this.items = new ObjectVector();
            this.itemWidths = new int[8];
            this.thumbnails = new Bitmap[8];
        }

        public ItemStrip() {
            this.itemGap = 8;
            // -1 means nothing is selected yet. setBounds2 checks for this to choose the initial
            // entry.
            this.selectedIndex = -1;
            FontCache fontCache = FontCache.getInstance();
            this.font = fontCache.getFont(0, 0);
        }

        public final int getItemCount() {
            return this.items.count;
        }

        public final BillboardItem getItem(int index) {
            return (BillboardItem) this.items.get(index);
        }

        public final void setSelectedIndex(int newIndex, boolean animate) {
            if (this.selectedIndex != newIndex) {
                this.selectedIndex = newIndex;
                // Before the strip has a size, only the index is stored, and setBounds2 centres it
                // later. Example: a viewport of 240 and an entry centred at 218 scroll to x 98.
                if (this.width > 0 && this.height > 0) {
                    ScrollPanel scrollPanel = getOwnerFrame();
                    int center = scrollPanel.width / 2;

                    Point position = new Point();
                    position.x = getItemCenterX(newIndex);
                    position.x = position.x - center;

                    scrollTo(position, animate);
                }
            }
        }

        // selects the item under the given x coordinate, if any
        private void selectAt(int x) {
            int idx = getItemIndexAt(x);
            // A miss keeps the previous selection. No repaint happens here, so callers repaint.
            if (idx != -1) {
                this.selectedIndex = idx;
            }
        }

        public final int getLeftPadding() {
            // Half the viewport width minus half the first entry's width, or the whole half width
            // when there are no entries. getRightPadding does the same with the last entry.
            ScrollPanel panel = getOwnerFrame();
            int count = this.items.count;
            int value = panel.width / 2;
            if (count > 0) {
                value -= this.itemWidths[0] / 2;
            }
            return value;
        }

        public final int getRightPadding() {
            ScrollPanel panel = getOwnerFrame();
            int count = this.items.count;
            int value = panel.width / 2;
            if (count > 0) {
                value -= this.itemWidths[count - 1] / 2;
            }
            return value;
        }

        public final int getItemCenterX(int index) {
            // Starts at bounds.x plus the left padding, adds each earlier width and gap, then adds
            // half this entry's width. Example: x 0, padding 80, widths 80 and 100 with gap 8 give
            // index 1 a centre of 80+80+8+50=218. The index is not range-checked.
            Rect bounds = getBounds();
            int x = bounds.x + getLeftPadding();
            for (int i = 0; i < index; i++) {
                x += this.itemWidths[i];
                x += this.itemGap;
            }
            x += this.itemWidths[index] / 2;
            return x;
        }

        public final void setFont(Font font) {
            if (this.font != font) {
                this.font = font;
                repaint();
            }
        }

        public final void setColor(int color) {
            if (color != this.color) {
                this.color = color;
                repaint();
            }
        }

        public final void onShow3() {}

        public final void onItemSelected(ScrollPane scrollBox, boolean atEnd) {
            // Unless at the end of the track, this scrolls by the animated distance between the
            // viewport centre and the centre of the entry under it. Example: viewport centre 300
            // with an entry centred at 318 gives scrollBy 18. When no entry is hit, the delta is 0
            // and nothing scrolls.
            if (!atEnd) {
                ScrollPanel viewBounds = scrollBox.view;
                int targetX = viewBounds.absX + viewBounds.width / 2;
                int hitIndex = getItemIndexAt(targetX);
                int delta = hitIndex == -1 ? 0 : getItemCenterX(hitIndex) - targetX;
                if (delta != 0) {
                    Dimension deltaDim = new Dimension(delta, 0);
                    scrollBy(deltaDim, true);
                }
            }
        }

        public final void onClose() {}

        public final void onItemChosen(ScrollPane scrollBox) {
            // Records the entry under the viewport centre as selected and repaints to show it.
            ScrollPanel viewBounds = scrollBox.view;
            int targetX = viewBounds.absX + viewBounds.width / 2;
            selectAt(targetX);
            repaint();
        }

        public final void markPending() {
            // The loop walks from the end and dereferences every entry's image.
            for (int i = this.items.count - 1; i >= 0; i--) {
                BillboardItem item = (BillboardItem) this.items.get(i);
                item.image.startLoad();
            }
        }

        public final void clearPending() {
            for (int i = this.items.count - 1; i >= 0; i--) {
                BillboardItem item = (BillboardItem) this.items.get(i);
                item.image.cancelLoad();
            }
        }

        // item index from screen x coordinate
        public final int getItemIndexAt(int x) {
            Rect bounds = getBounds();
            int index = -1;
            int count = this.items.count;
            int x1 = bounds.x;

            x1 += getLeftPadding();
            // Each hit slot is the entry width plus the whole gap, split as the lower half before
            // and the rest after, so gap 7 gives 3 and 4. Slots are half-open. Example: x 0,
            // padding 80, width 80, gap 8 make slot 0 cover [80,168). Points before the first slot
            // or past the last give -1.
            int leadingGap = this.itemGap / 2;
            int trailingGap = this.itemGap - leadingGap;
            for (int i = 0; i < count; i++) {
                int x0 = x1;
                x1 += leadingGap;
                x1 += this.itemWidths[i];
                x1 += trailingGap;
                if (x >= x0 && x < x1) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        /**
         * Every item takes its itemWidths entry as width. Height is the tallest item: image + 4
         * + one font line for the title and one for the subtitle. Limits apply only when they are
         * positive.
         */
        public final Dimension constrainSize(Dimension constraint) {
            Dimension size = new Dimension();
            int width = 0;
            int height = this.font.getHeight();

            int maxHeight = 0;
            int i = this.items.count - 1;
            while (i >= 0) {
                BillboardItem item = (BillboardItem) this.items.get(i);
                Bitmap image = item.image;
                String title = item.title;
                String subtitle = item.subtitle;

                int itemHeight = 0;
                int itemWidth = 0;
                // Both branches add the width plus one gap, so the total width is every width plus
                // one gap per entry: three entries of 80 with gap 8 give 264. Only an entry with
                // an image adds imageHeight plus the 4 pixel space.
                if (image != null) {
                    itemWidth += this.itemWidths[i];
                    itemWidth += this.itemGap;
                    itemHeight += this.imageHeight;
                    itemHeight += 4;
                } else {
                    itemWidth += this.itemWidths[i];
                    itemWidth += this.itemGap;
                }
                if (title != null) {
                    itemHeight += height;
                }
                if (subtitle != null) {
                    itemHeight += height;
                }
                maxHeight = Math.max(maxHeight, itemHeight);
                width += itemWidth;
                i--;
            }
            size.width = width;
            size.height = maxHeight;

            if (constraint.width > 0) {
                size.width = Math.min(size.width, constraint.width);
            }
            if (constraint.height > 0) {
                size.height = Math.min(size.height, constraint.height);
            }
            return size;
        }

        public final void handleChange(Bitmap image) {
            // Scanning from the end finds the highest index whose image is this bitmap. A
            // gradient-shadow copy of the bitmap is stored there as its thumbnail, and
            // paintContent draws it below the image.
            super.handleChange(image);
            int index = -1;
            int i = this.items.count - 1;
            while (i >= 0) {
                BillboardItem item = (BillboardItem) this.items.get(i);
                if (item.image == image) {
                    index = i;
                    break;
                }
                i--;
            }
            Bitmap reflection = ImageUtils.applyGradientShadow(image, 20);
            this.thumbnails[index] = reflection;
        }

        public final void paintContent(Graphics g, Rect clip) {
            Rect bounds = getContentBounds();
            int count = this.items.count;
            int height = this.font.getHeight();
            int x = bounds.x;

            int y;
            // x advances by width plus gap, as in getItemCenterX, so drawn columns match the
            // centres used for scrolling.
            x += getLeftPadding();
            int i = 0;
            while (i < count) {
                BillboardItem item = (BillboardItem) this.items.get(i);
                Bitmap image = item.image;
                String title = item.title;
                String subtitle = item.subtitle;
                int width = this.itemWidths[i];
                y = bounds.y;

                if (image != null) {
                    int clipHeight = image.height;
                    // Images are bottom-aligned in an imageHeight band, so images of different
                    // heights share a baseline. Example: a band of 100 and an image of 60 start
                    // the image 40 below the top.
                    int imageY = y + this.imageHeight - clipHeight;
                    image.paint(g, x, imageY);
                    int borderColor = 14561417;
                    g.setColor(borderColor);
                    g.drawRect(x, imageY, width, clipHeight);
                    y += this.imageHeight;

                    // The thumbnail starts 4 pixels below the band, the same space constrainSize
                    // adds per image.
                    Bitmap thumb = thumbnails[i];
                    if (thumb != null) {
                        thumb.paint(g, x, y + 4);
                    }
                    y += 4;
                }

                int textColor = color;
                g.setColor(textColor);
                if (title != null) {
                    TextRenderer.drawAligned(title, x, y, width, g, this.font, 4, 0);
                    y += height;
                }
                if (subtitle != null) {
                    TextRenderer.drawAligned(subtitle, x, y, width, g, this.font, 4, 0);
                }
                x += width;
                x += this.itemGap;
                i++;
            }
        }

        public final void onDragEvent(Event pointer, Point point, boolean isRelease) {
            // Any drag event over an entry records clickedIndex and activates the strip, which
            // routes the click action to BillboardView. Points between no slots are ignored.
            int index = getItemIndexAt(point.x);
            if (index == -1) return;

            this.clickedIndex = index;
            activate();
        }
    }
}
