/*
 * Models one browser page: its URL, its commands, up to four navigation bars (menu bar, toolbar,
 * right bar and a public left bar), the focused widget and optional auto-navigation after a
 * timeout. Page state is kept as bits in one flags field and changed through setRunning and
 * setActivated. Commands are merged with those of the focused widget and pushed to the host's
 * menus through notifyChanged. Focus moves between bar items through findNeighbor, which walks
 * nested bars and wraps across the top-level bars, and through selectItemAt, which reports
 * selection changes on the event bus. A filter field in the toolbar either filters the menu bar's
 * items or opens a search URL.
 */
package unnamed;

import java.util.Hashtable;

public class BrowserPage extends Component implements FrameListener, Committable {
    /**
     * Fallback list of extra commands that collectCommands adds when the focused widget has no
     * layout info of its own; it is read through a synchronized getter.
     */
    private static ObjectVector sharedList;
    private static MenuItem cancelCommand;
    public String url;
    public Messenger host;
    /**
     * Index into the menu bar's children that focusDefault tries first; -1 or any out-of-range
     * value makes it search for the first interactive item instead.
     */
    public int selectedIndex = -1;
    /**
     * Wall-clock milliseconds of the last setActivated(true) call.
     */
    public long showTime;
    private Hashtable properties;
    private ObjectVector listeners;
    public ObjectVector commands;
    public ObjectVector shownCommands;
    private FilterableListScreen menuBar;
    private FilterableListScreen toolbar;
    private FilterableListScreen rightBar;
    public FilterableListScreen leftBar;
    private FilterableListScreen activeBar;
    /**
     * Currently focused widget; activeBar holds its parent group, and both are updated together by
     * selectItemAt and setFocusedItem.
     */
    public SizedWidget focused;
    private SizedWidget previousFocus;
    /**
     * While above zero, selectItemAt ignores every request, so focus stays put during a batch of
     * changes.
     */
    private int suspendCount;
    private DelayedSelectList filterField;
    public String targetUrl;
    /**
     * Delay in milliseconds before targetUrl is opened automatically; zero disables auto-loading.
     */
    private long timeout;
    private TimedEntry timer;
    /**
     * Bit set read by the accessors below: 1 enabled, 2 shown, 16 auto-focus, 32 active, 64
     * locked; bits 4 and 8 are set by setRunning and cleared together by setActivated.
     */
    private int flags;
    public int counter;

    /**
     * A new page starts with an empty URL, the shown and auto-focus bits set, and empty command
     * lists.
     */
    public BrowserPage() {
        this.url = "";
        this.flags |= 2;
        this.flags |= 16;
        this.commands = new ObjectVector();
        this.shownCommands = new ObjectVector();
    }

    public final void setURL(String u) {
        if (u != null) {
            this.url = u;
        } else {
            this.url = "";
        }

    }

    /**
     * Splits at the last '#', so "a#b#c" gives the base "a#b"; a URL without '#' is returned
     * whole.
     */
    public final String getBaseUrl() {
        int hashIdx = this.url.lastIndexOf('#');
        return hashIdx != -1 ? this.url.substring(0, hashIdx) : this.url;
    }

    /**
     * For "a#b#c" this returns "c", for "page#" an empty string, and null when there is no '#'.
     */
    public final String getFragment() {
        int hashIdx = this.url.lastIndexOf('#');
        return hashIdx != -1 ? this.url.substring(hashIdx + 1) : null;
    }

    public final boolean isLocked() {
        return (this.flags & 64) != 0;
    }

    public final void setLocked(boolean locked) {
        if (locked) {
            this.flags |= 64;
        } else {
            this.flags &= -65;
        }

    }

    public final boolean isActive() {
        return (this.flags & 32) != 0;
    }

    public final void setActive(boolean active) {
        if (active) {
            this.flags |= 32;
        } else {
            this.flags &= -33;
        }

    }

    public final boolean isEnabled() {
        return (this.flags & 1) != 0;
    }

