/*
 * Represents a top-level window that registers with the display's widget manager when shown and
 * removes itself when hidden. It tracks focus and activity in a bit field. Key and pointer events
 * go to the current key view, which is the window itself unless another view is set. Soft-key and
 * volume commands go to the soft-key frame or the media player, and pointer events give the input
 * router the first chance before the window's own handlers run. While the window is key and
 * active, it cycles through its inset-ordered text tasks with one timer at a time. Each firing of
 * that timer enters advanceTasks, which moves the current index and switches between three timer
 * phases.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Top-level widget that owns key focus routing, a set of soft-key controls and a rotating list of
 * text tasks driven by timers. The hidden field is true while the window is off the display and
 * false while it is on it.
 */
public class Window extends BaseWidget {
    /**
     * Widget manager taken from the midlet when the window is built; it supplies graphics, dirty
     * rectangles and both kinds of focus.
     */
    private WidgetManager display;
    private TouchInputHandler inputRouter;
    /**
     * Receives key commands and input events; when no other view holds focus it points back to
     * this window.
     */
    public CommandChain keyView;
    /**
     * A view to adopt as key view the next time the window becomes key; becomeKey consumes it and
     * clears it.
     */
    public BaseWidget pendingView;
    /**
     * The one live timer for task rotation, or null; cancelTimer invalidates it before another is
     * posted.
     */
    private TimedEntry activeTimer;
    /**
     * Kept sorted by ascending inset. Null when empty.
     */
    private ObjectVector pendingTasks;
    private int currentTaskIndex;
    /**
     * 0 is the frequent check posted by startFirstTimer, 1 the delay after advancing, and 2 the
     * wait after selectTask.
     */
    private short timerPhase;
    public short height2;
    /**
     * Bit 1 key window (pointer focus of the display), bit 2 dirty (key focus of the display, so
     * control changes redraw the soft keys), bit 4 active, bit 8 task rotation running.
     */
    private short stateFlags;
    /**
     * Bit 1 makes the window take the full screen bounds when shown and in layout2; bit 2 makes
     * isEnabled2 false.
     */
    public short styleFlags;
    public ObjectVector controls;
    private ObjectVector observers;
    /**
     * Holds the outer window and forwards each timer firing to the static onTimerFired.
     */
    private final FrameListener timerListener = new FrameListener() {
        private final Window window;

        {
            this.window = Window.this;
        }

        public final void onFrame(TimedEntry timer, long time) {
            Window.onTimerFired(window, timer, time);
        }
    };

    /**
     * A new window starts off-display (hidden is true) and is its own key view.
     */
    public Window(int token, int height) {
        this.root = this;
        this.keyView = this;
        this.styleFlags = (short)token;
        this.height2 = (short)height;
        this.display = GameMidlet.getInstance().screens;
        this.inputRouter = GameMidlet.getInstance().screenRouter;
        this.hidden = true;
        this.controls = new ObjectVector();
        this.observers = new ObjectVector();
    }

