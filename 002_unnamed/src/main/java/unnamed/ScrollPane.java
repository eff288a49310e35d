package unnamed;

/**
 * A container that provides a scrollable viewing area to a single child widget.
 */
public class ScrollPane extends BaseWidget {
    /**
     * The inner scrolling area.
     */
    public ScrollPanel view;

    /**
     * The horizontal scroll bar.
     */
    public ScrollBar horizontalBar;

    /**
     * The vertical scroll bar.
     */
    public ScrollBar verticalBar;

    /**
     * The bar widths (in pixels).
     */
    public short barSize = 8;

    /**
     * ScrollPane flags.
     */
    public short flags7;
    private static final short INITIAL_BARBAR_SIZE = 8;
    private static final short CONTENT_MOVING = 0x80;
    private static final short BARS_OVERLAY = 0x100;
    private static final short SCROLLABLE = 8;
    private static final short BARS_ENABLED = 4;
    private static final short ANIMATED = 2;
    private static final short SCROLL_BARS_FOCUSABLE = 1;

    /**
     * Bars are focusable and scrolling is allowed by default. The view is created last because
     * setView reads this.view, which starts out null.
     */
    public ScrollPane() {
        flags7 |= SCROLL_BARS_FOCUSABLE;
        flags7 |= SCROLLABLE;
        setView(createView());
    }

    /**
     * Adjusts the size by reducing the scroll bars and borders.
     * 
     * @param bounds Current bounds of the scrolling area.
     * @param hscroll Is there a horizontal scroll bar.
     * @param vscroll Is there a vertical scroll bar.
     * @param barSize The bar sizes
     * @return The reduced size
     */
    public final Dimension subtractBars(Dimension bounds, boolean hscroll, boolean vscroll, int barSize) {
        // Works on a copy so the caller's dimension is never altered. Both axes are clamped at
        // zero, so a bar wider than the bounds yields an empty area rather than a negative size.
        Dimension size = new Dimension(bounds);
        Padding border = getInsets();

        if (hscroll) {
            // A horizontal bar takes height, and the vertical border is removed together with it.
            // For example, height 100, bar 8 and border height 4 gives 92.
            size.height -= barSize + border.getHeight();
        }

        if (vscroll) {
            size.width -= barSize + border.getWidth();
        }

        if (size.width < 0) {
            size.width = 0;
        }

        if (size.height < 0) {
            size.height = 0;
        }

        return size;
    }

    /**
     * Adjusts the size by adding the scroll bars and borders.
     * 
     * @param bounds Scroll pane bounds without borders and bars.
     * @param hscroll Is there a horizontal scroll bar.
     * @param vscroll Is there a vertical scroll bar.
     * @param barSize The bar sizes
     * @return The enlarged size
     */
    public final Dimension addBars(Dimension bounds, boolean hscroll, boolean vscroll, int barSize) {
        // The inverse of subtractBars, except that nothing is clamped. The caller's dimension is
        // copied and left unchanged.
        Dimension size = new Dimension(bounds);
        Padding border = getInsets();

        if (hscroll) {
            size.height += barSize + border.getHeight();
        }

        if (vscroll) {
            size.width += barSize + border.getWidth();
        }

        return size;
    }

    /**
     * Creates the inner scrolling area.
     */
    public ScrollPanel createView() {
        return new ScrollPanel();
    }

    /**
     * Returns the child widget of the scrolling area.
     */
    public final BaseWidget getContent() {
        return view.content;
    }

    /**
     * Sets the child contents of the scrolling area.
     */
    public final void setContent(BaseWidget view) {
        this.view.setContent(view);
    }

    /**
     * Sets the navigator object.
     */
    public final void setNavigator(TrackListener navigator) {
        view.listener = navigator;
    }

    /**
     * Sets the inner scrolling area widget.
     * 
     * @param view
     *        New scrolling area widget.
     */
    public final void setView(ScrollPanel view) {
        // Assigning the same view again is a no-op, so it does not trigger a relayout.
        if (this.view != view) {
            BaseWidget oldContent = null;
            TrackListener oldNavigator = null;

            if (this.view != null) {
                // The content and navigator are taken from the old view before it is detached, so
                // that they carry over to the new one.
                oldContent = this.view.content;
                oldNavigator = this.view.listener;

                this.removeChild(this.view);
            }

            this.view = view;

            if (this.view != null) {
                // A null anchor puts the view before every other child, so the bars added later
                // with insertChildAfter follow it.
                insertChildBefore(this.view, null);
                this.view.listener = oldNavigator;
                // This runs after the view is attached, so the content goes into a view that
                // already has its parent. When the old view was null, a null content is passed on.
                this.view.setContent(oldContent);
            }

            this.requestLayout();
        }
    }

