/*
 * Keeps a list of windows ordered by their height2 value, tracks which window has pointer focus
 * and which has key focus, routes input events, and collects screen areas to repaint and to flush.
 * Events enter through dispatchEvent and go either to a registered event target, chosen by a bit
 * mask, or to the windows: key-style events walk the focus chain, and pointer events stick to the
 * window hit by the press. Painting is two-phase: addDirtyRect and addPendingRect grow bounding
 * boxes, then flushDirty repaints the dirty box and copies the union of both boxes to the canvas.
 * setSize tells listeners before and after a resize, decides compact mode and overlay visibility,
 * and lays out every window. Panels, the title dialog and the overlay are tracked with a map and
 * two nesting counters.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Deals with all UI related aspects in engine including repainting, resizing, key handling.
 */
public final class WidgetManager implements Committable {
    private ScreenCanvas canvas;
    private UiFactory uiFactory;
    public Graphics graphics;
    /**
     * Sorted ascending by height2, with only the first widgetCount slots in use; higher indexes
     * are painted later and searched first, so the last entry is the topmost window.
     */
    private Window[] widgets;
    private int widgetCount;
    /**
     * Window that took the last pointer press; later move, hold and flick events go to it, and
     * release or cancel delivers one more event and then clears it.
     */
    private Window dragTarget;
    public Window pointerFocus;
    public Window keyFocus;
    /**
     * Maps each opened panel item to its ItemHolder; an item opened a second time replaces its
     * earlier holder.
     */
    private Hashtable panelMap;
    private ItemHolder topPanel;
    private ContentPanel titleDialog;
    /**
     * Count of showTitle calls not yet matched by hideTitle; only the step from 0 to 1 shows the
     * dialog and only the return to 0 dismisses it.
     */
    private int titleDepth;
    private ToggleableFrame overlay;
    private int overlayDepth;
    /**
     * Passed to every paintTree call as the clip argument.
     */
    private Rect dirtyClip;
    /**
     * Bounding box of the areas to repaint; a width or height of 0 or less means empty.
     */
    private Rect dirtyRegion;
    /**
     * Bounding box of the areas that are only copied to the screen; flushDirty joins it with
     * dirtyRegion for the flush but never repaints it.
     */
    private Rect pendingRegion;
    private Rect screenRect;
    /**
     * Largest screen area seen so far, never lowered; setSize compares the current area against it
     * to choose compact mode.
     */
    private int maxArea = 0;
    private DeviceProfile displaySettings;
    private boolean compactMode;
    /**
     * True only while the body of setSize runs.
     */
    private boolean resizing;
    /**
     * Read from configuration in onConfigChanged; when true, flushDirty flushes the whole canvas
     * instead of the joined box.
     */
    private boolean fullscreenFlush;

    /**
     * Receives every event of types 1 to 8 whose bit is set in eventMask, bypassing the window
     * routing.
     */
    private BaseWidget eventTarget;

    /**
     * Bit n set means event type n goes to eventTarget; setEventTarget keeps only bits 1 to 8.
     */
    private int eventMask;
    /**
     * Starts at -1; flushDirty copies to the canvas only once beginBatch has raised it to 0 or
     * more.
     */
    private int batchDepth;

    public WidgetManager(ScreenCanvas canvas, UiFactory factory) {
        this.canvas = canvas;
        this.graphics = canvas.getGraphics();
        this.uiFactory = factory;
        // With batchDepth at -1, painting still updates the off-screen graphics, but nothing is
        // flushed until beginBatch is called.
        this.batchDepth = -1;
        // Small starting capacity; addWidget doubles it when full.
        this.widgets = new Window[2];
        this.widgetCount = 0;
        this.panelMap = new Hashtable();
        this.pendingRegion = new Rect();
        this.dirtyRegion = new Rect();
        this.dirtyClip = new Rect();
        this.screenRect = new Rect();
        this.screenRect.width = canvas.getWidth();
        this.screenRect.height = canvas.getHeight();
        // Seeds maxArea with the starting screen area, so the first resize compares against the
        // starting size.
        this.maxArea = this.screenRect.getArea();
        this.displaySettings = (DeviceProfile) CacheManager.getOrCreateCache(10);
        this.compactMode = false;
        // Theme changes arrive through onNotification, which rethemes the windows and the overlay.
        EventBus.getInstance().addListener(this, "com.altarel.mobile.ui.themeChanged");
        this.updateCacheSize();

        AppConfig config = AppConfig.getInstance();
        // Applies the current configuration once so fullscreenFlush is set before the first flush.
        this.onConfigChanged(config);
    }