    public boolean isPopup() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }

    public final boolean clipsChildren() {
        return true;
    }

    /**
     * A visible window is removed and re-added so the display picks up the new height. Key status
     * is read before the removal and pointer focus is given back afterwards.
     */
    public final void setHeight(int height) {
        if(this.height2 != height) {
            this.height2 = (short)height;
            if(!this.hidden) {
                boolean isKey = this.isKey();
                this.display.removeWidget(this);
                this.display.addWidget(this);
                if(isKey) {
                    this.display.setPointerFocus(this);
                }
            }
        }

    }

    public final Graphics getGraphics() {
        return this.display.graphics;
    }

    /**
     * Searches from the end, so the control added last wins when several share a type.
     */
    public final MenuItem findControl(int type) {
        for(int i = this.controls.count - 1; i >= 0; --i) {
            MenuItem control = (MenuItem)this.controls.get(i);
            byte ctrlType;
            if((ctrlType = control.type) == type) {
                return control;
            }
        }

        return null;
    }

    /**
     * Null empties the current list in place; otherwise a new ObjectVector is built from the
     * argument.
     */
    public final void setControls(ObjectVector controls) {
        if(controls != null) {
            this.controls = new ObjectVector(controls);
        } else {
            this.controls.clear();
        }

        this.requestRedraw();
    }

    /**
     * Type 7 controls are always appended. A control of any other type replaces the first one of
     * its type found from the end and returns that index without requesting a redraw; only
     * appending requests one.
     */
    public final int addControl(MenuItem control) {
        byte type;
        if((type = control.type) != 7) {
            for(int i = this.controls.count - 1; i >= 0; --i) {
                MenuItem existing;
                if((existing = (MenuItem)this.controls.get(i)).type == type) {
                    this.controls.set(i, control);
                    return i;
                }
            }
        }

        this.controls.add(control);
        this.requestRedraw();
        return this.controls.count - 1;
    }

    public final void clearControls() {
        this.setControls((ObjectVector)null);
    }

    /**
     * Redraws only while the dirty bit, meaning key focus of the display, is set.
     */
    public void requestRedraw() {
        if(this.isDirty()) {
            GameMidlet.getInstance().needsRedraw = true;
        }

    }

    public int getLayoutMode() {
        return this.isPopup()?1:0;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isEnabled2() {
        return (this.styleFlags & 2) == 0;
    }

    /**
     * A pending view is adopted as key view; otherwise the current key view takes focus again.
     * Becoming active then starts task rotation.
     */
    public final void becomeKey() {
        this.stateFlags = (short)(this.stateFlags | 1);
        if(this.pendingView != null) {
            this.setKeyView((CommandChain)this.pendingView);
            this.pendingView = null;
        } else {
            this.keyView.acquireFocus();
        }

        this.setActive(true);
    }

    /**
     * Stopping activity cancels the task timer before the key view releases focus and the resign
     * notification goes out.
     */
    public final void resignKey() {
        this.stateFlags = (short)(this.stateFlags & -2);
        this.setActive(false);
        this.keyView.releaseFocus();
        EventBus.getInstance().notifyListeners("mobile.ui.view.didResignKey", (Object)null, this);
    }

    /**
     * Asks the display for pointer focus only when not already key, on the display and enabled.
     */
    public final void showIfNeeded() {
        if((this.stateFlags & 1) == 0 && !this.hidden && this.isEnabled2()) {
            this.display.setPointerFocus(this);
        }

    }

    public final boolean isDirty() {
        return (this.stateFlags & 2) != 0;
    }

    public boolean isActivatable() {
        return true;
    }

    public final void markDirty() {
        this.stateFlags = (short)(this.stateFlags | 2);
        GameMidlet.getInstance().needsRedraw = true;
    }

    public final void clearDirty() {
        this.stateFlags = (short)(this.stateFlags & -3);
        GameMidlet.getInstance().needsRedraw = true;
    }

    /**
     * Asks the display for key focus only when the dirty bit is clear, the window is on the
     * display and it can be activated.
     */
    public final void hideIfNeeded() {
        if((this.stateFlags & 2) == 0 && !this.hidden && this.isActivatable()) {
            this.display.setKeyFocus(this);
        }

    }

    public final boolean show() {
        return this.setHidden(false, true);
    }

    public final boolean setHidden(boolean hidden) {
        return this.setHidden(hidden, false);
    }

    /**
     * True takes the window off the display, false puts it on. Returns true only when the state
     * actually changed; focus is re-checked either way.
     */
    public boolean setHidden(boolean hidden, boolean keyFocus) {
        if(hidden) {
            if(this.hidden) {
                return false;
            }

            this.notifyHidden();
            this.clearPending();
            this.display.removeWidget(this);
            this.hidden = true;
            return true;
        }

        // hidden must be cleared before hideIfNeeded, because that check only acts on a window
        // that is on the display.
        if(this.hidden) {
            if((this.styleFlags & 1) != 0) {
                this.setBounds(ScreenLayout.getInstance().getScreenBounds());
            }

            this.display.addWidget(this);
            this.hidden = false;
            this.hideIfNeeded();
            if(keyFocus) {
                this.showIfNeeded();
            }

            this.notifyShown();
            this.markPending();
            return true;
        }

        this.hideIfNeeded();
        if(keyFocus) {
            this.showIfNeeded();
        }

        return false;
    }

    /**
     * The old rectangle is captured before the superclass updates it; it is only marked dirty when
     * the size changed on a visible window.
     */
    public final void setScreenBounds(int x, int y, int w, int h) {
        int localX = this.x;
        int localY = this.y;
        int oldWidth = this.width;
        int oldHeight = this.height;
        super.setScreenBounds(x, y, w, h);
        if((oldWidth != w || oldHeight != h) && !this.hidden) {
            this.display.addDirtyRect(localX, localY, oldWidth, oldHeight);
            this.repaint();
        }

    }

    public final void setBounds(int x, int y, int w, int h) {
        int localX = this.x;
        int localY = this.y;
        int oldWidth = this.width;
        int oldHeight = this.height;
        super.setBounds(x, y, w, h);
        if(!this.hidden) {
            this.display.addDirtyRect(localX, localY, oldWidth, oldHeight);
            this.repaint();
        }

    }

    /**
     * Only full-screen windows (styleFlags bit 1) follow layout bounds.
     */
    public void layout2(Rect bounds) {
        if((this.styleFlags & 1) != 0) {
            this.setBounds(bounds);
            this.repaint();
        }

    }

    /**
     * Returns false when the current key view refuses to release focus, or when the new view
     * refuses to acquire it; in the second case keyView goes back to the previous view. Null makes
     * the window its own key view.
     */
    public final boolean setKeyView(CommandChain view) {
        if(this.keyView == view) {
            if(this.keyView != null) {
                this.keyView.acquireFocus();
            }

            return true;
        }

        if(this.keyView != null && !this.keyView.releaseFocus()) {
            return false;
        }

        if(view == null) {
            this.acquireFocus();
            this.keyView = this;
            return true;
        }

        CommandChain previous = this.keyView;
        this.keyView = view;
        if(!view.acquireFocus()) {
            this.keyView = previous;
            return false;
        }

        return true;
    }

    public final void setPendingView(BaseWidget view) {
        if(view != this) {
            this.pendingView = view;
        } else {
            this.pendingView = null;
        }

    }

    /**
     * Types 1 and 2 go to the key view, and type 3 is routed through routeEvent. For types 4 to 8
     * the input router goes first, and the window's own handler runs only when the router returns
     * false.
     */
    public void handleEvent(Event event) {
        switch(event.type) {
            case 1:
                this.keyView.dispatchCommand(event);
                break;
            case 2:
                this.keyView.dispatchInput(event);
                break;
            case 3:
                this.routeEvent(event);
                break;
            case 4:
                if(!this.inputRouter.onPointerMove(event)) {
                    this.handlePointerMove(event);
                }
                break;
            case 5:
                if(!this.inputRouter.onPointerUp(event)) {
                    this.handlePointerUp(event);
                }
                break;
            case 6:
                if(!this.inputRouter.onPointerCancel(event)) {
                    this.handlePointerCancel(event);
                }
                break;
            case 7:
                if(!this.inputRouter.onPointerHold(event)) {
                    this.handlePointerHold(event);
                }
                break;
            case 8:
                if(!this.inputRouter.onPointerFlick(event)) {
                    this.handlePointerFlick(event);
                }
        }

    }

    /**
     * The component under the event's region is made the router's page before the router sees the
     * pointer-down.
     */
    private void routeEvent(Event event) {
        BaseWidget target = this.findComponentAt(event.region, event);
        this.inputRouter.setPage(target);
        if(!this.inputRouter.onPointerDown(event)) {
            this.handlePointerDown(event);
        }

    }

    public void dispatchCommand(Event command) {
        int code = command.keyCode;
        // Key codes -10001 and -10002 change the cached media player's volume by +10 and -10.
        // Every other code goes to the soft keys when they are shown.
        if(code != -10001 && code != -10002) {
            ToggleableFrame softKeys = GameMidlet.getInstance().getSoftKeys();
            if(softKeys != null && !softKeys.hidden) {
                softKeys.dispatchCommand(command);
            }

        } else {
            MediaPlayer player = (MediaPlayer)CacheManager.getOrCreateCache(6);
            int volume = 10;
            if (code == -10002) {
                volume = -10;
            }
            player.adjustVolume(volume);
        }
    }

    public void dispatchInput(Event command) {
        ToggleableFrame softKeys;
        if((softKeys = GameMidlet.getInstance().getSoftKeys()) != null && !softKeys.hidden) {
            softKeys.dispatchInput(command);
        }

    }

    public final boolean isKey() {
        return ((this.stateFlags) & 1) != 0;
    }

    /**
     * The left and top clamps run before the right and bottom ones, so a window wider than the
     * main area ends with its right edge on the area's right. For example, area right 240, width
     * 300 and x 10 give x -60.
     */
    public final void moveTo(int x, int y) {
        Rect area = ScreenLayout.getInstance().getMainArea();
        int w = this.width;
        int h = this.height;
        int newX = x;
        int newY = y;
        if(x < area.x) {
            newX = area.x;
        }

        if(newX + w > area.getRight()) {
            newX = area.getRight() - w;
        }

        if(newY < area.y) {
            newY = area.y;
        }

        if(newY + h > area.getBottom()) {
            newY = area.getBottom() - h;
        }

        this.setLocation(newX, newY);
        this.show();
    }

    /**
     * Clips the rectangle to this window in absolute coordinates, then shifts it by x minus absX
     * and y minus absY into the coordinates addDirtyRect takes. Nothing happens while hidden or
     * with zero size.
     */
    public final void repaintArea(int x, int y, int w, int h) {
        int localX = x;
        int localY = y;
        int localWidth = w;
        int localHeight = h;
        if(this.display != null && !this.hidden && this.width != 0 && this.height != 0) {
            if(localX < this.absX) {
                localX = this.absX;
            }

            if(localY < this.absY) {
                localY = this.absY;
            }

            if(localX + localWidth > this.absX + this.width) {
                localWidth = this.absX + this.width - localX;
            }

            if(localY + localHeight > this.absY + this.height) {
                localHeight = this.absY + this.height - localY;
            }

            localX += this.x - this.absX;
            localY += this.y - this.absY;
            this.display.addDirtyRect(localX, localY, localWidth, localHeight);
        }
    }

    /**
     * Inserts before the first task with a larger inset, so equal insets keep their insertion
     * order. Insets 1,3,3,5 plus a new 3 put it at index 3.
     */
    public final void addTask(TextElement task) {
        if(this.pendingTasks == null) {
            this.pendingTasks = new ObjectVector();
        }

        int inset = task.getInset();
        int count = this.pendingTasks.count;
        int insertAt = count;

        for(int j = 0; j < count; ++j) {
            TextElement existing;
            int existingInset;
            if((existingInset = (existing = (TextElement)this.pendingTasks.get(j)).getInset()) > inset) {
                insertAt = j;
                break;
            }
        }

        this.pendingTasks.insert(insertAt, task);
        this.startTasks();
    }

    public final void removeTask(TextElement task) {
        if(this.pendingTasks == null) {
            return;
        }

        // Identity lookup: only this exact instance is removed.
        int removedIndex = this.pendingTasks.identityIndexOf(task);
        if(removedIndex == -1) {
            return;
        }

        this.pendingTasks.remove(task);
        // When the last task is removed, rotation stops and the flag is cleared, so the flag check
        // below returns before the null list is touched.
        if(this.pendingTasks.isEmpty()) {
            this.pendingTasks = null;
            this.currentTaskIndex = -1;
            this.stopTasks();
        }

        // Keeps the index on the same task when an earlier one is removed. If the current task
        // itself goes, the next task, wrapping to 0, is shown after a phase-1 delay.
        if(this.currentTaskIndex > removedIndex) {
            --this.currentTaskIndex;
        } else {
            if((this.stateFlags & 8) == 0) {
                return;
            }

            if(this.currentTaskIndex == removedIndex) {
                ++this.currentTaskIndex;
                if(this.currentTaskIndex >= this.pendingTasks.count) {
                    this.currentTaskIndex = 0;
                }

                this.cancelTimer();
                this.startDelayTimer();
            }
        }

    }

    /**
     * Null whenever rotation is not running.
     */
    public final TextElement currentTask() {
        return (this.stateFlags & 8) == 0?null:(TextElement)this.pendingTasks.get(this.currentTaskIndex);
    }

    public final boolean selectTask(TextElement task) {
        if(task == null) {
            return false;
        }
        else {
            // The task is reset even when rotation is stopped or the task is not in the list.
            task.onReset();
            if((this.stateFlags & 8) == 0) {
                return false;
            } else {
                int index;
                if((index = this.pendingTasks.identityIndexOf(task)) == -1) {
                    return false;
                } else {
                    this.cancelTimer();
                    this.currentTaskIndex = index;
                    this.startRepeatTimer();
                    return true;
                }
            }
        }
    }

    public final void setActive(boolean active) {
        if(active) {
            this.stateFlags = (short)(this.stateFlags | 4);
            this.startTasks();
        } else {
            this.stateFlags = (short)(this.stateFlags & -5);
            this.stopTasks();
        }

    }

    private boolean hasNoTasks() {
        return this.pendingTasks == null || this.pendingTasks.isEmpty();
    }

    /**
     * Begins at index 0 with a phase-0 timer, and only if rotation is not already running and
     * there are tasks.
     */
    private void startTasks() {
        if((this.stateFlags & 8) != 0) {
            return;
        }
        if(this.hasNoTasks()) {
            return;
        }
        this.currentTaskIndex = 0;
        this.startFirstTimer();
        this.stateFlags = (short)(this.stateFlags | 8);
    }

    private void stopTasks() {
        if((this.stateFlags & 8) == 0) {
            return;
        }
        this.cancelTimer();
        this.stateFlags = (short)(this.stateFlags & -9);
    }

    private void startFirstTimer() {
        this.timerPhase = 0;
        // Built with the values 0 and 110, unlike the single-value timers of phases 1 and 2.
        this.activeTimer = new TimedEntry(0L, 110L, this.timerListener);
        GameMidlet.getInstance().postEvent(this.activeTimer);
    }

    private void startDelayTimer() {
        this.timerPhase = 1;
        this.activeTimer = new TimedEntry(3000L, this.timerListener);
        GameMidlet.getInstance().postEvent(this.activeTimer);
    }

    private void startRepeatTimer() {
        this.timerPhase = 2;
        this.activeTimer = new TimedEntry(1500L, this.timerListener);
        GameMidlet.getInstance().postEvent(this.activeTimer);
    }

    private void cancelTimer() {
        if(this.activeTimer != null) {
            this.activeTimer.invalidate();
            this.activeTimer = null;
        }
    }

    /**
     * Phase 0 moves to the next task, wrapping to 0, only once the current task reports canExpand;
     * it then waits with a phase-1 timer. Phases 1 and 2 both fall back to phase 0.
     */
    private void advanceTasks() {
        switch(this.timerPhase) {
            case 0:
                if(this.hasNoTasks()) {
                    return;
                }
                boolean canExpand = ((TextElement)this.pendingTasks.get(this.currentTaskIndex)).canExpand();
                if(canExpand) {
                    ++this.currentTaskIndex;
                    if(this.currentTaskIndex >= this.pendingTasks.count) {
                        this.currentTaskIndex = 0;
                    }
                    this.cancelTimer();
                    this.startDelayTimer();
                    return;
                }
                break;
            case 1:
            case 2:
                this.cancelTimer();
                if(!this.hasNoTasks()) {
                    this.startFirstTimer();
                }
                break;
            default:
                break;
        }
    }

    public final void addObserver(BaseWidget observer) {
        this.observers.add(observer);
    }

    public final void removeObserver(BaseWidget observer) {
        this.observers.remove(observer);
    }

    /**
     * Observers are asked in the order they were added; the first to return true stops the search.
     */
    public final boolean handleInput(Event event) {
        int count = this.observers.count;

        for(int i = 0; i < count; ++i) {
            BaseWidget observer;
            if((observer = (BaseWidget)this.observers.get(i)).handleInput(event)) {
                return true;
            }
        }

        return false;
    }

    public static void onTimerFired(Window window, TimedEntry timer, long time) {
        window.advanceTasks();
    }
}