    /**
     * Sets the vertical scroll bar of this scroll pane.
     * 
     * @param newBar
     *        New vertical scroll bar.
     */
    public final void setVerticalBar(ScrollBar newBar) {
        if (verticalBar != newBar) {
            BaseWidget oldBar = verticalBar;

            if (oldBar != null) {
                removeChild(oldBar);
            }

            verticalBar = newBar;

            if (verticalBar != null) {
                // The bar is placed directly after the view among the children.
                insertChildAfter(verticalBar, view);
                // matchesValue compares this action with ==, so it must stay the identical string
                // literal.
                verticalBar.action = "mobile.ui.scroller";
                verticalBar.target = this;
                verticalBar.setSuppressed(true);
                verticalBar.setAttached(false);

                // The bar's selectability follows SCROLL_BARS_FOCUSABLE only when the bar is
                // attached. Changing the flag later does not update bars that already exist.
                if ((flags7 & SCROLL_BARS_FOCUSABLE) != 0) {
                    verticalBar.setSelectable(true);
                } else {
                    verticalBar.setSelectable(false);
                }
            }

            requestLayout();
        }
    }

    /**
     * Returns <code>true</code> if this scroll pane has a vertical
     * scroll bar.
     */
    public final boolean hasVerticalBar() {
        return verticalBar != null;
    }

    /**
     * Sets the visibility of the vertical scroll bar.
     * 
     * @param visible
     *        True when bar is displayed, false when bar is hidden
     */
    public final void setVerticalBarVisible(boolean visible) {
        if (visible) {
            if (verticalBar == null) {
                // A bar is only created when none exists, so repeated calls keep the current bar.
                setVerticalBar(UiFactory.createScrollBar());
            }
        } else {
            if (verticalBar != null) {
                setVerticalBar((ScrollBar) null);
            }
        }
    }

    /**
     * Sets the size of the scroll bars in pixels.
     */
    public final void setBarSize(int size) {
        if (barSize != size) {
            // Negative sizes are stored as zero. The value is narrowed to short.
            barSize = (short) Math.max(size, 0);

            if (horizontalBar != null || verticalBar != null) {
                // The layout is invalidated only when
                // there are any scroll bars.
                requestLayout();
                repaint();
            }
        }
    }

    public final boolean isBarsEnabled() {
        return (flags7 & BARS_ENABLED) != 0;
    }

    public final void setBarsEnabled(boolean enabled) {
        if (enabled) {
            if (horizontalBar != null) {
                // A bar is shown only while it is enabled, as updateBars does when bars are
                // enabled.
                horizontalBar.setHidden(!horizontalBar.isEnabled());
            }

            if (verticalBar != null) {
                verticalBar.setHidden(!verticalBar.isEnabled());
            }

            flags7 |= BARS_ENABLED;
        } else {
            if (horizontalBar != null) {
                horizontalBar.setHidden(false);
            }

            if (verticalBar != null) {
                verticalBar.setHidden(false);
            }

            flags7 &= ~BARS_ENABLED;
        }
    }

    public final boolean isBarsOverlay() {
        return (flags7 & BARS_OVERLAY) != 0;
    }

    /**
     * Sets the overlay mode. In overlay mode, the scroller is rendered over the
     * contents of the scroll pane and its bounds do not resize the contents.
     * 
     * @param overlay
     *        True to use overlay mode, false to alter the viewport size
     */
    public final void setBarsOverlay(boolean overlay) {
        if (overlay) {
            flags7 |= BARS_OVERLAY;
            // Overlay mode always clears the fixed-view state. Leaving overlay mode does not
            // restore it.
            setViewFixed(false);
        } else {
            flags7 &= ~BARS_OVERLAY;
        }

        this.requestLayout();
        this.repaint();
    }

    public final boolean isAnimated() {
        return (flags7 & ANIMATED) != 0;
    }

    public final void setAnimated(boolean animated) {
        if (animated) {
            flags7 |= ANIMATED;
        } else {
            flags7 &= ~ANIMATED;
        }
    }

    public final boolean isScrollable() {
        return (flags7 & SCROLLABLE) != 0;
    }

