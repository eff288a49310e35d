/*
 * Draws a cover-flow style picker. A scrolling text column sits in the right 40% of the width,
 * between an up and a down button, and a stack of card bitmaps fills the space to the left. The
 * column's scroll position decides which entry is centred, and the card stack is painted around
 * that entry. Smaller cards are drawn above it for the entries before it, and a fog gradient and a
 * reflected shadow are added. Button commands, scroll callbacks and touch gestures all move that
 * position. The selected entry's tag is stored with setData before activate is called. setBounds2
 * computes the geometry that paintCards and the touch handlers read, and onStyleChanged must run
 * before applyStyleState.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CardFlowScreen extends FormItem implements TrackListener {

    private static final Padding upPadding = new Padding(4, 2, 4, 2);
    private static final Padding downPadding = new Padding(4, 2, 4, 2);

    /**
     * CardItem entries indexed in the same order as the rows of cardList.
     */
    private ObjectVector items = new ObjectVector();
    /**
     * Stays -1 until the first layout picks an entry. paintCards draws no selected card while it
     * is -1.
     */
    private int selectedIndex = -1;
    private MarqueeText header;
    private CaptionedItem upButton;
    private CaptionedItem downButton;
    private ScrollPane cardFlow;
    private CardList cardList;
    /**
     * Square area where the selected card is drawn. Tapping inside it opens that card.
     */
    private Rect highlightRect = new Rect();
    /**
     * Height reserved under the card for its shadow, set to 14% of the bounds height.
     */
    private int bottomHeight;
    /**
     * Card area to the left of the text column. It is the region repainted whenever the selection
     * or scroll changes.
     */
    private Rect cardRect = new Rect();
    private String fogKey;
    private StyleResolver normalStyle;
    private StyleResolver focusStyle;
    /**
     * Counts onItemChosen calls so that a repaint happens on every third call even when the
     * selection is unchanged.
     */
    private int frameCounter;
    private Point touchStart;
    /**
     * Set by a vertical swipe so that the gesture does not also open the highlighted card.
     */
    private boolean swipeHandled;

    public CardFlowScreen() {
        super();
        header = new MarqueeText();
        addChild(header);

        upButton = new CaptionedItem(1);
        upButton.setSelectable(true);
        upButton.setScrollSpeed(25, -1);
        upButton.action = "mobile.ui.cardflow.up";
        upButton.target = this;
        upButton.setPadding(upPadding);
        upButton.setFlags(2, 2);
        addChild(upButton);

        downButton = new CaptionedItem(1);
        downButton.setSelectable(true);
        downButton.setScrollSpeed(25, -1);
        downButton.action = "mobile.ui.cardflow.down";
        downButton.target = this;
        downButton.setPadding(downPadding);
        downButton.setFlags(2, 2);
        addChild(downButton);

        cardList = new CardList();
        cardList.setFont(FontCache.getInstance().getFont(0, 0));
        cardList.action = "mobile.ui.cardflow.click";
        cardList.target = this;

        cardFlow = new ScrollPane();
        // The scroll view snaps to entries: refresh stops any animation and re-clamps the current
        // position with snapping on.
        cardFlow.setView(new ScrollPanel() {
            public final void refresh() {
                cancelAnimation();
                Point pos = getScreenLocation();
                pos = clampPosition(pos, true);
                setScreenLocation(pos);
                getOwnerPanel().setContent(this);
            }

            public final Point clampPosition(Point pos, boolean async) {
                if (async) {
                    // Snap the scroll position so that an entry sits in the middle of the view
                    Point pos2 = super.clampPosition(pos, async);
                    CardList cardList = (CardList)content;
                    // The entry is looked up at the vertical middle of the view with a half-line
                    // tolerance, and the view is then placed so that the entry's centre line sits
                    // in the middle.
                    int h = height / 2;
                    int index = cardList.indexAt(pos2.y + h, -cardList.normalFont.getHeight() / 2);
                    int y = cardList.yOf(index);
                    return super.clampPosition(new Point(pos2.x, y - h), async);
                }

                return super.clampPosition(pos, async);
            }
        });
        cardFlow.setNavigator(this);
        cardFlow.setContent(cardList);
        addChild(cardFlow);

        setAction("com.altarel.mobile.ui.browser.goto");
    }

    private void setHeaderFont(Font font) {
        header.setFont(font);
        invalidate();
    }

    private void setHeaderColor(int color) {
        header.setColor(color);
    }

    private void setSelectedIndex(int index, boolean scroll) {
        // Turns an absolute index into a step from the current selection, counting -1 as 0. Asking
        // for the current index, or for 0 while nothing is selected, gives a step of zero and
        // changes nothing.
        int old = Math.max(selectedIndex, 0);
        int delta = index - old;
        moveSelection(delta, scroll);
    }

    private void moveSelection(int delta, boolean scroll) {
        int count = items.count;
        int old = Math.max(selectedIndex, 0);
        if (delta == 0 || count == 0) {
            return;
        }
        // Clamped rather than wrapped: with 5 items, a current index of 3 and a step of +4, index
        // 7 becomes 4.
        int index = old + delta;
        if (index < 0) {
            index = 0;
        } else if (index >= count) {
            index = count - 1;
        }
        selectedIndex = index;
        cardList.setSelectedIndex(index, scroll);
        repaintRect(cardRect);
    }

    public final void onShow3() {
        frameCounter = 0;
    }

    public final void onItemSelected(ScrollPane scroll, boolean scrolling) {
        // Only once scrolling has stopped, the list is scrolled by the distance between the middle
        // of the view and the centre of the entry found there, so that the entry settles exactly
        // in the middle.
        if (!scrolling) {
            BaseWidget view = scroll.view;
            int scrollY = view.absY + view.height / 2;
            int index = cardList.indexAt(scrollY, -cardList.focusFont.getHeight() / 2);
            int currentWaypoint = cardList.yOf(index);
            int adjustment = currentWaypoint - scrollY;
            if (adjustment != 0) {
                cardList.scrollBy(new Dimension(0, adjustment), true);
            }
        }
        repaintRect(cardRect);
    }

    public final void onClose() {
        repaintRect(cardRect);
    }

    public final void onItemChosen(ScrollPane scroll) {
        BaseWidget view = scroll.view;
        int scrollY = view.absY + view.height / 2;
        int old = selectedIndex;
        // Called during scrolling. The entry under the middle of the view becomes the selection.
        cardList.selectAt(scrollY);
        selectedIndex = cardList.selectedIndex;
        ++frameCounter;
        // Throttles repaints while scrolling: the card area is redrawn on a selection change, or
        // else on every third call.
        if (frameCounter % 3 == 0 || old != selectedIndex) {
            repaintRect(cardRect);
        }
    }

    public final void onStateBitsChanged(int newState, int whatChanged) {
        // Acts only when bit 2 of whatChanged is set. The controls count as enabled while bit
        // 0x200 of the new state is clear.
        if ((whatChanged & 2) != 0) {
            boolean enabled = (newState & 0x200) == 0;
            upButton.setEnabled(enabled);
            downButton.setEnabled(enabled);
            cardFlow.setScrollable(enabled);
            cardList.setEnabled(enabled);
        }
    }

    public final boolean matchesKey(String command, Actionable item) {
        // Commands are compared by reference, so only the same interned String constants match.
        // For these commands, the item's enabled state follows this widget.
        if (command == "mobile.browser.select"
                || command == "mobile.ui.cardflow.up"
                || command == "mobile.ui.cardflow.down"
                || command == "mobile.ui.cardflow.click") {
            item.setEnabled(isEnabled());
            return true;
        }
        return super.matchesKey(command, item);
    }

    public final boolean matchesValue(String command, Actionable item) {
        if (command == "mobile.ui.cardflow.up") {
            // The up and down buttons scroll the list by one entry pitch of two normal lines, with
            // animation.
            cardList.scrollItems(-1, true);
            return true;
        }
        if (command == "mobile.ui.cardflow.down") {
            cardList.scrollItems(1, true);
            return true;
        }
        if (command == "mobile.ui.cardflow.click") {
            // Opens the entry that CardList recorded as hovered on its last drag event. Its index
            // is used directly into items.
            int hovered = cardList.hoveredIndex;
            Object tag = ((CardItem)items.get(hovered)).tag;
            setData(tag);
            activate();
            return false;
        }
        if (command == "mobile.browser.select") {
            dispatchCommand(getAction(), getCommand(), this);
            return true;
        }
        return false;
    }

    public final void onBoundsChanged(Point point) {
        swipeHandled = false;
        // Records the start of a touch only when it lands left of the card area's right edge, so
        // touches in the text column do not count as swipes.
        if (point.x < cardRect.getRight()) {
            touchStart = point;
        }
    }

    public final void onPointerEvent(Event inputevent, Point point) {}

    public final void onPointerDrag(Event inputevent, Point point, boolean flag) {}

    public final void onHover(Point point, boolean start) {
        if (touchStart != null) {
            int deltaX = point.x - touchStart.x;
            int deltaY = point.y - touchStart.y;
            // A mostly vertical swipe scrolls the list instead of opening the card
            if (Math.abs(deltaY) > 50 && (Math.abs(deltaY) > Math.abs(deltaX))) {
                swipeHandled = true;
                System.out.println("deltaY: " + deltaY);
                cardList.scrollBy(new Dimension(0, deltaY * -2), true);
                return;
            }
        }

        // A tap inside the highlighted card opens the current selection, unless this gesture was
        // already used as a swipe.
        if (highlightRect.containsPoint(point)) {
            if (selectedIndex != -1 && !swipeHandled) {
                Object tag = ((CardItem)items.get(selectedIndex)).tag;
                setData(tag);
                activate();
            }
        }
    }

    public final void startLoad() {
        // Starts the image loads of all cards, last to first. cancelLoad walks the cards in the
        // same order.
        for (int i = items.count - 1; i >= 0; --i) {
            Bitmap card = ((CardItem)items.get(i)).card;
            card.startLoad();
        }
    }

    public final void cancelLoad() {
        for (int i = items.count - 1; i >= 0; --i) {
            Bitmap card = ((CardItem)items.get(i)).card;
            card.cancelLoad();
        }
    }

    public final int computePreferredHeight(int width) {
        int height = 0;
        height += header.constrainSize(Dimension.ZERO).height;
        height += 4;
        height += upButton.constrainSize(Dimension.ZERO).height;
        // This is always 4, so the middle part is (5 + 4) normal lines. With a line height of 10,
        // that is 90 pixels between the buttons.
        int topPadding = Math.max(4, 0);
        int arrowHeight = 5 + topPadding;
        arrowHeight *= cardList.normalFont.getHeight();
        height += arrowHeight;
        height += downButton.constrainSize(Dimension.ZERO).height;
        return height;
    }

    public final void setBounds2(Rect newBounds) {
        Dimension size = header.constrainSize(Dimension.ZERO);
        int x = newBounds.x;
        int y = newBounds.y;
        int w = size.width;
        int h = size.height;
        header.setBounds(x, y, w, h);
        int top = newBounds.y + h;
        top += 4;

        // The width constraint of half the bounds only bounds the list's measured height, since
        // the list is then sized to the column width.
        Dimension listConstraint = new Dimension(newBounds.width / 2, 0);
        Dimension listSize = cardList.constrainSize(listConstraint);

        // Right column: the up button sits at its top, the down button at the bottom, and the
        // scroll pane fills the height left between them, never less than 0.
        int arrowWidth = newBounds.width * 40 / 100;
        Dimension arrowSize = upButton.constrainSize(Dimension.ZERO);
        int arrowHeight1 = arrowSize.height;
        upButton.setBounds(newBounds.getRight() - arrowWidth, top, arrowWidth, arrowHeight1);

        Dimension arrowSize2 = downButton.constrainSize(Dimension.ZERO);
        int arrowHeight2 = arrowSize2.height;
        downButton.setBounds(newBounds.getRight() - arrowWidth, newBounds.getBottom() - arrowSize2.height, arrowWidth, arrowHeight2);

        cardList.setSize(arrowWidth, listSize.height);
        h = Math.max(newBounds.height - (top - newBounds.y) - arrowHeight1 - arrowHeight2, 0);
        cardFlow.setBounds(newBounds.getRight() - arrowWidth, top + arrowHeight1, arrowWidth, h);

        // Card geometry example: bounds of 240x300 at the origin with a 20 pixel header give
        // top=24, a column 96 wide starting at x=144, a left width of 144 and a side width of 114.
        // bottomHeight is 42, and the height budget is 300-24-42-6-28=200, so the card is 114
        // square at x=15 and y=300-42-6-114=138.
        bottomHeight = newBounds.height * 14 / 100;
        int leftWidth = cardFlow.x - newBounds.x;
        int sideWidth = Math.max(leftWidth - 30, 0);
        int cardSize = Math.min(sideWidth, Math.max(newBounds.height - (top - newBounds.y) - bottomHeight - 6 - 28, 0));
        highlightRect.width = cardSize;
        highlightRect.height = cardSize;
        highlightRect.x = newBounds.x + (leftWidth - cardSize) / 2;
        highlightRect.y = newBounds.getBottom() - bottomHeight - 6 - highlightRect.height;
        cardRect.x = newBounds.x;
        cardRect.y = top;
        cardRect.width = sideWidth;
        cardRect.height = newBounds.height - (top - newBounds.y);
        if (selectedIndex == -1) {
            // The first layout selects the third entry, or the last one when there are fewer. With
            // no items it does nothing.
            setSelectedIndex(Math.min(2, items.count), false);
        }
    }

    public final void paintContent2(Graphics g, Rect itemBounds) {
        Rect clip = getContentBoundsCached();
        paintCards(g, clip, selectedIndex, 8);
    }

    private void paintCards(Graphics g, Rect clip, int selectedIndex, int maxCards) {
        int height;
        BaseWidget view = cardFlow.view;
        int normalHeight = cardList.normalFont.getHeight();
        int focusHeight = height = cardList.focusFont.getHeight();
        int topPadding = cardList.topPadding();
        // The drawing is anchored to the entry at the middle of the scroll view, and dy is how far
        // the scroll has moved past that entry's centre, so cards shift smoothly between snaps.
        int midY = view.absY + view.height / 2;
        int index = cardList.indexAt(midY, -normalHeight / 2 - 1);
        int scrollOffset = cardList.yOf(index);
        int cardSpacing = 2 * normalHeight;
        height = items.count;
        // firstVisible is maxCards-1 entries before the centred one. The cards are painted from
        // the farthest one forward, so nearer cards overlap farther ones.
        int firstVisible = index - maxCards + 1;
        int visibleCards = -firstVisible + index + 1;
        if (visibleCards == 0 || highlightRect.width == 0 || highlightRect.height == 0) {
            return;
        }
        float dy = midY - scrollOffset;
        float relativeY = 0;
        float totalVisible = visibleCards * cardSpacing;

        // Cards behind the selected one shrink and move up with their distance
        for (int i = firstVisible; height > 0 && i < index; ++i) {
            relativeY = dy + cardSpacing * (index - i + 1);
            // Negative indices wrap around, for example i=-2 with 5 items gives entry 3.
            int idx = ((i % height) + height) % height;
            CardItem item = (CardItem)items.get(idx);
            Bitmap bmp = item.card;

            // Size and lift scale with distance: with 10-pixel lines (spacing 20, total 160) and
            // dy=0, the card just behind is 100 pixels and raised by 7, and the seventh behind is
            // 40 pixels and raised by 30.
            float sz = (120f - 80f * relativeY / totalVisible);
            float pos = relativeY * (-30f) / totalVisible;
            int cardX = highlightRect.x + (highlightRect.width - (int)sz) / 2;
            int cardY = highlightRect.y + (int)pos;
            bmp.paintInRect(g, cardX, cardY, (int)sz, (int)sz, 3, 1);
        }

        // A fog band as wide as the highlight covers everything from the top of the clip down to
        // the top of the highlight rectangle, fading the cards behind.
        int fogHeight = highlightRect.y - clip.y + 1;
        Bitmap fog = createFog(highlightRect.width, fogHeight, 0xcbd7df);
        if (fog != null) {
            fog.paint(g, highlightRect.x, clip.y);
        }
        if (selectedIndex == -1) {
            return;
        }

        CardItem item = (CardItem)items.get(index);
        Bitmap bmp = item.card;

        // The selected card is one spacing closer than the nearest card behind it: with the
        // figures above it is 110 pixels and raised by 3.
        dy += cardSpacing;
        float sz = (120f - 80f * dy / totalVisible);
        float pos = dy * (-30f) / totalVisible;
        int cardX = highlightRect.x + (highlightRect.width - (int)sz) / 2;
        int cardY = highlightRect.y + (int)pos;
        Bitmap selection = bmp.getScaled((int)sz, (int)sz, 1);
        selection.paintInRect(g, cardX, cardY, (int)sz, (int)sz, 3, 2);

        // A shadow bitmap bottomHeight high is derived from the scaled card and drawn 6 pixels
        // below it.
        Bitmap shadow = ImageUtils.applyGradientShadow(selection, bottomHeight);
        if (shadow != null) {
            shadow.paint(g, cardX, cardY + selection.height + 6);
        }

        return;
    }

    private Bitmap createFog(int width, int newHeight, int color) {
        Bitmap cached = null;
        // Only one fog bitmap is tracked. If the cached one has the wrong size, a new one is built
        // under a key naming its size, for example "cv.fog40x20", and that key replaces fogKey.
        if (fogKey != null) {
            cached = ResourceCache.get(fogKey);
        }
        if (cached != null) {
            short cachedWidth = cached.width;
            short cachedHeight = cached.height;
            if (cachedWidth != width || cachedHeight != newHeight) {
                cached = null;
            }
        }

        if (cached == null) {
            StringBuffer bw = new StringBuffer();
            bw.append("cv.fog");
            bw.append(width);
            bw.append('x');
            bw.append(newHeight);
            fogKey = bw.toString();
            cached = createFogBitmap(newHeight, width, color);
            ResourceCache.put(fogKey, cached, 1);
        }
        return cached;
    }

    // Rows fade from opaque at the top to transparent at the bottom
    private static Bitmap createFogBitmap(int height, int width, int color) {
        int[] mapping = new int[height * width];
        color &= 0xffffff;
        int alph = 255;
        for (int y = 0; y < height; y++) {
            int aph = (height - 1 - y) * alph / (height - 1);
            int argb = (aph << 24) | color;
            int n = width >>> 2;
            int rest = width & 3;
            int position = y * width;
            while (n-- > 0) {
                mapping[position++] = argb;
                mapping[position++] = argb;
                mapping[position++] = argb;
                mapping[position++] = argb;
            }
            while (rest-- > 0) {
                mapping[position++] = argb;
            }
        }
        Bitmap b = Bitmap.fromRgb(mapping, width, height, true);
        return b;
    }

    public final void applyStyleState() {
        // Uses normalStyle and focusStyle, which are only set in onStyleChanged, so that method
        // must run first. The header takes the normal style, the buttons take image tables from
        // the base style, and the list font and colours come from the focus style.
        super.applyStyleState();
        setHeaderFont(normalStyle.getFont());
        setHeaderColor(normalStyle.getIntFrom(-2147483643, true));
        upButton.setContentValue(styleState.getUrlTable(-2147483629, 2));
        downButton.setContentValue(styleState.getUrlTable(-2147483630, 2));
        cardList.setFont(focusStyle.getFont());
        cardList.setColor(focusStyle.getIntKeyed(-2147483643, 0, true));
        cardList.setFocusColor(focusStyle.getIntKeyed(-2147483643, 256, true));
    }

    public final void onStyleChanged(int state) {
        normalStyle = createStyleState(styleState, state, 1);
        focusStyle = createStyleState(styleState, state, 2);
        // A third style state is created as well, but its result is not kept.
        createStyleState(styleState, state, 33);
    }

}
