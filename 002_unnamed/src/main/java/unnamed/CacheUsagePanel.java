/*
 * Draws a horizontal usage bar made of three painted segments, with an optional image at its right
 * and an optional border around the bar. The sizes come from a SizeCalculator. The panel is
 * registered with it only while shown, and each progress or finish event is passed to the UI
 * thread, which recomputes the segment widths and repaints. Style data supplies the image, the
 * segment painters, the bar height and the border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CacheUsagePanel extends FormItem implements EventListener {
    private ImagePanel tree;
    private LayoutGrid label;
    private Decoration border2;

    private SizeCalculator sizeCalculator;
    /**
     * Pixel widths of the used, remainder and free parts, in painting order. All three are 0 until
     * computeSegments runs.
     */
    private int[] segmentSizes = new int[3];
    private Painter[] segmentRenderers = new Painter[3];
    private boolean attached;
    private int minHeight;
    private StyleResolver styles;

    public CacheUsagePanel() {
        label = new LayoutGrid(1);
        tree = new ImagePanel();
        addChild(tree);
    }

    /**
     * If the panel is attached, it is detached from the old calculator and attached to the new
     * one, so the listener never stays on a replaced calculator. Passing the same instance again
     * does nothing.
     */
    public final void setSizeCalculator(SizeCalculator sizeCalc) {
        if (sizeCalculator != sizeCalc) {
            boolean wasAttached = attached;
            if (wasAttached) {
                detach();
            }

            sizeCalculator = sizeCalc;
            if (wasAttached) {
                attach();
            }
        }
    }

    private void setBarContent(LayoutGrid content) {
        this.label.copyFrom(content);
        this.tree.setImage((Bitmap) this.label.getCell(stateBits, true));
        invalidate();
    }

    private void setBarBorder(Decoration border) {
        if (border2 != border) {
            border2 = border;
            invalidate();
        }
    }

    private void setMinHeight(int height) {
        if (minHeight != height) {
            minHeight = Math.max(height, 0);
            invalidate();
        }
    }

    /**
     * onHide detaches and onShow attaches, so updates are received only between those calls.
     */
    public final void onHide() {
        detach();
    }

    public final void onShow() {
        attach();
    }

    /**
     * Registering can start the calculator's worker (see SizeCalculator.addListener). Segments are
     * computed at once from the current values, so the bar is drawn correctly before the first
     * event arrives. Without a calculator, all segments become 0.
     */
    private void attach() {
        if (!attached) {
            long cacheSize = 0;
            long cacheFree = 0;
            long musicOffset = 0;

            if (sizeCalculator != null) {
                sizeCalculator.addListener(this);
                cacheSize = sizeCalculator.getCachedSize();
                cacheFree = sizeCalculator.totalSize;
                musicOffset = sizeCalculator.currentSize;
            }

            computeSegments(getContentBounds().width, cacheSize, cacheFree, musicOffset);
            attached = true;
        }
    }

    private void detach() {
        if (attached) {
            if (sizeCalculator != null)
                sizeCalculator.removeListener(this);

            attached = false;
        }
    }

    private boolean hasContent() {
        return !this.label.isEmpty();
    }

    public final void onStateBitsChanged(int stateBits, int change) {
        super.onStateBitsChanged(stateBits, change);
        // The image is refreshed from the label for the new state bits on every change.
        this.tree.setImage(this.label.getCell(stateBits, true));

        if ((change & 2) != 0) {
            // Bit 0x200 of the new state hides the image; this only runs when change bit 2 is set.
            this.tree.setHidden((stateBits & 0x200) != 0);
            invalidate();
        }
    }

    /**
     * Image width, plus a 4-pixel gap when the image has any width, plus border edges 8 and 2.
     * Example: a 16-pixel image and a 1-pixel border give 16+4+2=22. Segment widths are not
     * counted.
     */
    public final int computePreferredWidth() {
        int total = 0;
        int trackWidth = this.label.getMinimumWidth();
        total += trackWidth;
        if (trackWidth > 0) {
            total += 4;
        }

        if (border2 != null)
            total += border2.getItemWidth(8) + border2.getItemWidth(2);

        return total;
    }

    /**
     * The larger of the image height and minHeight, plus border edges 1 and 4.
     */
    public final int computePreferredHeight(int availableWidth) {
        int contentHeight = label.getMinimumHeight();
        int trackWidth = 0;

        contentHeight = Math.max(contentHeight, minHeight);
        if (border2 != null)
            contentHeight += border2.getItemWidth(1) + border2.getItemWidth(4);

        return contentHeight;
    }

    /**
     * The image is placed at the right edge with the 4-pixel gap after it and is centred
     * vertically; for example, box x 0, width 100 and a 16-pixel image put it at x 80. Without
     * content its bounds are all zero. Segments are then recomputed for the box width.
     */
    public final void setBounds2(Rect targetBox) {
        boolean hasContent = hasContent();
        int gap = 0;
        int left = 0;
        int top = 0;
        int trackWidth = 0;
        int trackHeight = 0;

        if (hasContent) {
            trackWidth = label.getMinimumWidth();
            trackHeight = label.getMinimumHeight();

            if (trackWidth > 0) {
                gap = 4;
            }

            int right = targetBox.x + targetBox.width;
            left = right - (trackWidth + gap);
            top = targetBox.y + (targetBox.height - trackHeight) / 2;
        }

        tree.setBounds(left, top, trackWidth, trackHeight);

        long cacheSize = 0;
        long cacheFree = 0;
        long musicOffset = 0;

        if (sizeCalculator != null) {
            cacheSize = sizeCalculator.getCachedSize();
            cacheFree = sizeCalculator.totalSize;
            musicOffset = sizeCalculator.currentSize;
        }

        computeSegments(targetBox.width, cacheSize, cacheFree, musicOffset);
    }

    /**
     * Border edges are taken off availableWidth, and so are the image and its gap when the panel
     * is enabled; the result is floored at 0. The used and free parts are scaled by
     * width/cacheSize, and the middle segment gets the remainder. If rounding makes the remainder
     * negative, used is shrunk first and then free. Example: width 100, cacheSize 1000,
     * musicOffset 300 and cacheFree 800 give used 30, free 80 and remainder -10, which is
     * corrected to used 20 and remainder 0.
     */
    private void computeSegments(int availableWidth, long cacheSize, long cacheFree, long musicOffset) {
        int usedWidth = 0;
        int freeWidth = 0;
        int musicWidth = 0;
        int width = availableWidth;

        if (border2 != null)
            width = width - border2.getItemWidth(8) - border2.getItemWidth(2);

        int trackWidth = label.getMinimumWidth();

        if (this.isEnabled() && trackWidth > 0) {
            width -= trackWidth;
            width -= 4;
        }

        if (width < 0) {
            width = 0;
        }

        if (width > 0 && cacheSize > 0) {
            usedWidth = (int) (musicOffset * width / cacheSize);
            freeWidth = (int) (cacheFree * width / cacheSize);
            musicWidth = (int) (width - usedWidth - freeWidth);

            while (musicWidth < 0) {
                if (usedWidth > 1) {
                    usedWidth--;
                } else {
                    freeWidth--;
                }

                musicWidth++;
            }
        }

        segmentSizes[0] = usedWidth;
        segmentSizes[1] = musicWidth;
        segmentSizes[2] = freeWidth;
    }

    /**
     * The bar is minHeight tall and centred vertically, with border edges 1 and 4 around it. If
     * all segments are 0, the width falls back to the content width minus the side borders, so
     * only the border is drawn at that width. Zero-width segments do not move the x position,
     * while a missing painter leaves a gap but still advances it.
     */
    public final void paintContent2(Graphics g, Rect directionArea) {
        Rect base = getContentBoundsCached();
        int top = 0;
        int left = 0;
        int offsetX = 0;
        int offsetY = 0;

        if (border2 != null) {
            top = border2.getItemWidth(2);
            left = border2.getItemWidth(8);
            offsetX = border2.getItemWidth(1);
            offsetY = border2.getItemWidth(4);
        }

        int minHeight = this.minHeight;
        int trackWidth = 0;

        for (int i = 0; i < segmentSizes.length; i++)
            trackWidth += this.segmentSizes[i];

        if (trackWidth == 0) trackWidth = Math.max(base.width - left - top, 0);

        int trackHeight = minHeight;
        int contentWidth = trackWidth + left + top;
        int contentHeight = trackHeight + offsetX + offsetY;
        int startX = base.x + left;
        int startY = base.y + (base.height - contentHeight) / 2 + offsetX;

        for (int i = 0, position = startX; i < segmentSizes.length; i++) {
            final int width = this.segmentSizes[i];

            if (width > 0) {
                Painter renderer = this.segmentRenderers[i];

                if (renderer != null) {
                    renderer.paint(g, position, startY, width, minHeight);
                }

                position += width;
            }
        }

        if (border2 != null)
            border2.paint(g, base.x, (startY - offsetX), contentWidth, contentHeight);
    }

    private void refreshSizes() {
        long cacheSize = sizeCalculator.getCachedSize();
        long cacheFree = sizeCalculator.totalSize;
        long musicOffset = sizeCalculator.currentSize;
        computeSegments(getContentBounds().width, cacheSize, cacheFree, musicOffset);
        repaint();
    }

    /**
     * Events 200 and 201 are the ones SizeCalculator sends for progress and for the finished
     * total, and they are handled only when the flag is on. The refresh is posted to the UI thread
     * because the calculator sends these events from its worker thread.
     */
    public final void onEvent(int eventType, Flag state, Object source, Object extra) {

        switch (eventType) {
            case 200:
            case 201:
                if (state.isOn()) {
                    GameMidlet.getInstance().runOnUi(new Runnable() {
                        private final CacheUsagePanel self;

                        {
                            this.self = CacheUsagePanel.this;
                        }

                        public final void run() {
                            refreshPanel(self);
                        }
                    });
                }
                break;
        }

    }

    public final void onHover(Point point, boolean accept) {
        if (accept) activate();
    }

    /**
     * styles must already have been set by onStyleChanged, because it is used here without a null
     * check. Painters are stored by segment index: 0 used, 1 remainder, 2 free. The bar height
     * defaults to 8.
     */
    public final void applyStyleState() {
        super.applyStyleState();

        setBarContent(styleState.getUrlTable(-2147483631, 1));
        segmentRenderers[2] = styles.makeBorderPair(-2147483616, -2147483600);
        segmentRenderers[0] = styles.makeBorderPair(-2147483615, -2147483599);
        segmentRenderers[1] = styles.makeBorderPair(-2147483614, -2147483598);
        setMinHeight(styles.getIntOr(-2147483584, false, 8));
        setBarBorder(styles.getDecoration());
    }

    public final void onStyleChanged(int variation) {
        styles = createStyleState(styleState, variation, 15);
    }

    public static void refreshPanel(CacheUsagePanel self) {
        self.refreshSizes();
    }
}
