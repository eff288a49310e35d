/*
 * Hosts a Menu inside an animated scroll pane, places it around an anchor point within the padded
 * main screen area, and drives a separate panel that draws an arrow from the menu toward that
 * point. setAnchor attaches the menu as the pane's content, navigator and focus widget. showAt
 * creates a fresh ArrowPopup, sizes the menu, clamps it to the screen and adds a vertical scroll
 * bar when it is too tall, then passes the final bounds to the popup. applyStyleState loads up to
 * five arrow images. dismiss brings the host to the front and shows the arrow; reveal hides the
 * arrow, the host and any open panel.
 */
package unnamed;

public final class ContextMenuHost extends ContextPanel {
    /**
     * The padding around the view.
     */
    private static final Padding menuPadding = new Padding(8, 8, 4, 8);

    /**
     * The menu view. This one scrolls the actual menu.
     */
    private ScrollPane menuView;

    /**
     * The menu passed to us.
     */
    private Menu anchorItem;

    /**
     * The popup, null until the menu was shown.
     */
    private ArrowPopup popup;

    /**
     * Creates a new MenuHost
     */
    public ContextMenuHost() {
        super(256, 5000);
        menuView = new ScrollPane();
        menuView.setAnimated(true);

        // The scroll pane is the host's only child; the menu itself is placed inside it by
        // setAnchor.
        addChild(menuView);
    }

    private void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    private void revealPopup() {
        if (popup != null) {
            popup.setHidden(true);
        }
    }

    /**
     * Set the anchor for this popup.
     */
    public final void setAnchor(Menu menu) {
        // Passing the current menu again does nothing. The old menu is fully detached before the
        // new one is attached, so the pane never keeps a stale navigator or focus; passing null
        // only detaches.
        if (anchorItem != menu) {
            if (anchorItem != null) {
                // detach old menu
                menuView.setContent((Widget) null);
                menuView.setNavigator((TrackListener) null);
                setFocusWidget((Widget) null);
            }

            anchorItem = menu;

            if (anchorItem != null) {
                // attach anchor item
                menuView.setContent(anchorItem);
                menuView.setNavigator(anchorItem);
                setFocusWidget(anchorItem);
            }
        }
    }

    /**
     * Sets the anchor image.
     */
    private void setPopupItem(Bitmap item, int state) {
        // Dereferences popup, so showAt must already have created it.
        popup.setItem(item, state);
    }

    /**
     * Arrow image drawn between the menu and its anchor point.
     */
    private final class ArrowPopup extends ContextPanel {
        /**
         * The bounds of the menu.
         */
        private int left;

        /**
         * Together with left, right and bottom this forms the menu rectangle from setArrowBounds;
         * right and bottom are exclusive, computed as left + width and top + height.
         */
        private int top;

        private int right;

        private int bottom;

        /**
         * The side at which the arrow is displayed.
         */
        private int side;

        /**
         * The anchor point.
         */
        private Point anchor;

        /**
         * Images, one per side.
         */
        private Bitmap[] items;

        /**
         * The side is fixed once from anchorMode. It also indexes items, whose slot 0 serves as
         * the fallback image.
         */
        ArrowPopup(Point anchor, int anchorMode) {
            super(256, 5001);
            items = new Bitmap[5];
            side = sideFor(anchorMode);
            this.anchor = anchor;
        }

        /**
         * The first matching bit wins, in the order 4, 8, 0x20, 0x10. For example, mode 0x14 has
         * both 4 and 0x10 set and yields 3. A mode with none of these bits yields 0.
         */
        private int sideFor(int mode) {
            if ((mode & 4) != 0) {
                return 3;
            } else if ((mode & 8) != 0) {
                return 4;
            } else if ((mode & 0x20) != 0) {
                return 1;
            } else if ((mode & 0x10) != 0) {
                return 2;
            }
            return 0;
        }

        /**
         * Sizes this panel to the bitmap, moves it to the origin computeOrigin derives for the
         * current side, and draws the bitmap as the background.
         */
        private void applyItem(Bitmap item) {
            short w = item.width;
            short h = item.height;
            setSize(w, h);

            final Point p = computeOrigin(w, h);
            setLocation(p);

            // draw composited item
            CompositeCell cell = new CompositeCell(item, 3, null);
            setBackground(cell);
            setBackgroundEnabled(true);
        }

        /**
         * Test if the item fits vertically.
         */
        private boolean fitsVertically(int h) {
            // The arrow is centred on anchor.y and must lie inside the menu's vertical span; for
            // example, anchor.y 100 and h 20 span 90 to 110.
            final int head = anchor.y - h / 2;
            final int tail = anchor.y + h / 2;
            return top <= head && bottom >= tail;
        }