    // Sets the repeat size to 3% of the larger screen side, clamped to the range 5..16
    private void updateCacheSize() {
        int size = Math.max(screenRect.width, screenRect.height);
        // Divides before multiplying, so the percentage is truncated: 320 gives 3*3 = 9, 480 gives
        // 12, 720 gives 21 and is cut to 16, and 199 gives 3 and is raised to 5.
        int repeatSize = (size / 100) * 3;
        if (repeatSize < 5) {
            repeatSize = 5;
        }
        if (repeatSize > 16) {
            repeatSize = 16;
        }

        Event.setRepeatDelay(repeatSize);
    }

    // Marks the entire screen as dirty
    public final void repaintAll() {
        addDirtyRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
    }

    // Add dirty rectangle to UI system
    public final void addDirtyRect(int x, int y, int width, int height) {
        // A negative x or y is moved to 0 with width and height left as given; then the far edges
        // are cut at the screen size, so x=200, width=100 on a 240-wide screen gives width 40.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        if (x + width > screenRect.width) {
            width = screenRect.width - x;
        }
        if (y + height > screenRect.height) {
            height = screenRect.height - y;
        }

        // Areas that end up empty or lie fully off-screen are dropped and leave dirtyRegion
        // unchanged.
        if (width <= 0 || height <= 0) {
            return;
        }