    public final void setScrollable(boolean scrollable) {
        if (scrollable) {
            flags7 |= SCROLLABLE;
        } else {
            flags7 &= ~SCROLLABLE;
        }
    }

    public final void setViewFixed(boolean fixed) {
        view.animating = fixed;
    }

    public final Rect getViewArea() {
        return view.getVisibleRect();
    }

    /**
     * Updates the scroll bars from the position and size of the scrolling area.
     * 
     * @param panel
     *        The scrolling area that has changed.
     */
    public final void updateBars(ScrollPanel panel) {
        // The flag is read once, so both bars see the same setting.
        boolean barsEnabled = (flags7 & BARS_ENABLED) != 0;

        // Updates caused by dragging a bar are ignored
        if (panel == view && (flags7 & CONTENT_MOVING) == 0) {
            int scrollX;
            int scrollY;
            int viewWidth;
            int viewHeight;
            BaseWidget content;

            if (panel != null) {
                scrollX = panel.absX;
                scrollY = panel.absY;
                viewWidth = panel.width;
                viewHeight = panel.height;
                content = panel.content;
            } else {
                scrollX = 0;
                scrollY = 0;
                viewWidth = 0;
                viewHeight = 0;
                content = null;
            }

            int contentX;
            int contentY;
            int contentWidth;
            int contentHeight;

            if (content != null) {
                contentX = content.x;
                contentY = content.y;
                contentWidth = content.width;
                contentHeight = content.height;
            } else {
                contentX = 0;
                contentY = 0;
                contentWidth = 0;
                contentHeight = 0;
            }

            if (horizontalBar != null) {
                boolean enabled = true;

                // A bar is enabled only when the content is wider than the view. Checking for zero
                // also keeps the divisions below from dividing by zero.
                if (contentWidth != 0 && contentWidth > viewWidth) {
                    // The position is the scroll offset as a fraction of the scrollable range, and
                    // the thumb size is the fraction of the content that is visible. For example,
                    // scrollX 50, contentX 0, content width 300 and view width 100 give a position
                    // of 0.25 and a thumb of 0.33.
                    horizontalBar.setPositionAndProportion((float) (scrollX - contentX) / (contentWidth - viewWidth),
                            (float) viewWidth / contentWidth);
                } else {
                    enabled = false;
                }

                horizontalBar.setEnabled(enabled);

                if (barsEnabled) {
                    horizontalBar.setHidden(!enabled);
                }
            }

            if (verticalBar != null) {
                boolean enabled = true;

                if (contentHeight != 0 && contentHeight > viewHeight) {
                    verticalBar.setPositionAndProportion((float) (scrollY - contentY) / (contentHeight - viewHeight),
                            (float) viewHeight / contentHeight);
                } else {
                    enabled = false;
                }

                verticalBar.setEnabled(enabled);

                if (barsEnabled) {
                    verticalBar.setHidden(!enabled);
                }
            }
        }
    }

    public void layout() {
        Rect rect = new Rect();
        Rect bounds = this.getContentBounds();
        int width = bounds.width;
        int height = bounds.height;
        int xOffset = 0;
        int yOffset = 0;

        int barSize = this.barSize;
        boolean overlay = this.isBarsOverlay();

        if (verticalBar != null) {
            // The vertical bar sits against the right edge. It is shortened when a horizontal bar
            // fills the bottom-right corner.
            rect.x = bounds.x + width - barSize;
            rect.y = bounds.y;
            rect.width = barSize;
            rect.height = height;

            if (horizontalBar != null) {
                rect.height -= barSize;
            }

            verticalBar.setBounds(rect);

            // The view does not occupy the bar space
            // in overlay mode.
            if (!overlay) {
                xOffset += barSize;
            }
        }

        if (horizontalBar != null) {
            rect.x = bounds.x;
            rect.y = bounds.y + height - barSize;
            rect.width = width;

            if (verticalBar != null) {
                rect.width -= barSize;
            }

            rect.height = barSize;
            horizontalBar.setBounds(rect);

            // The view does not occupy the bar space
            // in overlay mode.
            if (!overlay) {
                yOffset += barSize;
            }
        }

        // Without overlay the view shrinks by each bar that is present. In overlay mode it covers
        // the full content bounds.
        view.setBounds(bounds.x, bounds.y, width - xOffset, height - yOffset);
    }

    private int getVerticalStep() {
        int viewHeight = this.view.height;

        // One step is 90% of the visible size, so some context stays on screen. The minimum of 1
        // ensures that a very small view still moves. For example, a height of 200 gives a step of
        // 180.
        return Math.max(viewHeight * 90 / 100, 1);
    }