        /**
         * Test if the item fits horizontally.
         */
        private boolean fitsHorizontally(int w) {
            final int head = anchor.x - w / 2;
            final int tail = anchor.x + w / 2;
            return left <= head && right >= tail;
        }

        private boolean canFit(Bitmap item) {
            if (item == null) {
                return false;
            }

            // Sides 3 and 4 put the arrow beside the menu, so only its height is checked; the
            // other sides are checked by width. A null image never fits, so dismiss then shows
            // nothing.
            if (side == 3 ||
                    side == 4) {
                return fitsVertically(item.height);
            } else {
                return fitsHorizontally(item.width);
            }
        }

        private Bitmap selectItem() {
            return items[side] != null ? items[side] : items[0];
        }

        private Point computeOrigin(int w, int h) {
            final Point p = new Point();
            final int border = arrowOffset();
            // Side 3 ends the arrow at the left edge, overlapping the border. For example, left
            // 50, border 2 and w 10 give x 42. Side 4 starts at the right edge, sides 0 and 1 hang
            // below the bottom, and side 2 sits above the top.
            if (side == 3) {
                p.x = left + border - w;
                p.y = anchor.y - h / 2;
            } else if (side == 4) {
                p.x = right - border;
                p.y = anchor.y - h / 2;
            } else if (side == 1 || side == 0) {
                p.x = anchor.x - w / 2;
                p.y = bottom - border;
            } else if (side == 2) {
                p.x = anchor.x - w / 2;
                p.y = top + border - h;
            }
            return p;
        }

