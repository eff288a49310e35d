/*
 * Shows one of several pages at a time in a ScrollPanel, with a title label and an "n/m" page
 * indicator above it and, once a second page is added, left and right arrow items beside it. Pages
 * change through key codes -3/-4, the arrows' action strings, or horizontal pointer drags. Both
 * slides and post-drag swipes run as AnimatedIntValue tweens on FrameRateTimer, and the
 * onSelectValue and onSelectFlagged callbacks move the pages and commit the index. Action,
 * command, payload and data calls go to the current page. The stateFlags bits and the slide fields
 * are shared by the layout, paint, key and pointer paths.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SlideTabPanel extends FormItem {
    /**
     * The two paddings differ only in where the 4 sits, so the arrows are padded as mirror images.
     */
    private static final Padding LEFT_PADDING = new Padding(2, 2, 2, 4);
    private static final Padding RIGHT_PADDING = new Padding(2, 4, 2, 2);

    /**
     * Parent of every page; pages sit at x 0 inside it and are shifted horizontally during drags
     * and slides.
     */
    private ScrollPanel pageContainer;

    private MarqueeText titleLabel;
    private String title;
    private ColorTable titleColorScheme;
    private ColorTable bodyColorScheme;
    private String pageIndicatorText;
    private Font titleFont;
    /**
     * Top-right cell for the indicator, set by layoutBounds and drawn into by paintContent2.
     */
    private Rect pageIndicatorBounds;
    /**
     * Area under the header and between the arrows; its width becomes pageWidth and the drag
     * threshold when a press starts.
     */
    private Rect contentBounds;
    private CaptionedItem leftArrow;
    private CaptionedItem rightArrow;
    private ObjectVector pages = new ObjectVector();
    /**
     * Index into pages, or -1 while there are none; getCurrentPage relies on that value.
     */
    private int currentPage;
    /**
     * Target index of a running key or arrow slide, committed when the kind -5 tween ends, and -1
     * otherwise.
     */
    private int pendingPage;
    /**
     * Running horizontal offset of the current drag; dragPages stores each new total and
     * onBoundsChanged resets it to 0.
     */
    private int dragOffset;
    // 0x2: page indicator shown, 0x4: indicator text stale, 0x8: arrows shown,
    // 0x10: pointer left the press area, 0x20: pointer moved out horizontally
    private byte stateFlags;
    /**
     * Non-null while a slide or swipe tween runs; slidePage starts nothing new until
     * onSelectFlagged clears it.
     */
    private AnimatedIntValue slideAnimation;
    /**
     * The page whose x follows the tween value; slideToPage is placed one page width away, on a
     * side set by slideDirection, and is hidden when the tween ends.
     */
    private TitleBarItem slideFromPage;
    private TitleBarItem slideToPage;
    private int slideDirection;
    private Rect dragBounds;
    private int dragStartPage;
    /**
     * Half the content width, captured when a press starts.
     */
    private int dragThreshold;
    private int pageWidth;
    private StyleResolver normalStyle;
    private StyleResolver focusStyle;
    /**
     * Widest glyph among '/' and the digits for titleFont; 0 or -1 means it must be measured
     * again.
     */
    private int digitWidthCache;

    public SlideTabPanel() {
        this.pageIndicatorBounds = new Rect();
        this.contentBounds = new Rect();
        this.titleColorScheme = new ColorTable(1);
        this.bodyColorScheme = new ColorTable(1);
        this.pageContainer = new ScrollPanel();
        this.pageContainer.setHitTransparent(true);
        this.addChild(this.pageContainer);
        this.titleLabel = new MarqueeText();
        this.titleLabel.setOverflowMode(1);
        this.addChild(this.titleLabel);
        this.titleFont = Font.getDefaultFont();
        this.leftArrow = new CaptionedItem(1);
        this.leftArrow.action = "com.altarel.mobile.ui.slide.left";
        this.leftArrow.target = this;
        this.leftArrow.setSelectable(true);
        this.leftArrow.setScrollSpeed(250L, -1L);
        this.leftArrow.setPadding(LEFT_PADDING);
        this.leftArrow.setFlags(2, 6);
        this.rightArrow = new CaptionedItem(1);
        this.rightArrow.action = "com.altarel.mobile.ui.slide.right";
        this.rightArrow.target = this;
        this.rightArrow.setSelectable(true);
        this.rightArrow.setScrollSpeed(250L, -1L);
        this.rightArrow.setPadding(RIGHT_PADDING);
        this.rightArrow.setFlags(2, 6);
        // The page indicator starts visible; no page is current until addPage.
        this.stateFlags |= 2;
        this.currentPage = -1;
        this.pendingPage = -1;
    }

    public final boolean handleKey(String text, int flags) {
        int index;
        // A title matching the text under the given flags consumes the key; otherwise the current
        // page, if any, decides.
        if ((index = StringUtils.indexOfWithFlags(text, this.title, flags)) != -1) {
            return true;
        }
        TitleBarItem page;
        if ((page = this.getCurrentPage()) != null) {
            return page.handleKey(text, flags);
        }
        return false;
    }

    public final void onSpacingChanged(int align) {
        FormItem current = this.getCurrentPage();
        this.titleLabel.setOverflowMode(align);
        if (current != null) {
            // The current page gets the same value for both spacing slots.
            current.setSpacing(align, true);
            current.setSpacing(align, false);
        }
        if (align == 9 && this.root != null) {
            this.root.selectTask(this.titleLabel);
        }
    }

    public final ObjectVector getLayoutInfo() {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            return current.getLayoutInfo();
        }
        return null;
    }

    /**
     * Every page joins both the pages list and pageContainer, starts hidden, and takes over the
     * panel's background, spacing and enabled state. The indicator text is marked stale because
     * the count changed.
     */
    public final void addPage(TitleBarItem page) {
        this.pages.add(page);
        this.pageContainer.addChild(page);
        page.setHitTransparent(true);
        page.setHidden(true);
        page.setPaintBackground(this.isPaintBackground());
        page.setSpacing(this.getSpacing(false), false);
        page.setSpacing(this.getSpacing(true), true);
        page.setEnabled(this.isEnabled());
        page.setFocusable(false);
        this.stateFlags |= 4;
        // The first page becomes current before setData runs, so setData forwards to that page and
        // hands it its own payload. A second or later page instead turns the arrows on.
        if (this.pages.count == 1) {
            this.currentPage = 0;
            this.setData(page.getPayload());
            page.setHidden(false);
            this.invalidate();
        }
        else {
            this.setArrowsVisible(true);
            // When no layout pass is pending, layoutBounds will not size this page, so it is sized
            // to the current content area here.
            if (!this.isLayoutDirty()) {
                page.setBounds(0, 0, this.contentBounds.width, this.contentBounds.height);
            }
        }
    }

    private boolean hasPageIndicator() {
        if ((this.stateFlags & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    public final void setPageIndicatorVisible(final boolean visible) {
        if (visible != this.hasPageIndicator()) {
            if (visible) {
                this.stateFlags |= 2;
            }
            else {
                // 0xFFFFFFFD clears only bit 0x2. A relayout follows because the indicator's
                // height counts toward the header line.
                this.stateFlags &= 0xFFFFFFFD;
            }
            this.requestLayout();
        }
    }

    private boolean hasArrows() {
        if ((this.stateFlags & 0x8) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Arrows are added as children only while bit 0x8 is set and removed when it clears, so
     * repeated calls with the same value do nothing.
     */
    private void setArrowsVisible(final boolean visible) {
        if (visible != this.hasArrows()) {
            if (visible) {
                this.stateFlags |= 8;
                this.addChild(this.leftArrow);
                this.addChild(this.rightArrow);
            }
            else {
                this.stateFlags &= 0xFFFFFFF7;
                this.removeChild(this.leftArrow);
                this.removeChild(this.rightArrow);
            }
            this.invalidate();
        }
    }

    public final void setTitle(final String title) {
        // Compared by reference, so an equal string held in another object still sets the label
        // and relayouts.
        if (this.title != title) {
            this.title = title;
            this.titleLabel.setText(this.title);
            this.requestLayout();
        }
    }

    private void setTitleFont(final Font titleFont) {
        this.titleLabel.setFont(titleFont);
        this.invalidate();
    }

    private void setTitleColors(final ColorTable titleColorScheme) {
        this.titleLabel.setColor((this.titleColorScheme = titleColorScheme).getColor(this.stateBits, true));
    }

    private void setPageFont(final Font titleFont) {
        if (titleFont != this.titleFont) {
            this.titleFont = titleFont;
            // Resetting the cache to -1 makes getDigitWidth measure again with the new font.
            this.digitWidthCache = -1;
            this.invalidate();
        }
    }

    private void setBodyColors(final ColorTable bodyColorScheme) {
        this.bodyColorScheme = bodyColorScheme;
        this.repaint();
    }

    private boolean hasTitle() {
        return StringUtils.isNotEmpty(this.title);
    }

    /**
     * Header width is the title width, a 6 pixel gap, and the indicator measured as "count/count".
     * The larger of that and the current page is widened by both arrows and by page 0's width.
     * E.g. title 40, indicator 20, current page 50, arrows 10 each, page 0 50: 66 + 10 + 50 + 10 =
     * 136.
     */
    public final int computePreferredWidth() {
        Dimension dimension;
        SizedWidget sizedWidget;
        if ((sizedWidget = this.getCurrentPage()) != null) {
            dimension = sizedWidget.constrainSize(Dimension.ZERO);
        }
        else {
            dimension = Dimension.ZERO;
        }
        final Dimension constrainSize = this.hasArrows() ? this.leftArrow.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        final Dimension constrainSize2 = this.hasArrows() ? this.rightArrow.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        int n = 0;
        if (StringUtils.isNotEmpty(this.title)) {
            n = this.titleLabel.font.stringWidth(this.title);
        }
        if (this.hasPageIndicator()) {
            final int count = this.pages.count;
            if (n > 0) {
                n += 6;
            }
            n += this.titleFont.stringWidth(new StringBuffer().append(count).append("/").append(count).toString());
        }
        final int max = Math.max(n, dimension.width);
        int n2 = max + constrainSize.width;
        if (!this.pages.isEmpty()) {
            n2 += ((SizedWidget) this.pages.get(0)).constrainSize(Dimension.ZERO).width;
        }
        return n2 + constrainSize2.width;
    }

    /**
     * Header height is the taller of the title and indicator fonts plus 4, with the tallest page
     * below it, and never less than either arrow. E.g. fonts 14 and 12, pages 30 and 40, arrows
     * 20: 18 + 40 = 58.
     */
    public final int computePreferredHeight(final int n) {
        final Dimension constrainSize = this.hasArrows() ? this.leftArrow.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        final Dimension constrainSize2 = this.hasArrows() ? this.rightArrow.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        int n2 = 0;
        if (StringUtils.isNotEmpty(this.title)) {
            n2 = this.titleLabel.font.getHeight();
        }
        if (this.hasPageIndicator()) {
            n2 = Math.max(n2, this.titleFont.getHeight());
        }
        if (n2 > 0) {
            n2 += 4;
        }
        int max = 0;
        for (int index = this.pages.count - 1; index >= 0; --index) {
            final TitleBarItem titleBarItem;
            max = Math.max(max, (titleBarItem = (TitleBarItem) this.pages.get(index)).computePreferredHeight(Integer.MAX_VALUE));
        }
        return Math.max(Math.max(0 + n2 + max, constrainSize.height), constrainSize2.height);
    }

    /**
     * The indicator goes top right, the title fills the rest of the first line less a 6 pixel gap,
     * and arrows and content start 4 pixels below the taller of the two. E.g. rect 0,0,200,100,
     * indicator 30 wide, fonts 14 and 12, arrows 10 wide: title 164 wide, content at x 10, y 18,
     * width 176, height 82.
     */
    public final void layoutBounds(final Rect rect) {
        final boolean hasTitle = this.hasTitle();
        int titleLineHeight = 0;
        int indicatorLineHeight = 0;
        final int count = this.pages.count;
        int indicatorWidth = 0;
        int indicatorHeight = 0;
        if (this.hasPageIndicator()) {
            indicatorWidth = this.getPageIndicatorWidth(count);
            indicatorLineHeight = (indicatorHeight = this.titleFont.getHeight());
        }
        this.pageIndicatorBounds.width = indicatorWidth;
        this.pageIndicatorBounds.height = indicatorHeight;
        this.pageIndicatorBounds.x = rect.x + rect.width - this.pageIndicatorBounds.width;
        this.pageIndicatorBounds.y = rect.y;
        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        if (hasTitle) {
            titleX = rect.x;
            titleY = rect.y;
            this.titleLabel.font.stringWidth(this.title);
            titleHeight = this.titleLabel.font.getHeight();
            if (this.pageIndicatorBounds.width > 0) {
                titleWidth = rect.width - this.pageIndicatorBounds.width;
                titleWidth -= 6;
            }
            else {
                titleWidth = rect.width;
            }
            if (titleWidth < 0) {
                titleWidth = 0;
            }
            titleLineHeight = titleHeight;
        }
        this.titleLabel.setBounds(titleX, titleY, titleWidth, titleHeight);
        // Arrow bounds are set even while the arrows are hidden; only contentBounds depends on bit
        // 0x8.
        final Dimension constrainSize = this.leftArrow.constrainSize(Dimension.ZERO);
        final int x3 = rect.x;
        final int y3 = rect.y + Math.max(titleLineHeight, indicatorLineHeight) + 4;
        final int width3 = constrainSize.width;
        final int max = Math.max(rect.y + rect.height - y3, 0);
        final int contentLeft = x3 + width3;
        this.leftArrow.setBounds(x3, y3, width3, max);
        final Dimension constrainSize2 = this.rightArrow.constrainSize(Dimension.ZERO);
        final int x4 = rect.x + rect.width - constrainSize2.width;
        final int y4 = rect.y + Math.max(titleLineHeight, indicatorLineHeight) + 4;
        final int width4 = constrainSize2.width;
        final int max2 = Math.max(rect.y + rect.height - y4, 0);
        final int contentRight = x4;
        this.rightArrow.setBounds(x4, y4, width4, max2);
        if (this.hasArrows()) {
            this.contentBounds.x = contentLeft;
            this.contentBounds.width = Math.max(contentRight - contentLeft - 4, 0);
        }
        else {
            this.contentBounds.x = rect.x;
            this.contentBounds.width = rect.width;
        }
        this.contentBounds.y = rect.y + Math.max(titleLineHeight, indicatorLineHeight) + 4;
        this.contentBounds.height = Math.max(rect.y + rect.height - this.contentBounds.y, 0);
        this.pageContainer.setBounds(this.contentBounds);
        final Rect rect2 = new Rect();
        // Each page is sized to the content area and put back at the container's origin, which
        // also drops any drag or slide offset.
        for (int index = this.pages.count - 1; 0 <= index; --index) {
            final TitleBarItem i = (TitleBarItem) this.pages.get(index);
            final TitleBarItem titleBarItem = i;
            i.layoutInto(this.contentBounds.width, this.contentBounds.height, rect2);
            titleBarItem.setLocation(0, 0);
        }
    }

    /**
     * 48 + n2 covers the characters '0' to '9'; together with '/' these are every character the
     * indicator prints.
     */
    private int getDigitWidth() {
        if (this.digitWidthCache <= 0) {
            int max = this.titleFont.charWidth('/');
            for (int n2 = 0; n2 < 10; ++n2) {
                max = Math.max(max, this.titleFont.charWidth((char) (48 + n2)));
            }
            this.digitWidthCache = max;
        }
        return this.digitWidthCache;
    }

    private int getPageIndicatorWidth(final int n) {
        // Reserves room for two numbers of StringUtils.digitCount(n) digits plus the slash; if
        // that count is 2 for 12 pages, the width is 5 widest glyphs.
        return this.getDigitWidth() * (StringUtils.digitCount(n) * 2 + 1);
    }

    private void updatePageIndicatorText() {
        // Rebuilt only while bit 0x4 marks it stale, and 1-based: currentPage 0 of 3 pages reads
        // "1/3".
        if ((this.stateFlags & 0x4) != 0x0) {
            this.stateFlags &= 0xFFFFFFFB;
            final StringBuffer sb;
            (sb = new StringBuffer()).append(this.currentPage + 1);
            sb.append('/');
            sb.append(this.pages.count);
            this.pageIndicatorText = sb.toString();
        }
    }

    private TitleBarItem getCurrentPage() {
        if (this.currentPage != -1) {
            return (TitleBarItem) this.pages.get(this.currentPage);
        }
        return null;
    }

    public final void markPending() {
        final TitleBarItem currentPage;
        if ((currentPage = this.getCurrentPage()) != null) {
            currentPage.markPending();
        }
    }

    /**
     * Clears every page, whereas markPending reaches only the current one.
     */
    public final void clearPending() {
        for (int i = 0; i < this.pages.count; ++i) {
            ((TitleBarItem) this.pages.get(i)).clearPending();
        }
    }

    public final void onBackgroundChanged(final Painter background2) {
        this.leftArrow.setBackground3(background2);
        this.rightArrow.setBackground3(background2);
    }

    /**
     * Bits of n2 pick what to refresh. With 0x2 set, arrows and pages are enabled when bit 0x200
     * of n is clear. With 0x1 set, pages paint a background when bit 0x100 of n is set.
     */
    public final void onStateBitsChanged(final int n, final int n2) {
        super.onStateBitsChanged(n, n2);
        this.titleLabel.setColor(this.titleColorScheme.getColor(n, true));
        if ((n2 & 0x2) != 0x0) {
            final boolean b = (n & 0x200) == 0x0;
            this.leftArrow.setEnabled(b);
            this.rightArrow.setEnabled(b);
            for (int n3 = this.pages.count - 1; 0 <= n3; --n3) {
                final TitleBarItem titleBarItem;
                (titleBarItem = (TitleBarItem) this.pages.get(n3)).setEnabled(b);
            }
        }
        if ((n2 & 0x1) != 0x0) {
            final boolean b2 = (n & 0x100) != 0x0;
            for (int n4 = this.pages.count - 1; 0 <= n4; --n4) {
                final TitleBarItem titleBarItem2;
                (titleBarItem2 = (TitleBarItem) this.pages.get(n4)).setPaintBackground(b2);
            }
        }
    }

    /**
     * This and the following accessors use the current page when one exists, and fall back to the
     * panel's own value only when pages is empty.
     */
    public final String getAction() {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            return current.getAction();
        }
        return super.getAction();
    }

    public final void setAction(final String action) {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            current.setAction(action);
            return;
        }
        super.setAction(action);
    }

    public final KeyValueMatcher getCommand() {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            return current.getCommand();
        }
        return super.getCommand();
    }

    public final void setCommand(final KeyValueMatcher command) {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            current.setCommand(command);
            return;
        }
        super.setCommand(command);
    }

    public final Object getPayload() {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            return current.getPayload();
        }
        return super.getPayload();
    }

    public final void setData(final Object data) {
        FormItem current;
        if ((current = this.getCurrentPage()) != null) {
            current.setData(data);
            return;
        }
        super.setData(data);
    }

    public final void dispatchCommand(final Event inputEvent) {
        switch (inputEvent.keyCode) {
            // Key code -4 slides right and -3 slides left; the arrow looks pressed until
            // dispatchInput resets it.
            case -4: {
                this.rightArrow.setState(1);
                this.rightArrow.setPaintBackground(true);
                this.slidePage(1);
                break;
            }
            case -3: {
                this.leftArrow.setState(1);
                this.leftArrow.setPaintBackground(true);
                this.slidePage(-1);
                break;
            }
            default: {
                super.dispatchCommand(inputEvent);
                break;
            }
        }
    }

    /**
     * Only the pressed look is undone here; the slide itself already started in dispatchCommand.
     */
    public final void dispatchInput(final Event inputEvent) {
        switch (inputEvent.keyCode) {
            case -4: {
                this.rightArrow.setState(0);
                this.rightArrow.setPaintBackground(false);
                break;
            }
            case -3: {
                this.leftArrow.setState(0);
                this.leftArrow.setPaintBackground(false);
                break;
            }
            default: {
                super.dispatchInput(inputEvent);
                break;
            }
        }
    }

    public final boolean matchesValue(final String s, final Actionable actionContext) {
        // Strings are matched by identity, so only the same instance as these literals matches,
        // such as the action strings the arrows were given in the constructor.
        if ("com.altarel.mobile.ui.slide.left" == s) {
            this.slidePage(-1);
            return true;
        }
        if ("com.altarel.mobile.ui.slide.right" == s) {
            this.slidePage(1);
            return true;
        }
        // Select activates the current page and counts as handled even when there is none.
        if ("mobile.browser.select" == s) {
            FormItem current;
            if ((current = this.getCurrentPage()) != null) {
                current.activate();
            }
            return true;
        }
        return false;
    }

    /**
     * Wraps any index into 0..count-1; e.g. with 3 pages, -1 gives 2 and 4 gives 1. With no pages
     * it returns 0.
     */
    private int wrapPageIndex(final int n) {
        final int count;
        if ((count = this.pages.count) == 0) {
            return 0;
        }
        if (n >= 0 && n < count) {
            return n;
        }
        int n2;
        if ((n2 = n % count) < 0) {
            n2 += count;
        }
        return n2;
    }

    /**
     * Tween kind n animates from n2 to n3 over 350 ms; onSelectValue and onSelectFlagged branch on
     * that kind.
     */
    private AnimatedIntValue createSlideAnimation(final int n, final int n2, final int n3) {
        final AnimatedIntValue animatedIntValue;
        (animatedIntValue = new AnimatedIntValue(this, n, n2, n3)).setEasingMode(3);
        animatedIntValue.setDuration(350L);
        return animatedIntValue;
    }

    /**
     * Settles a drag: the current page, which dragPages may already have switched to the
     * neighbour, is tweened from its x back to 0 while the page on the opposite side follows. A
     * left offset brings in the next page on the right, and a right offset the previous one on the
     * left. Returns false when x is already 0, and expects a current page.
     */
    private boolean startSwipeAnimation() {
        final int localX;
        if ((localX = this.getCurrentPage().x) == 0) {
            return false;
        }
        this.slideFromPage = this.getCurrentPage();
        if (localX < 0) {
            this.slideToPage = (TitleBarItem) this.pages.get(this.wrapPageIndex(this.currentPage + 1));
            this.slideDirection = -1;
        }
        else {
            this.slideToPage = (TitleBarItem) this.pages.get(this.wrapPageIndex(this.currentPage - 1));
            this.slideDirection = 1;
        }
        final AnimatedIntValue scheduledAnimation = this.slideAnimation = this.createSlideAnimation(-6, localX, 0);
        FrameRateTimer.getInstance().schedule(scheduledAnimation);
        return true;
    }

    private void resetPagesFocus() {
        // Hides every page so only the two that dragPages shows next stay visible.
        for (int i = this.pages.count - 1; 0 <= i; --i) {
            final TitleBarItem titleBarItem;
            (titleBarItem = (TitleBarItem) this.pages.get(i)).setHidden(true);
        }
    }

    /**
     * n is the total offset since the press, and a panel with at most one page does not drag. A
     * negative n pulls the next page in from the right at n + pageWidth; a zero or positive n
     * pulls the previous page in from the left.
     */
    private void dragPages(final int n) {
        final int count;
        if ((count = this.pages.count) <= 1) {
            return;
        }
        this.resetPagesFocus();
        final int neighbourIndex;
        final TitleBarItem titleBarItem;
        if (n < 0) {
            neighbourIndex = this.wrapPageIndex(this.dragStartPage + 1);
            titleBarItem = (TitleBarItem) this.pages.get(this.dragStartPage);
            final TitleBarItem neighbour = (TitleBarItem) this.pages.get(neighbourIndex);
            titleBarItem.setLocation(n, 0);
            neighbour.setLocation(n + this.pageWidth, 0);
            titleBarItem.setHidden(false);
            neighbour.setHidden(false);
            neighbour.markPending();
        }
        else {
            neighbourIndex = this.wrapPageIndex(this.dragStartPage - 1);
            titleBarItem = (TitleBarItem) this.pages.get(this.dragStartPage);
            final TitleBarItem neighbour = (TitleBarItem) this.pages.get(neighbourIndex);
            titleBarItem.setLocation(n, 0);
            neighbour.setLocation(n - this.pageWidth, 0);
            titleBarItem.setHidden(false);
            neighbour.setHidden(false);
            neighbour.markPending();
        }
        final int localX = titleBarItem.x;
        final int right = localX + this.pageWidth;
        // Clamps the start page's span to the content width. E.g. pageWidth 200, threshold 100, n
        // -120: visible 0..80, so the neighbour becomes current; at n -50 the visible 150 keeps
        // the start page.
        final int visibleStart = Math.max(0, Math.min(localX, this.pageWidth));
        final int visibleEnd = Math.max(0, Math.min(right, this.pageWidth));
        // the neighbour takes over once less than the threshold of the dragged page stays visible
        if (visibleEnd - visibleStart < this.dragThreshold) {
            this.currentPage = neighbourIndex;
        }
        else {
            this.currentPage = this.dragStartPage;
        }
        this.dragOffset = n;
        // The current index may have changed, so the indicator text is marked stale.
        this.stateFlags |= 4;
        this.repaint();
    }

    private void slidePage(final int n) {
        int fromWidth2;
        TitleBarItem to2;
        TitleBarItem from2;
        int n2;
        TitleBarItem to3;
        TitleBarItem from3;
        // Ignored with fewer than two pages, a zero step, or a tween still running. The target
        // wraps one step; e.g. with 3 pages, current 2 and n 1 give 0.
        if (this.pages.count <= 1 || n == 0 || this.slideAnimation != null) {
            return;
        }
        this.pendingPage = this.currentPage + n;
        if (this.pendingPage < 0) {
            this.pendingPage = this.pages.count - 1;
        }
        if (this.pendingPage >= this.pages.count) {
            this.pendingPage = 0;
        }
        final TitleBarItem from;
        final TitleBarItem to;
        final int fromWidth;
        // The target is placed one page width to the right for a forward step and to the left for
        // a backward one, then animated in from there.
        if (n > 0) {
            (to = (TitleBarItem) this.pages.get(this.pendingPage)).setLocation((fromWidth = (from = (TitleBarItem) this.pages.get(this.currentPage)).width), 0);
            int n3 = fromWidth;
            n2 = 1;
            from2 = from;
            to2 = to;
            fromWidth2 = n3;
        }
        else {
            (to3 = (TitleBarItem) this.pages.get(this.pendingPage)).setLocation(-(fromWidth = (from3 = (TitleBarItem) this.pages.get(this.currentPage)).width), 0);
            int n4 = -fromWidth;
            n2 = -1;
            from2 = from3;
            to2 = to3;
            fromWidth2 = n4;
        }
        to2.setHidden(false);
        this.startSlide(from2, to2, fromWidth2, 0, n2);
    }

    /**
     * The slideFromPage field receives the incoming page, which the kind -5 tween moves from n to
     * n2, and slideToPage receives the outgoing one, which trails one width behind. E.g. direction
     * 1, width 200: incoming goes 200 to 0, outgoing 0 to -200.
     */
    private void startSlide(final TitleBarItem slideFromPage, final TitleBarItem slideToPage, final int n, final int n2, final int slideDirection) {
        if (this.slideAnimation == null) {
            this.slideFromPage = slideToPage;
            this.slideToPage = slideFromPage;
            this.slideDirection = slideDirection;
            (this.slideAnimation = new AnimatedIntValue(this, -5, n, n2)).setDuration(400L);
            this.slideAnimation.setEasingMode(3);
            FrameRateTimer.getInstance().schedule(this.slideAnimation);
        }
    }

    public final void onSelectValue(final Tween tween, final Object o) {
        switch (tween.kind) {
            default: {
                super.onSelectValue(tween, o);
                return;
            }
            case -6:
            case -5: {
                // The first element is the animated x for slideFromPage; slideToPage sits at that
                // x minus slideDirection times its width.
                final int n = ((int[]) o)[0];
                this.slideFromPage.setLocation(n, 0);
                this.slideToPage.setLocation(n - this.slideDirection * this.slideToPage.width, 0);
                this.pageContainer.repaint();
            }
        }
    }

    public final void onSelectFlagged(final Tween tween, final boolean b) {
        switch (tween.kind) {
            default: {
                super.onSelectFlagged(tween, b);
                return;
            }
            // A swipe end leaves currentPage as dragPages chose it and only hides the other page
            // and clears the tween state.
            case -6: {
                this.slideToPage.setHidden(true);
                this.slideAnimation = null;
                this.slideFromPage = null;
                this.slideToPage = null;
                this.slideDirection = 0;
                this.stateFlags |= 4;
                this.repaint();
                return;
            }
            case -5: {
                this.slideToPage.setHidden(true);
                // When b is set, the incoming page is marked pending and given the panel's spacing
                // for its current selectable state. In both cases pendingPage then becomes
                // current.
                if (b) {
                    final boolean selectable = this.isSelectable();
                    this.slideFromPage.markPending();
                    this.slideFromPage.setSpacing(this.getSpacing(selectable), selectable);
                }
                this.slideAnimation = null;
                this.slideFromPage = null;
                this.slideToPage = null;
                this.slideDirection = 0;
                this.currentPage = this.pendingPage;
                this.pendingPage = -1;
                this.stateFlags |= 4;
                this.repaint();
                return;
            }
        }
    }

    private void scheduleSlideEvent() {
        // Asks FrameRateTimer to cancel this panel's kind -5 task; onHide calls it when the panel
        // is hidden.
        FrameRateTimer.getInstance().cancelTask(this, -5);
    }

    public final void onHide() {
        this.scheduleSlideEvent();
    }

    public final void paintContent2(final Graphics graphics, final Rect rect) {
        int color;
        // The indicator is drawn only while bit 0x2 is set and the body color is opaque; its text
        // is refreshed first if stale.
        if ((this.stateFlags & 0x2) != 0x0 && ColorUtil.isOpaque(color = this.bodyColorScheme.getColor(this.stateBits, true))) {
            this.updatePageIndicatorText();
            graphics.setColor(color);
            TextRenderer.drawAligned(this.pageIndicatorText, this.pageIndicatorBounds.x, this.pageIndicatorBounds.y, this.pageIndicatorBounds.width, graphics, this.titleFont, 2, 1);
        }
    }

    /**
     * Starts a pointer gesture: 0xFFFFFFCF clears bits 0x10 and 0x20, and dragBounds is built from
     * the press point and Event.getRepeatDelay(). The page width, a threshold of half of it and
     * the start page are captured; e.g. width 176 gives a threshold of 88.
     */
    public final void onBoundsChanged(final Point point) {
        final int repeatDelay = Event.getRepeatDelay();
        this.stateFlags &= 0xFFFFFFCF;
        this.dragBounds = new Rect(point, repeatDelay);
        this.pageWidth = this.contentBounds.width;
        this.dragThreshold = this.contentBounds.width / 2;
        this.dragOffset = 0;
        this.dragStartPage = this.currentPage;
    }

    public final void onPointerEvent(final Event inputEvent, final Point point) {
        // inputEvent.x is added to the stored offset, so each event carries a step rather than a
        // total. dragBounds must have been set by onBoundsChanged, since onPointerDrag nulls it.
        final int delta = inputEvent.x;
        // The first exit from the press area sets 0x10, and the first exit from its column sets
        // 0x20. Leaving the column turns off the owner panel's scrolling for the rest of the
        // gesture.
        if ((this.stateFlags & 0x10) == 0x0 && !this.dragBounds.containsPoint(point)) {
            this.stateFlags |= 16;
            if (!this.dragBounds.containsColumn(point.x)) {
                this.getOwnerPanel().setScrollable(false);
            }
        }
        if ((this.stateFlags & 0x20) == 0x0 && !this.dragBounds.containsColumn(point.x)) {
            this.stateFlags |= 32;
            this.getOwnerPanel().setScrollable(false);
        }
        this.dragPages(this.dragOffset + delta);
    }

    public final void onHover(final Point point, final boolean b) {
        // Activates only for a press that never left its area and lies inside the content, so
        // drags do not activate.
        if ((this.stateFlags & 0x10) == 0x0 && this.contentBounds.containsPoint(point)) {
            this.activate();
        }
    }

    public final void onPointerDrag(final Event inputEvent, final Point point, final boolean b) {
        // Ends the gesture: clears dragBounds and bits 0x10 and 0x20 and restores owner scrolling.
        // Only a pointer that left the press area settles the pages via finishDrag.
        final boolean b2 = (this.stateFlags & 0x10) != 0x0;
        this.dragBounds = null;
        this.stateFlags &= 0xFFFFFFCF;
        this.getOwnerPanel().setScrollable(true);
        if (b2) {
            this.finishDrag();
            return;
        }
    }

    private void finishDrag() {
        if (this.startSwipeAnimation()) {
            return;
        }
    }

    public final void resolveStyles(final int n) {
        // Must run before applyStyleState, which reads both resolved styles: the normal one for
        // the title, the focus one for the indicator font and colors.
        this.normalStyle = this.createStyleState(this.styleState, n, 1);
        this.focusStyle = this.createStyleState(this.styleState, n, 4);
    }

    public final void applyStyleState() {
        super.applyStyleState();
        this.setTitleFont(this.normalStyle.getFont());
        this.setTitleColors(this.normalStyle.getColorTable(-2147483643, 1, true));
        this.titleLabel.setTextAlign(this.normalStyle.getStyleFlags());
        this.setPageFont(this.focusStyle.getFont());
        this.setBodyColors(this.focusStyle.getColorTable(-2147483643, 1, true));
        // Each arrow gets its own content from the style's URL table.
        this.leftArrow.setContentValue(this.styleState.getUrlTable(-2147483629, 2));
        this.rightArrow.setContentValue(this.styleState.getUrlTable(-2147483630, 2));
    }
}