        // An empty region is replaced outright rather than joined, so its zero origin never
        // stretches the box to the top-left corner.
        if (dirtyRegion.width <= 0 || dirtyRegion.height <= 0) {
            dirtyRegion.x = x;
            dirtyRegion.y = y;
            dirtyRegion.width = width;
            dirtyRegion.height = height;
        } else {
            // Figure out union of dirty areas
            int left = Math.min(dirtyRegion.x, x);
            int top = Math.min(dirtyRegion.y, y);

            int endX, endY;
            endX = Math.max(dirtyRegion.x + dirtyRegion.width, x + width);
            endY = Math.max(dirtyRegion.y + dirtyRegion.height, y + height);

            dirtyRegion.x = left;
            dirtyRegion.y = top;
            dirtyRegion.width = endX - left;
            dirtyRegion.height = endY - top;
        }
    }

    // Adds an area that is flushed to the screen without being repainted
    public final void addPendingRect(int x, int y, int width, int height) {
        int endY;
        int endX;

        // Uses the same clamping and bounding-box rules as addDirtyRect, but fills pendingRegion,
        // whose area is flushed by flushDirty without being repainted.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        if (x + width > screenRect.width) {
            width = screenRect.width - x;
        }
        if (y + height > screenRect.height) {
            height = screenRect.height - y;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        if (this.pendingRegion.width <= 0 || this.pendingRegion.height <= 0) {
            pendingRegion.x = x;
            pendingRegion.y = y;
            pendingRegion.width = width;
            pendingRegion.height = height;
            return;
        }

        int left = Math.min(pendingRegion.x, x);
        int top = Math.min(pendingRegion.y, y);

        endX = Math.max(pendingRegion.x + pendingRegion.width, x + width);
        endY = Math.max(pendingRegion.y + pendingRegion.height, y + height);

        pendingRegion.x = left;
        pendingRegion.y = top;
        pendingRegion.width = endX - left;
        pendingRegion.height = endY - top;
    }

    // Opens new top level panel
    public final ItemHolder openPanel(ContextPanel th) {
        // Listeners hear willOpen before the holder exists and before the panel opens; the new
        // holder becomes topPanel no matter what was on top before.
        EventBus.getInstance().notifyListeners("mobile.ui.panel.willOpen", th, this);

        ItemHolder panelRef = new ItemHolder();
        panelRef.item = th;

        this.panelMap.put(th, panelRef);
        this.topPanel = panelRef;
        th.open();

        return panelRef;
    }

    /**
     * Hides the item before announcing the close. topPanel is cleared only once no panels
     * remain in the map.
     */
    public final void closePanel(ItemHolder panelRef) {
        panelRef.item.setHidden(true);

        EventBus.getInstance().notifyListeners("mobile.ui.panel.didClose", panelRef.item, this);

        // When other panels remain in the map, topPanel is left as it is.
        this.panelMap.remove(panelRef.item);
        if (this.panelMap.isEmpty()) {
            this.topPanel = null;
        }
    }

    /**
     * Returns the holder only for a window that was opened through openPanel and is still in the
     * map; null and other windows give null.
     */
    private ItemHolder findPanel(Window top) {
        ItemHolder itemHolder = null;
        if (top != null) {
            itemHolder = (ItemHolder) this.panelMap.get(top);
        }

        return itemHolder;
    }

    /**
     * Only the outermost call builds and shows the dialog; the text and callback of nested calls
     * are ignored. The dialog is created once and then reused.
     */
    public final void showTitle(String text, DialogCommandListener cb) {
        this.titleDepth++;
        if (this.titleDepth > 1) {
            return;
        }
        if (this.titleDialog == null) {
            this.titleDialog = UiFactory.createProgressForm();
        }
        this.titleDialog.setTitle(text);

        // With a callback the dialog gets one button labeled with the soft-key name for -3;
        // without one, the buttons and callback left by an earlier call are cleared.
        if (cb != null) {
            titleDialog.addButton(uiFactory.getSoftKeyName(-3), 5, 0);
            titleDialog.callback = cb;
        } else {
            titleDialog.callback = null;
            titleDialog.clearButtons();
        }

        this.titleDialog.show();
    }

    /**
     * The dialog is dismissed only when the count drops to 0 or below, so every showTitle needs
     * exactly one hideTitle.
     */
    public final void hideTitle() {
        this.titleDepth--;
        if (this.titleDepth > 0) {
            return;
        }
        this.titleDialog.dismiss();
    }

    public final ToggleableFrame getOverlay() {
        int maxLayout;
        if (this.overlay == null) {
            // Created lazily; if overlays are already active, apply the current layout
            this.overlay = UiFactory.createNavBar();
            // The overlay factory may return null, so every user of the overlay checks for null.
            // Once created, the same frame is returned on each call.
            if (this.overlay != null && this.overlayDepth > 0) {
                maxLayout = this.computeFlags();
                this.overlay.setLayoutMode(maxLayout);
                this.overlay.setHidden(false);
            }
        }

        return this.overlay;
    }

    /**
     * Calls nest: only the transition from 0 to 1 applies the layout and calls setHidden(false),
     * and only the return to 0 in endOverlay calls setHidden(true).
     */
    public final void beginOverlay() {
        int layoutMFlags;
        ToggleableFrame frame;

        this.overlayDepth++;
        if (this.overlayDepth == 1) {
            // Flags are computed before getOverlay, so an overlay created here sees overlayDepth 1
            // and is set up twice with the same mode.
            layoutMFlags = this.computeFlags();
            frame = this.getOverlay();
            if (frame != null) {
                frame.setLayoutMode(layoutMFlags);
                frame.setHidden(false);
            }
        }
    }

    public final void endOverlay() {
        // No lower bound is enforced, so extra calls push the count below 0, and a matching number
        // of beginOverlay calls is then needed before the overlay shows again.
        this.overlayDepth--;
        if (this.overlayDepth == 0) {
            if (this.overlay != null) {
                this.overlay.setHidden(true);
            }
        }
    }

    /**
     * Joins the global ScreenLayout mode with the layout mode of the window that has key focus,
     * using 0 when nothing has key focus, through UiFactory.pickLayoutMode.
     */
    private int computeFlags() {
        ScreenLayout layout = ScreenLayout.getInstance();
        byte mode1 = layout.mode;

        int tmp = 0;
        Window focus = this.keyFocus;
        if (focus != null) {
            tmp = focus.getLayoutMode();
        }

        return UiFactory.pickLayoutMode(mode1, tmp);
    }

    private Window findPointerWidget() {
        Window activePointerWidget = null;
        // Scans from the topmost window down and returns the first that reports isEnabled2, or
        // null if none does.
        for (int i = this.widgetCount - 1; i >= 0; i--) {
            if (this.widgets[i].isEnabled2()) {
                activePointerWidget = this.widgets[i];
                break;
            }
        }
        return activePointerWidget;
    }

    private Window findKeyWidget() {
        Window activeKeyWidget = null;
        // Scans from the topmost window down and returns the first that reports isActivatable, or
        // null if none does.
        for (int i = this.widgetCount - 1; i >= 0; i--) {
            if (this.widgets[i].isActivatable()) {
                activeKeyWidget = this.widgets[i];
                break;
            }
        }
        return activeKeyWidget;
    }

    public final void setPointerFocus(Window widget) {
        // Setting the same window again does nothing; otherwise the old window is told resignKey
        // before the new one is told becomeKey.
        if (this.pointerFocus != widget) {
            if (this.pointerFocus != null) {
                this.pointerFocus.resignKey();
            }
            this.pointerFocus = widget;
            if (this.pointerFocus != null) {
                this.pointerFocus.becomeKey();
            }
        }
    }

    public final Window getTopWidget() {
        Window topWidget = null;
        if (this.topPanel != null) {
            topWidget = this.topPanel.item;
        }

        return topWidget;
    }

    public final void setKeyFocus(Window widget) {
        // Setting the same window again does nothing; otherwise the old window is told clearDirty
        // before the new one is told markDirty.
        if (this.keyFocus != widget) {
            if (this.keyFocus != null) {
                this.keyFocus.clearDirty();
            }
            this.keyFocus = widget;
            if (this.keyFocus != null) {
                this.keyFocus.markDirty();
            }
        }
    }

    public final void addWidget(Window widget) {
        int pos;
        Window item = null;

        // Grows only when full: a length of 0 becomes 4, and any other length doubles, so 2
        // becomes 4 and then 8.
        if (this.widgetCount == this.widgets.length) {
            Window[] wList;
            int tx;
            if (this.widgets.length == 0) {
                tx = 4;
            } else {
                tx = 2 * this.widgets.length;
            }

            wList = new Window[tx];
            if (this.widgets.length > 0) {
                System.arraycopy(this.widgets, 0, wList, 0, this.widgets.length);
            }
            this.widgets = wList;
        }

        short remoteHeight = widget.height2;

        // Stops at the first window with a larger height2, so equal values keep insertion order
        // and the newest sits above them: heights [1,3,3,5] plus 3 gives pos 3 and [1,3,3,3,5].
        for (pos = 0; pos < this.widgetCount; pos++) {
            item = this.widgets[pos];
            if (item.height2 > remoteHeight) {
                break;
            }
        }

        if (pos < this.widgetCount) {
            // Moves the tail one slot right; the growth step above ensures a free slot exists at
            // index widgetCount.
            System.arraycopy(this.widgets, pos, this.widgets, pos + 1, this.widgets.length - (pos + 1));
        }
        this.widgets[pos] = widget;
        this.widgetCount++;

        // The new window's bounds are marked dirty so it appears on the next flush.
        this.addDirtyRect(widget.x, widget.y, widget.width, widget.height);
    }

    private int indexOfWidget(Window widget) {
        int index = -1;
        // Compares by identity and returns -1 when the window is not in the list.
        for (int i = 0; i < this.widgetCount; i++) {
            if (this.widgets[i] == widget) {
                index = i;
                break;
            }
        }
        return index;
    }

    public final void removeWidget(Window widget) {
        int pos;
        Window nextPointer, nextKey;
        ItemHolder nextPanel;

        // Removing a window that is not in the list does nothing at all.
        pos = indexOfWidget(widget);
        if (pos == -1) {
            return;
        }

        // Marks the bounds before the window leaves the list, so whatever it covered is repainted.
        this.addDirtyRect(widget.x, widget.y, widget.width, widget.height);

        // Closes the gap and nulls the freed last slot so the removed window is not kept in the
        // array.
        System.arraycopy(this.widgets, pos + 1, this.widgets, pos, this.widgetCount - (pos + 1));
        this.widgetCount--;
        this.widgets[this.widgetCount] = null;

        // Update focus
        nextPanel = null;
        // New focus comes from the remaining windows; a panel found from the new pointer focus
        // wins over one found from the new key focus.
        if (this.pointerFocus == widget) {
            nextPointer = findPointerWidget();
            this.setPointerFocus(nextPointer);
            nextPanel = findPanel(nextPointer);
        }
        if (this.keyFocus == widget) {
            nextKey = findKeyWidget();
            this.setKeyFocus(nextKey);
            if (nextPanel == null) {
                nextPanel = findPanel(nextKey);
            }
        }
        // topPanel changes only when it was null or belonged to the removed window; it may become
        // null when neither focus changed or the new focus is not a panel.
        if (this.topPanel == null || this.topPanel.item == widget) {
            this.topPanel = nextPanel;
        }
    }

    /**
     * Type 10 resizes, type 9 repaints everything, and types 1 to 8 go to eventTarget when their
     * mask bit is set. A Window target gets handleEvent, and any other target gets the method for
     * that type. Without the bit, types 1 and 2 walk the windows, 3 picks dragTarget, 4, 7 and 8
     * go to dragTarget, and 5 and 6 end the drag.
     */
    public final void dispatchEvent(Event e) {
        int type = e.type;
        switch (type) {
            case 10: // size change
                // Exceptions from setSize are swallowed so that e.runPayload() still runs after a
                // failed resize.
                try {
                    this.setSize(e.x, e.y);
                } catch (Exception ex) {
                }
                e.runPayload();
                break;
            case 9: // repaint
                repaintAll();
                break;
            case 1:
                if (!this.isEventEnabled(type)) {
                    this.dispatchToWidgets(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.dispatchCommand(e);
                    }
                }
                break;
            case 2:
                if (!this.isEventEnabled(type)) {
                    this.dispatchToWidgets(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.dispatchInput(e);
                    }
                }
                break;
            case 3:
                if (!this.isEventEnabled(type)) {
                    this.dispatchPointerPressed(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.handlePointerDown(e);
                    }
                }
                break;
            case 4:
                if (!this.isEventEnabled(type)) {
                    this.dispatchPointerMoved(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.handlePointerMove(e);
                    }
                }
                break;
            case 5:
                if (!this.isEventEnabled(type)) {
                    this.dispatchPointerReleased(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.handlePointerUp(e);
                    }
                }
                break;
            case 6:
                if (!this.isEventEnabled(type)) {
                    this.dispatchPointerReleased(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.handlePointerCancel(e);
                    }
                }
                break;
            case 7:
                if (!this.isEventEnabled(type)) {
                    this.dispatchPointerMoved(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.handlePointerHold(e);
                    }
                }
                break;
            case 8:
                if (!this.isEventEnabled(type)) {
                    this.dispatchPointerMoved(e);
                } else {
                    if (this.eventTarget instanceof Window) {
                        ((Window) this.eventTarget).handleEvent(e);
                    } else {
                        this.eventTarget.handlePointerFlick(e);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void dispatchToWidgets(Event e) {
        // Order of handling: the state tracker menu, then pointer focus, then key focus if it
        // differs, then the remaining windows from the top that report isTransparent, skipping
        // both focus windows and the overlay. The first handleInput that returns true ends the
        // walk.
        MenuBuilder menu = GameMidlet.getInstance().stateTracker;
        if (menu != null && menu.canHandle(e)) {
            return;
        }

        if (this.pointerFocus != null) {
            if (this.pointerFocus.handleInput(e)) {
                return;
            }
        }

        if (this.pointerFocus != this.keyFocus && this.keyFocus != null) {
            if (this.keyFocus.handleInput(e)) {
                return;
            }
        }

        for (int i = this.widgetCount - 1; i >= 0; i--) {
            Window win = this.widgets[i];
            if (!win.isTransparent()) {
                continue;
            }
            if (win != this.pointerFocus && win != this.keyFocus && win != this.overlay) {
                if (win.handleInput(e)) {
                    return;
                }
            }
        }

        // If no window consumed the event, the pointer focus still receives it through handleEvent
        // as a last resort.
        if (this.pointerFocus != null) {
            this.pointerFocus.handleEvent(e);
        }
    }

    private void dispatchPointerPressed(Event e) {
        int i;
        Window win, target2;

        // Find the topmost widget that is hit
        target2 = null;
        // Hit test from the top down, skipping windows that report isHitTransparent, against the
        // event's region.
        for (i = this.widgetCount - 1; i >= 0; i--) {
            win = this.widgets[i];
            if (win.isHitTransparent()) {
                continue;
            }
            if (win.containsPoint(e.region)) {
                target2 = win;
                break;
            }
        }

        if (target2 != null) {
            // With no panel open, the hit window takes the press. With a panel open, only windows
            // reporting isTransparent take it directly, and any other hit is sent to the top
            // panel's window, which also becomes the drag target. When nothing is hit, nothing
            // receives the press.
            if (this.topPanel == null) {
                this.dragTarget = target2;
                this.dragTarget.handleEvent(e);
            } else {
                if (target2.isTransparent()) {
                    this.dragTarget = target2;
                    this.dragTarget.handleEvent(e);
                } else {
                    this.dragTarget = this.topPanel.item;
                    this.dragTarget.handleEvent(e);
                }
            }
        }
    }

    private void dispatchPointerReleased(Event e) {
        // The drag target gets the final event and is then cleared, so later move events are
        // ignored until the next press.
        if (this.dragTarget != null) {
            this.dragTarget.handleEvent(e);
            this.dragTarget = null;
        }
    }

    private void dispatchPointerMoved(Event e) {
        if (this.dragTarget != null) {
            this.dragTarget.handleEvent(e);
        }
    }

    private boolean isEventEnabled(int type) {
        boolean result = false;
        // Tests bit number type: type 3 checks 1 << 3 = 0x8.
        if ((this.eventMask & (1 << type)) != 0) {
            result = true;
        }
        return result;
    }

    public final void setEventTarget(BaseWidget e, int eventMask) {
        eventTarget = e;
        if (eventTarget != null) {
            // 0x1fe keeps bits 1 to 8, one per routable event type, so a mask of 0xFFFF becomes
            // 0x1FE; a null target clears the mask and every event takes the default route.
            this.eventMask = eventMask & 0x1fe;
        } else {
            this.eventMask = 0;
        }
    }

    private void notifyBoundsWillChange() {
        // Overlay visibility is read before listeners run; only an overlay visible at that moment
        // gets onHide2, and its exceptions are swallowed.
        boolean overlayFlag = (this.overlay != null && !this.overlay.hidden);
        EventBus.getInstance().notifyListeners("mobile.ui.screen.bounds.willChange", ScreenLayout.getInstance(), GameMidlet.getInstance());
        if (overlayFlag) {
            try {
                this.overlay.onHide2();
            } catch (Exception e) {
            }
        }
    }

    private void notifyBoundsChanged(Rect screenBounds) {
        // Overlay visibility is read before any window is laid out, and that value decides whether
        // the overlay is laid out last.
        boolean overlayFlag = (this.overlay != null && !this.overlay.hidden);
        for (int i = 0; i < this.widgetCount; i++) {
            // Each widget is laid out in its own try, so one failure does not stop the others.
            // When the overlay is not hidden it is laid out last, after the other widgets.
            try {
                if (this.widgets[i] != this.overlay) {
                    this.widgets[i].layout2(screenBounds);
                }
            } catch (Exception e) {
            }
        }
        if (overlayFlag) {
            try {
                this.overlay.layout2(screenBounds);
            } catch (Exception e) {
            }
        }
        // Listeners hear didChange only after every window, and the overlay, has had layout2
        // called.
        EventBus.getInstance().notifyListeners("mobile.ui.screen.bounds.didChange", ScreenLayout.getInstance(), GameMidlet.getInstance());
    }

    public final void setSize(int width, int height) {
        boolean prevCompactMode;

        // An unchanged size only schedules a full repaint; no listeners are told and no layout
        // runs.
        if (width == this.screenRect.width && height == this.screenRect.height) {
            this.repaintAll();
            return;
        }

        // Fetch a fresh graphics object for the new size
        Graphics canvasGraphics = this.canvas.getGraphics();

        this.resizing = true;

        this.screenRect.width = width;
        this.screenRect.height = height;
        // maxArea only grows: after 240x320 it stays 76800 even when the screen later shrinks.
        this.maxArea = Math.max(this.maxArea, this.screenRect.getArea());

        this.notifyBoundsWillChange();

        prevCompactMode = false;
        // Input method 0 never uses compact mode and 1 always does; otherwise compact mode means
        // an area below three quarters of maxArea, so with maxArea 76800 the threshold is 57600
        // and 240x200 = 48000 is compact.
        switch (displaySettings.getDefaultInputMethod()) {
            case 0:
                prevCompactMode = false;
                break;
            case 1:
                prevCompactMode = true;
                break;
            default:
                prevCompactMode = width * height < (3 * this.maxArea) / 4;
        }

        ScreenLayout layout = ScreenLayout.getInstance();
        // The old mode is read before layout.setSize so it can be compared with the orientation
        // from the device profile.
        byte prevLayoutMode = layout.mode;
        DeviceProfile cache = (DeviceProfile) CacheManager.getOrCreateCache(10);
        int newScreenMode = cache.getOrientation();
        layout.setSize(width, height);

        // Layout switch: apply the new mode before the ui is laid out
        if (prevLayoutMode != newScreenMode) {
            layout.setMode(newScreenMode);
            this.invalidateAll();
        }

        // Layout switch: Toggle overlay if we switch the mode
        if (this.compactMode != prevCompactMode) {
            // Entering compact mode ends one overlay level, which hides the overlay at depth 0;
            // leaving compact mode begins one level, which shows it at depth 1.
            if (prevCompactMode) {
                this.endOverlay();
            } else {
                this.beginOverlay();
            }
            this.compactMode = prevCompactMode;
        }

        // Flags are computed after any mode change; only a visible overlay receives them, and
        // layoutArea is told whether the overlay is visible.
        int layoutMFlags = this.computeFlags();
        boolean isHidden = false;
        if (this.overlay != null && !this.overlay.hidden) {
            isHidden = true;
            this.overlay.setLayoutMode(layoutMFlags);
        }

        layout.layoutArea(layoutMFlags, isHidden);
        // The repeat delay is recomputed from the new larger side, using the rule in
        // updateCacheSize.
        this.updateCacheSize();

        // Replace old graphics with fresh graphics object
        this.graphics = canvasGraphics;

        // Let the widgets lay out for the new bounds
        this.notifyBoundsChanged(this.screenRect);

        this.resizing = false;
    }

    public final void beginBatch() {
        // The first call lifts batchDepth from -1 to 0, the point from which flushDirty copies to
        // the canvas.
        this.batchDepth++;
    }

    public final boolean flushDirty() {
        boolean updated = false;

        // Both regions are copied to locals and then cleared before painting, so areas added while
        // painting are collected for the next call.
        int dirtyX1 = this.dirtyRegion.x;
        int dirtyY1 = this.dirtyRegion.y;
        int dirtyW1 = this.dirtyRegion.width;
        int dirtyH1 = this.dirtyRegion.height;

        int dirtyX2 = dirtyX1;
        int dirtyY2 = dirtyY1;
        int dirtyW2 = dirtyW1;
        int dirtyH2 = dirtyH1;

        // The flush area is the bounding box of the dirty and pending areas: dirty (0,0,10,10)
        // with pending (20,20,5,5) flushes (0,0,25,25).
        if (this.pendingRegion.width > 0 && this.pendingRegion.height > 0) {
            int left = Math.min(pendingRegion.x, dirtyX1);
            int top = Math.min(pendingRegion.y, dirtyY1);
            int right = Math.max(pendingRegion.x + pendingRegion.width, dirtyX1 + dirtyW1);
            int bottom = Math.max(pendingRegion.y + pendingRegion.height, dirtyY1 + dirtyH1);

            dirtyX2 = left;
            dirtyY2 = top;
            dirtyW2 = right - left;
            dirtyH2 = bottom - top;
        }

        this.dirtyRegion.x = 0;
        this.dirtyRegion.y = 0;
        this.dirtyRegion.width = 0;
        this.dirtyRegion.height = 0;
        this.pendingRegion.x = 0;
        this.pendingRegion.y = 0;
        this.pendingRegion.width = 0;
        this.pendingRegion.height = 0;

        // Returns true only when something was repainted; a flush of pending areas alone returns
        // false.
        if (dirtyW1 > 0 && dirtyH1 > 0) {
            this.paintDirty(dirtyX1, dirtyY1, dirtyW1, dirtyH1);
            updated = true;
        }

        // While batchDepth is negative the canvas is never flushed, even though painting has
        // happened.
        if (this.batchDepth >= 0 && dirtyH2 > 0 && dirtyW2 > 0) {
            // Flush the entire canvas when configured to
            if (this.fullscreenFlush) {
                this.canvas.flushGraphics();
            } else {
                this.canvas.flushGraphics(dirtyX2, dirtyY2, dirtyW2, dirtyH2);
            }
        }

        return updated;
    }

    private void paintDirty(int x, int y, int width, int height) {
        int startIndex = 0;
        Window win;

        // Find the topmost opaque widget covering the area; nothing below it needs painting
        int count = this.widgetCount;
        for (int i = count - 1; i >= 0; i--) {
            win = this.widgets[i];
            if (!win.isOpaque()) {
                continue;
            }
            int xw = win.x;
            int yw = win.y;
            int ww = win.width;
            int wh = win.height;

            // The far edges must lie strictly inside the window: a window at (0,0,240,320) does
            // not count as covering the area (0,0,240,320), so painting then starts from index 0.
            if (x >= xw && x + width < xw + ww && y >= yw && y + height < yw + wh) {
                startIndex = i;
                break;
            }
        }

        // Now walk the tree from back to front
        for (int i = startIndex; i < count; i++) {
            win = this.widgets[i];
            // Each window is painted in its own try; after a Throwable, translation and clip are
            // reset to the whole screen so the windows after it draw in screen coordinates.
            try {
                win.paintTree(this.graphics, x, y, width, height, this.dirtyClip);
            } catch (Throwable e) {
                // Make sure to fix the graphics object
                this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
                this.graphics.setClip(0, 0, this.screenRect.width, this.screenRect.height);
            }
        }
    }

    public final void onConfigChanged(AppConfig config) {
        // The overlay is prepared first; fullscreenFlush defaults to false when the key is not
        // set.
        if (this.overlay != null) {
            this.overlay.onPrepare();
        }
        this.fullscreenFlush = config.getBoolean("mobile.ui.flush.fullscreen", false);
    }

    public final void onNotification(String s, Object arg1, Object arg2) {
        // On a theme change every window is rethemed first, then the overlay's screen area is laid
        // out again.
        if (s == "com.altarel.mobile.ui.themeChanged") {
            this.invalidateAll();
            this.updateOverlayTheme();
        }
    }

    private void updateOverlayTheme() {
        if (this.overlay == null) {
            return;
        }

        ScreenLayout layout = ScreenLayout.getInstance();
        // Uses the overlay's own layout mode and current visibility, then calls syncWithEngine.
        layout.layoutArea(this.overlay.layoutMode, !this.overlay.hidden);
        this.overlay.syncWithEngine();
    }

    private void invalidateAll() {
        // The overlay and the title dialog get applyTheme here only while hidden; the loop then
        // themes every window in the list, skipping any that throws an exception.
        if (this.overlay != null) {
            if (this.overlay.hidden) {
                this.overlay.applyTheme();
            }
        }

        if (this.titleDialog != null) {
            if (this.titleDialog.hidden) {
                this.titleDialog.applyTheme();
            }
        }

        for (int i = 0; i < this.widgetCount; i++) {
            try {
                this.widgets[i].applyTheme();
            } catch (Exception x) {
                continue;
            }
        }
    }
}