        /**
         * Returns the width of the host's border on the arrow's side.
         */
        private int arrowOffset() {
            // Falls back to 0 when the host has no decoration, and for side 0.
            int border = 0;
            final Decoration ref = ContextMenuHost.this.border;
            if (ref != null) {
                switch (side) {
                    case 1:
                        border = ref.getItemWidth(4);
                        break;
                    case 2:
                        border = ref.getItemWidth(1);
                        break;
                    case 3:
                        border = ref.getItemWidth(8);
                        break;
                    case 4:
                        border = ref.getItemWidth(2);
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
            return border;
        }

        /**
         * Show if it fits.
         */
        public final void dismiss() {
            final Bitmap item = selectItem();
            // Leaves the panel's hidden state unchanged when the image does not fit.
            if (canFit(item)) {
                applyItem(item);
                setHidden(false);
            }
        }

        /**
         * Update the bounds.
         */
        public final void setArrowBounds(int x, int y, int width, int height) {
            left = x;
            top = y;
            right = left + width;
            bottom = top + height;
        }

        /**
         * Update the item.
         */
        public final void setItem(Bitmap item, int state) {
            // Indexes a five-slot array, so state must be 0 to 4.
            items[state] = item;
        }
    }

    /**
     * Displays the menu at the given x/y location in absolute coordinates. The menu will not
     * displace the coordinate unless necessary to position it on screen.
     */
    public final void showAt(final Point point, final int anchorMode) {
        // Each call replaces the popup, so a new side and anchor take effect.
        popup = new ArrowPopup(point, anchorMode);

        // the obtained bounds should refer to only the main area
        Rect main = ScreenLayout.getInstance().getMainArea();
        main.insetBy(menuPadding);

        // Derives three styles from the menu's styleId: one for an open panel, one for this host,
        // and one for the vertical scroll bar.
        int state = anchorItem.styleId;
        if (panelOpen) {
            final int sub = IdCodec.withSub(state, 35);
            panel.setStyle(sub);
        }
        final int sub = IdCodec.withSub(state, 0);
        this.setStyle(sub);

        final int sub2 = IdCodec.withSub(state, 13);

        // the size requested by our menu, padded
        anchorItem.applyDefaultSize();
        final short w = menuView.barSize;
        Dimension size = menuView.addBars(anchorItem.getSize(), false, false, w);

        // Adds the host's insets, so size is the host's outer size.
        Padding padding = getInsets();
        size.width += padding.getWidth();
        size.height += padding.getHeight();

        // compute the absolute coordinates
        int startx = point.x;
        int starty = point.y;

        // Bit 8 makes the point the right edge and bit 1 the horizontal centre; otherwise it is
        // the left edge.
        if ((anchorMode & 8) != 0) {
            startx = point.x - size.width;
        } else if ((anchorMode & 1) != 0) {
            startx = point.x - (size.width >>> 1);
        }

        // starty is the menu's bottom edge. Bit 0x10 places the menu below the point, for example
        // y 200 and height 80 give bottom 280. Bit 2 centres it, and otherwise the menu ends at
        // the point.
        if ((anchorMode & 0x10) != 0) {
            starty = point.y + size.height;
        } else if ((anchorMode & 2) != 0) {
            starty = point.y + (size.height >>> 1);
        }

        // These clamps keep the start inside the main area; a bottom above the top of the area is
        // moved so the menu's top meets main.y.
        if (startx >= main.getRight()) {
            startx = main.getRight() - size.width - 1;
        }

        if (startx < main.x) {
            startx = main.x;
        }

        if (starty < main.y) {
            starty = main.y + size.height;
        }

        if (starty >= main.getBottom()) {
            starty = main.getBottom() - 1;
        }

        // determine clipping
        final int diffy = Math.max(size.height - (starty - main.y), 0);
        final int diffx = Math.max(size.width - (main.getRight() - startx), 0);
        if (diffy != 0 || diffx != 0) {
            // the full menu does not fit on screen
            final int followy = Math.min(starty + diffy, main.getBottom());
            final int raw = followy - main.y;

            // When even that height is too small, the height is capped to raw and the size is
            // measured again with the vertical bar, which changes the width.
            final boolean truth = raw < size.height;
            final int output = truth ? raw : size.height;
            menuView.setVerticalBarVisible(truth);

            if (truth) {
                // measure again with the vertical bar
                size = menuView.addBars(anchorItem.getSize(), false, true, w);
                size.width += padding.getWidth();
                size.height += padding.getHeight();
                menuView.verticalBar.setStyle(sub2);
            }

            // Shifts left by any remaining width overflow, but never left of main.x; the width is
            // then capped to what remains up to the right edge.
            final int left = Math.max(startx -
                    Math.max(size.width -
                            (main.getRight() - startx), 0), main.x);

            final boolean output2 = main.getRight() - left < size.width;
            final int diffx2 = main.getRight() - left;
            final int output3 = output2 ? diffx2 : size.width;

            final int outputy = followy - output;
            this.setBounds(left, outputy, output3, output);

            popup.setArrowBounds(left, outputy, output3, output);
            menuView.setBounds(getContentBounds());

            // Gives the menu the pane's view width so it fills the area beside the scroll bar.
            anchorItem.setSize(menuView.view.width, anchorItem.height);
        } else {
            // Without overflow the menu keeps its size and its top is the bottom edge minus its
            // height.
            int top = starty - size.height;

            this.setBounds(startx, top, size.width, size.height);

            popup.setArrowBounds(startx, top, size.width, size.height);
            menuView.setBounds(getContentBounds());
        }
    }

    /**
     * Presses inside the bounds are ignored here; any press outside closes the menu.
     */
    public final void handlePointerDown(Event event) {
        // close the menu on pointer input outside of it
        final Point mp = event.region;
        final Rect bounds = getBounds();
        if (!bounds.containsPoint(mp)) {
            anchorItem.close(true);
        }
    }

    public final void onHide() {
        Widget.dispatchGlobalEvent();
    }

    public final void onShow() {
        dispatchEvent(504);
    }

    /**
     * @inheritDoc
     */
    public final boolean isTransparent() {
        return true;
    }

    public final void layout2(Rect bounds) {
        // do nothing as showAt() takes care of resizing and positioning the view.
    }

    /**
     * Slots 0 to 4 match the sides used by ArrowPopup. Bars default to enabled and not overlaid,
     * with a size of 8.
     */
    public final void applyStyleState() {
        super.applyStyleState();
        setPopupItem(styleState.getUrl(-2147483558), 0);
        setPopupItem(styleState.getUrl(-2147483557), 1);
        setPopupItem(styleState.getUrl(-2147483556), 2);
        setPopupItem(styleState.getUrl(-2147483555), 3);
        setPopupItem(styleState.getUrl(-2147483554), 4);

        menuView.setBarsEnabled(styleState.getBoolean(-2147483574, true));
        menuView.setBarsOverlay(styleState.getBoolean(-2147483571, false));
        menuView.setBarSize(styleState.getIntOr(-2147483570, true, 8));
    }

    public final void dismiss() {
        if (panelOpen) {
            // An open panel is moved to another layer and dismissed before the host comes to the
            // front.
            panel.setLayer(3999);
            panel.dismiss();
        }
        bringToFront();
        dismissPopup();
    }

    /**
     * The arrow is hidden before the host, and an open panel is handled last.
     */
    public final void reveal() {
        revealPopup();
        setHidden(true);
        if (panelOpen) {
            panel.reveal();
        }
    }
}