    public final void setEnabled(boolean enabled) {
        if (enabled) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }

    }

    public final boolean isShown() {
        return (this.flags & 2) != 0;
    }

    public final void setShown(boolean shown) {
        if (shown) {
            this.flags |= 2;
        } else {
            this.flags &= -3;
        }

    }

    /**
     * Negative delays are clamped to 0, which turns auto-loading off (see canAutoLoad).
     */
    public final void setTimeout(long ms) {
        this.timeout = Math.max(ms, 0L);
    }

    /**
     * Auto-loading needs both a non-empty target URL and a positive timeout.
     */
    public final boolean canAutoLoad() {
        return StringUtils.isNotEmpty(this.targetUrl) && this.timeout > 0L;
    }

    /**
     * Does nothing if a timer is already pending, so repeated calls never post a second event.
     */
    private void startTimer() {
        if (this.timer == null) {
            this.timer = new TimedEntry(this.timeout, this);
            GameMidlet.getInstance().postEvent(this.timer);
        }
    }

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.invalidate();
            this.timer = null;
        }

    }

    /**
     * Invalidates the pending timer and posts a fresh one, so the full timeout starts again from
     * now.
     */
    private void restartTimer() {
        this.stopTimer();
        this.startTimer();
    }

    /**
     * Ignores stale timers: only the entry stored in this.timer triggers navigation, and stopTimer
     * invalidates and forgets older ones.
     */
    public void onFrame(TimedEntry timer, long now) {
        if (timer == this.timer && this.host != null) {
            this.host.openUrl(this.targetUrl);
        }

    }

    /**
     * Each UI event received while the page is active restarts the timer, which makes the timeout
     * an idle delay: with a 5000 ms timeout and an event at 3 s, the page loads at about 8 s. The
     * event name is compared by identity, so only the same string constant matches.
     */
    public void onNotification(String mediaName, Object source, Object data) {
        if (mediaName == "mobile.ui.didReceiveEvent") {
            this.restartTimer();
        }

    }

    /**
     * Scans from the end, so when several commands share a type the most recently added one is
     * returned.
     */
    public final MenuItem findCommand(int type) {
        if (this.commands == null) {
            return null;
        } else {
            for (int i = this.commands.count - 1; i >= 0; --i) {
                MenuItem cmd = (MenuItem) this.commands.get(i);
                byte cmdType;
                if ((cmdType = cmd.type) == type) {
                    return cmd;
                }
            }

            return null;
        }
    }

    /**
     * Commands of type 7 (the default type of a new MenuItem) may repeat; for any other type, the
     * last existing command of that type is removed first, so at most one is replaced. The new
     * command is then appended and the host's menus are refreshed.
     */
    public final void addCommand(MenuItem cmd) {
        byte cmdType;
        if ((cmdType = cmd.type) != 7) {
            for (int i = this.commands.count - 1; i >= 0; --i) {
                MenuItem existing = (MenuItem) this.commands.get(i);
                if (existing.type == cmdType) {
                    this.commands.remove(i);
                    break;
                }
            }
        }

        this.commands.add(cmd);
        this.notifyChanged();
    }

    public final void clearCommands() {
        this.setCommands((ObjectVector) null);
    }

    /**
     * A non-null list is copied into fresh commands and shownCommands vectors; null empties the
     * existing vectors in place. Both paths then refresh the menus.
     */
    public final void setCommands(ObjectVector newCommands) {
        if (newCommands != null) {
            this.commands = new ObjectVector(newCommands);
            this.shownCommands = new ObjectVector(newCommands);
        } else {
            this.commands.clear();
            this.shownCommands.clear();
        }

        this.notifyChanged();
    }

    /**
     * Menus are rebuilt only when this page is the host's current page; changes made to a
     * background page take effect when it next becomes current.
     */
    public final void notifyChanged() {
        if (this.host != null && this.host.currentPage == this) {
            this.host.refreshMenus();
        }

    }

    /**
     * Adds the page's own commands to the window first, then the focused widget's layout info
     * list, or the shared list when the focused widget has none. With nothing focused, no extra
     * commands are added.
     */
    public final void collectCommands(Window window) {
        ObjectVector cmds = this.commands;
        ObjectVector extra = null;
        if (this.focused != null && (extra = this.focused.getLayoutInfo()) == null) {
            extra = getSharedList();
        }

        int count = cmds.size();

        for (int i = 0; i < count; ++i) {
            window.addControl((MenuItem) cmds.get(i));
        }

        if (extra != null) {
            count = extra.size();

            for (int i = 0; i < count; ++i) {
                window.addControl((MenuItem) extra.get(i));
            }
        }

    }

    private static synchronized ObjectVector getSharedList() {
        return sharedList;
    }

    /**
     * Creates the menu bar lazily, marks the new bar as pending, and installs it through
     * setMenuBar so that the delegate and child links are set.
     */
    public final FilterableListScreen getMenuBar() {
        FilterableListScreen bar;
        if (this.menuBar == null) {
            bar = createBar();
            bar.setPending(true);
            this.setMenuBar(bar);
        }

        return this.menuBar;
    }

    /**
     * The old bar loses its delegate and the child link, and stops being the active bar; the new
     * bar gets a style, this page as its delegate, and becomes the component's child. Passing the
     * current bar does nothing.
     */
    public final void setMenuBar(FilterableListScreen screen) {
        if (this.menuBar != screen) {
            if (this.menuBar != null) {
                // Clearing activeBar keeps focus bookkeeping from pointing at a bar that no longer
                // belongs to the page.
                if (this.activeBar == this.menuBar) {
                    this.activeBar = null;
                }

                this.menuBar.delegate = null;
                this.child = null;
            }

            this.menuBar = screen;
            if (this.menuBar != null) {
                this.menuBar.setStyle(-2106589184);
                this.menuBar.delegate = this;
                this.child = this.menuBar;
            }
        }

    }

    public static FilterableListScreen createBar() {
        return new FlowPanel();
    }

    public final FilterableListScreen getToolbar() {
        if (this.toolbar == null) {
            this.setToolbar(createBar());
        }

        return this.toolbar;
    }

    /**
     * Works like setMenuBar, but the toolbar never becomes the component's child.
     */
    public final void setToolbar(FilterableListScreen screen) {
        if (this.toolbar != screen) {
            if (this.toolbar != null) {
                if (this.activeBar == this.toolbar) {
                    this.activeBar = null;
                }

                this.toolbar.delegate = null;
            }

            this.toolbar = screen;
            if (this.toolbar != null) {
                this.toolbar.delegate = this;
                this.toolbar.setStyle(-2105540608);
            }
        }

    }

    public final FilterableListScreen getRightBar() {
        if (this.rightBar == null) {
            this.setRightBar(createBar());
        }

        return this.rightBar;
    }

    public final void setRightBar(FilterableListScreen screen) {
        if (this.rightBar != screen) {
            if (this.rightBar != null) {
                if (this.activeBar == this.rightBar) {
                    this.activeBar = null;
                }

                this.rightBar.delegate = null;
            }

            this.rightBar = screen;
            if (this.rightBar != null) {
                this.rightBar.delegate = this;
                this.rightBar.setStyle(-2104492032);
            }
        }

    }

    /**
     * Reads a boolean configuration key that defaults to false when it is absent.
     */
    public static boolean isButtonsEnabled() {
        return AppConfig.getInstance().getBoolean("com.mobile.ui.browser.commands.as.buttons", false);
    }

    /**
     * Adding the same watcher twice has no effect, so each watcher is refreshed at most once per
     * property change.
     */
    public final void addListener(PlayerPageWatcher pw) {
        if (this.listeners == null) {
            this.listeners = new ObjectVector();
        }

        if (this.listeners.indexOf(pw) == -1) {
            this.listeners.add(pw);
        }

    }

    public final void removeListener(PlayerPageWatcher pw) {
        if (this.listeners != null) {
            this.listeners.remove(pw);
        }

    }

    public final Object getProperty(String nameKey) {
        return this.properties == null ? null : this.properties.get(nameKey);
    }

    /**
     * The table is created on first write. A null value removes the key, because Hashtable does
     * not accept null values.
     */
    public final void setProperty(String key, Object value) {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }

        if (value != null) {
            this.properties.put(key, value);
        } else {
            this.properties.remove(key);
        }

        // Every watcher is refreshed after each call, even when the value did not change.
        if (this.listeners != null) {
            int count = this.listeners.count;

            for (int i = 0; i < count; ++i) {
                PlayerPageWatcher pw = (PlayerPageWatcher) this.listeners.get(i);

                // An exception from one watcher is swallowed so that the remaining watchers are
                // still refreshed.
                try {
                    pw.refresh();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Only the bars that exist are touched; bars that were never created are skipped.
     */
    public final void dispose() {
        if (this.menuBar != null) {
            this.menuBar.disableUnsupportedItems();
        }

        if (this.toolbar != null) {
            this.toolbar.disableUnsupportedItems();
        }

        if (this.rightBar != null) {
            this.rightBar.disableUnsupportedItems();
        }

    }

    /**
     * Sets bit 4, and sets or clears bit 8 according to running, then tells every existing bar to
     * show or hide its empty state.
     */
    public void setRunning(boolean running) {
        this.flags |= 4;
        if (running) {
            this.flags |= 8;
        } else {
            this.flags &= -9;
        }

        if (this.menuBar != null) {
            this.menuBar.setEmptyStateShown(running);
        }

        if (this.toolbar != null) {
            this.toolbar.setEmptyStateShown(running);
        }

        if (this.rightBar != null) {
            this.rightBar.setEmptyStateShown(running);
        }

        // Starting refreshes the host menus. Stopping cancels any pending auto-load, turns event
        // logging off and unsubscribes from UI events, which undoes what setActivated(true) set
        // up.
        if (running) {
            this.notifyChanged();
        } else {
            this.stopTimer();
            GameMidlet.getInstance().logEvents = false;
            EventBus.getInstance().removeListener(this, "mobile.ui.didReceiveEvent");
        }

    }

    /**
     * Clears bits 4 and 8 together (-13 is the mask ~12) and switches the loading indicator on
     * every existing bar.
     */
    public void setActivated(boolean activated) {
        this.flags &= -13;
        if (this.menuBar != null) {
            this.menuBar.setLoadingShown(activated);
        }

        if (this.toolbar != null) {
            this.toolbar.setLoadingShown(activated);
        }

        if (this.rightBar != null) {
            this.rightBar.setLoadingShown(activated);
        }

        // Activation records showTime, and only when auto-loading is configured starts the timer,
        // subscribes to UI events and turns on event logging. Each received event then restarts
        // the timer through onNotification.
        if (activated) {
            this.showTime = System.currentTimeMillis();
            if (this.canAutoLoad()) {
                this.startTimer();
                EventBus.getInstance().addListener(this, "mobile.ui.didReceiveEvent");
                GameMidlet.getInstance().logEvents = true;
            }
        } else if (this.focused != null) {
            this.focused.onActivate();
        }

    }

    /**
     * Chooses the menu-bar child at selectedIndex when that child exists and is interactive;
     * otherwise searches forward from the start of the menu bar. Selection listeners are informed
     * only if notify is true.
     */
    public void focusDefault(boolean notify) {
        SizedWidget item = null;
        if (this.menuBar != null) {
            ObjectVector children = this.menuBar.getChildren();
            int size = children.size();
            if (this.selectedIndex >= 0 && this.selectedIndex < size) {
                item = (SizedWidget) children.get(this.selectedIndex);
            }
        }

        // If the search lands on a text panel it keeps going past text panels. When the walk runs
        // out it falls back to the first panel found, and it stops if it loops back to that panel.
        if (item == null || !item.isInteractive()) {
            item = this.findNeighbor(item, 1, (boolean[]) null);
            if (item instanceof BrowserTextPanel) {
                SizedWidget first = item;

                // move on to the first item after the text panels
                do {
                    item = this.findNeighbor(item, 1, (boolean[]) null);
                    if (item == null) {
                        item = first;
                        break;
                    }
                } while (item instanceof BrowserTextPanel && item != first);
            }
        }

        this.selectItem(item, notify, false);
    }

    public final void setAutoFocus(boolean autoFocus) {
        if (autoFocus) {
            this.flags |= 16;
        } else {
            this.flags &= -17;
        }

    }

    /**
     * Returns the focused widget if it is a text panel; otherwise walks forward until it finds a
     * panel. It returns null when the walk ends or comes back to the focused widget.
     */
    private BrowserTextPanel findNavigable() {
        SizedWidget item = this.focused;
        if (item instanceof BrowserTextPanel) {
            return (BrowserTextPanel) item;
        } else {
            do {
                item = this.findNeighbor(item, 1, (boolean[]) null);
                if (item == null) {
                    return null;
                }

                if (item instanceof BrowserTextPanel) {
                    return (BrowserTextPanel) item;
                }
            } while (item != this.focused);

            return null;
        }
    }

    /**
     * Sends the event to the text field of the nearest text panel after focusing that panel,
     * selecting it only when the field's input mode is not already active. It returns false when
     * no panel exists, so the caller can handle the event itself.
     */
    public final boolean handleEvent(Event event) {
        BrowserTextPanel panel = this.findNavigable();
        if (panel != null) {
            TextInputField tf = panel.textField;
            boolean active = tf.activeMode.isActive();
            this.focusItem(panel, !active);
            tf.focus(false);
            tf.dispatchCommand(event);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Built once and shared by every page: a type-5, priority-0 command that carries the cancel
     * filter action. Bit 2 of its flags is cleared.
     */
    private static MenuItem getCancelCommand() {
        if (cancelCommand == null) {
            UiFactory fac = GameMidlet.getInstance().resources;
            cancelCommand = new MenuItem(fac.getSoftKeyName(-33), 5, 0, "mobile.browser.pc.filter.cancel", null);
            cancelCommand.setFlagBits(0, 2);
        }

        return cancelCommand;
    }

    /**
     * Reuses the first DelayedSelectList already in the toolbar, or creates one and appends it, so
     * repeated calls never add a second filter field.
     */
    public final void showFilter(String title, String hint, String searchUrl) {
        boolean found = false;
        FilterableListScreen bar = this.getToolbar();
        ObjectVector children;
        int count = (children = bar.getChildren()).size();

        for (int i = 0; i < count; ++i) {
            if (children.get(i) instanceof DelayedSelectList) {
                found = true;
                this.filterField = (DelayedSelectList) children.get(i);
                break;
            }
        }

        if (!found) {
            this.filterField = UiFactory.createDelayedSelectList();
            bar.addChild(this.filterField);
        }

        this.filterField.setAction("mobile.browser.pc.filter");
        this.filterField.setCommand(this);
        // the title is shown in the empty field; the value is its initial text
        this.filterField.setHint(title);
        this.filterField.setText(hint);
        // With a search URL the field starts inactive and stores the URL as its data, and
        // applyFilter will open a search. Without one it gets the cancel command, starts active,
        // and filters the menu bar locally.
        if (StringUtils.isNotEmpty(searchUrl)) {
            this.filterField.setActive(false);
            this.filterField.setData(searchUrl);
        } else {
            this.filterField.addListener(getCancelCommand());
            this.filterField.setActive(true);
            this.filterField.setData((Object) null);
        }

    }

    /**
     * Claims the two filter actions, enabling their item; any other action returns false and is
     * left to other matchers. Actions are compared by identity against the string constants.
     */
    public boolean matchesKey(String action, Actionable item) {
        if (action != "mobile.browser.pc.filter" && action != "mobile.browser.pc.filter.cancel") {
            return false;
        } else {
            item.setEnabled(true);
            return true;
        }
    }

    /**
     * Runs the filter action; the return value reports whether this page handled the action.
     */
    public boolean matchesValue(String action, Actionable item) {
        if (action == "mobile.browser.pc.filter") {
            this.applyFilter();
            return true;
        } else if (action == "mobile.browser.pc.filter.cancel") {
            this.clearFilter();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a search URL in the field's payload, the filter text is URL-encoded and appended, so a
     * payload "s?q=" with text t opens "s?q=" followed by the encoded t. Otherwise the menu bar is
     * filtered by the text and the field's text input loses focus.
     */
    private void applyFilter() {
        String filter = this.filterField.describe();
        String searchUrl;
        String target;
        if (StringUtils.isNotEmpty(searchUrl = (String) this.filterField.getPayload())) {
            target = new StringBuffer().append(searchUrl).append(UrlUtil.encode(filter)).toString();
            this.host.openUrl(target);
        } else {
            FilterableListScreen bar = this.getMenuBar();
            bar.setFilterString(filter);
            this.filterField.textField.focus(false);
        }

    }

    /**
     * In local mode with an active menu filter, the filter is cleared and the page stays. In
     * search mode, or when no filter is set, the host navigates back. Either way the field text is
     * emptied.
     */
    private void clearFilter() {
        String searchUrl = (String) this.filterField.getPayload();
        if (!StringUtils.isNotEmpty(searchUrl) && StringUtils.isNotEmpty(this.getMenuBar().filterString)) {
            this.getMenuBar().setFilterString((String) null);
        } else {
            this.host.goBack();
        }

        this.filterField.setText("");
    }

    /**
     * Starts in the parent group of from, or in the menu bar when from is null. The optional
     * wrapped array reports whether the walk had to leave the top-level bar for an adjacent one.
     */
    public final SizedWidget findNeighbor(SizedWidget from, int direction, boolean[] wrapped) {
        FilterableListScreen bar;
        if (from != null) {
            bar = from.getParentGroup();
        } else {
            bar = this.menuBar;
        }

        FilterableListScreen startBar = bar;
        if (wrapped != null) {
            wrapped[0] = false;
        }

        // A bar that cannot show items in this direction ends the search at once.
        if (!bar.isItemVisible(direction)) {
            return null;
        }

        SizedWidget next = bar.resolveChild(from, direction);

        // descend into nested bars and climb out of exhausted ones until a plain item is found
        while (next == null || next instanceof FilterableListScreen) {
            if (next == null) {
                FilterableListScreen previous = bar;
                if ((bar = bar.getParentGroup()) == null) {
                    bar = this.findAdjacentBar(previous, direction);
                    if (wrapped != null) {
                        wrapped[0] = true;
                    }

                    previous = null;
                }

                direction = resolveDirection(bar, direction);
                next = bar.resolveChild(previous, direction);
            } else {
                bar = (FilterableListScreen) next;
                direction = resolveDirection(bar, direction);
                next = bar.resolveChild(null, direction);
            }

            if (bar == startBar && next == null) {
                break;
            }
        }

        return next;
    }

    /**
     * Treats the bars as a ring in the order left, right, menu, toolbar. Direction 2 steps
     * forward, direction 1 steps backward, and any other direction steps forward. A bar that is
     * not in the ring counts as position 0.
     */
    private FilterableListScreen findAdjacentBar(FilterableListScreen from, int direction) {
        int index = 0;
        int step = 1;

        FilterableListScreen bar;
        for (int i = 0; i < 4; ++i) {
            switch (i) {
                case 0:
                    bar = this.leftBar;
                    break;
                case 1:
                    bar = this.rightBar;
                    break;
                case 2:
                    bar = this.menuBar;
                    break;
                default:
                    bar = this.toolbar;
            }

            if (bar == from) {
                index = i;
                break;
            }
        }

        if (direction == 2) {
            step = 1;
        } else if (direction == 1) {
            step = -1;
        }

        int position = index;

        // Skips missing bars and wraps around. From the menu bar (position 2) with direction 1 it
        // tries the right bar, then the left bar, then the toolbar. If every other bar is null,
        // the fourth step lands back on from.
        for (int i = 0; i < 4; ++i) {
            position += step;
            if (position < 0) {
                position = 3;
            } else if (position >= 4) {
                position = 0;
            }

            switch (position) {
                case 0:
                    bar = this.leftBar;
                    break;
                case 1:
                    bar = this.rightBar;
                    break;
                case 2:
                    bar = this.menuBar;
                    break;
                default:
                    bar = this.toolbar;
            }

            if (bar != null) {
                return bar;
            }
        }

        return from;
    }

    /**
     * When the target bar cannot show items in the requested direction, the direction is swapped
     * for its pair: 1 with 4 and 2 with 3. Other values pass through unchanged.
     */
    private static int resolveDirection(FilterableListScreen target, int direction) {
        if (target.isItemVisible(direction)) {
            return direction;
        } else {
            switch (direction) {
                case 1:
                    return 4;
                case 2:
                    return 3;
                case 3:
                    return 2;
                case 4:
                    return 1;
                default:
                    return direction;
            }
        }
    }

    /**
     * Position of the focused widget within its own parent bar, or -1 when nothing is focused.
     */
    public final int indexOfFocused() {
        return this.focused == null ? -1 : this.activeBar.getChildren().indexOf(this.focused);
    }

    public final void focusItem(SizedWidget widget, boolean select) {
        this.selectItemAt(widget, 0, true, select);
    }

    public final void selectItem(SizedWidget widget, boolean notify, boolean select) {
        this.selectItemAt(widget, 0, notify, select);
    }

    /**
     * Does nothing while a batch is open. Re-selecting the focused widget only updates its
     * position and may notify; no selection-change event is posted.
     */
    public final void selectItemAt(SizedWidget widget, int position, boolean notify, boolean select) {
        if (this.suspendCount <= 0) {
            SizedWidget target = widget;
            SizedWidget previous = this.focused;
            FilterableListScreen parent = null;
            if (widget != null) {
                parent = widget.getParentGroup();
            }

            if (previous == widget) {
                if (previous != null) {
                    previous.onPositionChanged(position);
                    if (notify) {
                        this.notifySelection(previous, select);
                    }
                }

            } else {
                // The old widget gets onActivate before focus moves, and activeBar follows the new
                // widget's parent group.
                if (previous != null) {
                    previous.onActivate();
                    this.focused = null;
                }

                this.focused = widget;
                this.activeBar = parent;
                if (widget != null) {
                    widget.onPositionChanged(position);
                    if (notify) {
                        this.notifySelection(widget, select);
                    }
                } else {
                    // Clearing focus hands key input back to the menu bar through its root window,
                    // if it has one.
                    Window root;
                    if ((root = this.menuBar.root) != null) {
                        root.setKeyView((CommandChain) this.menuBar);
                    }
                }

                this.onSelectionChanged(target, previous);
            }
        }
    }

    /**
     * Assumes the host's child is a BrowserView; without a host the call does nothing.
     */
    public final void notifySelection(SizedWidget widget, boolean select) {
        if (this.host != null) {
            BrowserView view = (BrowserView) this.host.getChild();
            view.focusNode(widget, select);
        }
    }

    /**
     * Menus are refreshed only when the layout info object changes between the old and new widget,
     * because collectCommands merges that list into the menus. The selectionDidChange event is
     * posted every time, with the current widget and this page.
     */
    private void onSelectionChanged(SizedWidget current, SizedWidget previous) {
        ObjectVector previousInfo = null;
        if (previous != null) {
            previousInfo = previous.getLayoutInfo();
        }

        ObjectVector currentInfo = null;
        if (current != null) {
            currentInfo = current.getLayoutInfo();
        }

        if (currentInfo != previousInfo) {
            this.notifyChanged();
        }

        EventBus.getInstance().notifyListeners("mobile.browser.pc.selectionDidChange", current, this);
    }

    /**
     * Like selectItemAt, but it ignores the batch counter, never notifies the view, always uses
     * position 0, and remembers the old focus for restorePrevious.
     */
    public final void setFocusedItem(SizedWidget widget) {
        if (this.focused != widget) {
            this.previousFocus = this.focused;
            if (this.focused != null) {
                this.focused.onActivate();
            }

            this.focused = widget;
            this.activeBar = this.focused.getParentGroup();
            widget.onPositionChanged(0);
            this.onSelectionChanged(this.focused, this.previousFocus);
        }
    }

    /**
     * Returns focus to the widget saved by setFocusedItem without notifying the view, then forgets
     * it, so a second call does nothing.
     */
    public final void restorePrevious() {
        if (this.previousFocus != null) {
            this.selectItemAt(this.previousFocus, 0, false, false);
            this.previousFocus = null;
        }

    }

    public final void clearPrevious() {
        this.previousFocus = null;
    }

    /**
     * When the focused widget is removed, focus moves to the next item forward with position 1,
     * and the view is notified and the item selected.
     */
    public final void onItemRemoved(SizedWidget child) {
        if (this.focused == child) {
            SizedWidget target = this.findNeighbor(child, 1, (boolean[]) null);
            this.selectItemAt(target, 1, true, true);
        }

    }

    /**
     * Calls nest: each beginBatch needs a matching endBatch before selection changes are accepted
     * again.
     */
    public final void beginBatch() {
        ++this.suspendCount;
    }

    public final void endBatch() {
        --this.suspendCount;
    }
}