    private int getHorizontalStep() {
        int viewWidth = this.view.width;

        return Math.max(viewWidth * 90 / 100, 1);
    }

    public final boolean acceptsFocus() {
        return true;
    }

    public final boolean scrollDown() {
        if (this.canScrollVertically()) {
            Point handle = this.view.getScreenLocation();
            handle.y += this.getVerticalStep();

            // Returns whether moveTo reports that the view moved.
            return this.view.moveTo(handle, this.isAnimated());
        }

        return false;
    }

    public final boolean scrollUp() {
        if (this.canScrollVertically()) {
            Point handle = this.view.getScreenLocation();
            handle.y -= this.getVerticalStep();

            return this.view.moveTo(handle, this.isAnimated());
        }

        return false;
    }

    public final boolean scrollLeft() {
        if (this.canScrollHorizontally()) {
            Point handle = this.view.getScreenLocation();
            handle.x -= this.getHorizontalStep();

            return this.view.moveTo(handle, this.isAnimated());
        }

        return false;
    }

    public final boolean scrollRight() {
        if (this.canScrollHorizontally()) {
            Point handle = this.view.getScreenLocation();
            handle.x += this.getHorizontalStep();

            return this.view.moveTo(handle, this.isAnimated());
        }

        return false;
    }

    public void dispatchCommand(Event key) {
        boolean pass = true;

        switch (key.keyCode) {
            // Negative key codes map to directions: -1 up, -2 down, -3 left, -4 right. A key is
            // passed to the superclass only when no scroll happened, so focus can move on at an
            // edge.
            case -1:
                pass = !this.scrollUp();
                break;

            case -2:
                pass = !this.scrollDown();
                break;

            case -3:
                pass = !this.scrollLeft();
                break;

            case -4:
                pass = !this.scrollRight();
                break;
        }

        if (pass) {
            super.dispatchCommand(key);
        }
    }

    public final boolean matchesValue(String bar, Actionable source) {
        // The action string is compared by identity, so only the literal assigned in
        // setVerticalBar matches.
        if ("mobile.ui.scroller" == bar) {
            this.flags7 |= CONTENT_MOVING;

            Rect contentBounds;
            Rect viewBounds;

            if (this.view != null) {
                viewBounds = this.view.getScreenBounds();
                contentBounds = this.view.getContentBounds2();
            } else {
                viewBounds = new Rect();
                contentBounds = new Rect();
            }

            // Move the content according to the bar position.
            if (source == this.horizontalBar) {
                float position = this.horizontalBar.position;
                Point handle;

                (handle = new Point()).x = (int) (position * (contentBounds.width - viewBounds.width));
                handle.x += contentBounds.x;
                handle.y = this.view.getScreenLocation().y;

                this.view.moveTo(handle, false);
            } else if (source == this.verticalBar) {
                float position = this.verticalBar.position;
                Point handle;

                (handle = new Point()).y = (int) (position * (contentBounds.height - viewBounds.height));
                handle.y += contentBounds.y;
                handle.x = this.view.getScreenLocation().x;

                this.view.moveTo(handle, false);
            }

            // The flag is cleared again here; it only needs to be set while moveTo runs.
            this.flags7 &= ~CONTENT_MOVING;
            return true;
        }

        return false;
    }

    public final boolean canScrollHorizontally() {
        BaseWidget content = this.getContent();

        if (content == null) {
            return false;
        }

        if (!this.isScrollable()) {
            return false;
        }

        // Content that is no wider than the view cannot scroll, which matches the disabled bar
        // hidden by updateBars.
        if (content.width <= this.view.width) {
            return false;
        }

        return true;
    }

    public final boolean canScrollVertically() {
        BaseWidget content = this.getContent();

        if (content == null) {
            return false;
        }

        if (!this.isScrollable()) {
            return false;
        }

        if (content.height <= this.view.height) {
            return false;
        }

        return true;
    }

    public final void refreshView() {
        this.view.cancelAnimation();
    }

    public void applyStyleState() {
        super.applyStyleState();
        // These style values are applied on every style change, so they replace anything that was
        // set earlier through the setters.
        this.setBarsEnabled(styleState.getBoolean(-2147483574, true));
        this.setBarsOverlay(styleState.getBoolean(-2147483571, false));
        this.setBarSize(styleState.getIntOr(-2147483570, true, INITIAL_BARBAR_SIZE));
    }
}
