package unnamed;

import java.io.InputStream;

/**
 * Page controller of the browser. It owns the BrowserView, the history of page URLs and the
 * current page. Every URL is first offered to the filters registered for its scheme (the "rn1:"
 * handlers); a URL that no filter takes is fetched over HTTP, parsed as a WBXML page and shown.
 * History modes of a request (ActionKey.kind): 0 goes forward and records the current page, 1
 * goes back (nothing recorded, reverse slide), any other mode replaces the current page.
 */
public abstract class Messenger extends Component implements EventFilter, ResponseListener, Committable {
    /**
     * addMenuItem hands the action of every new item to this controller.
     */
    public static Messenger instance;

    public BrowserPage currentPage;
    public PlayerPageWatcher pageWatcher;
    /** Screen the application hands its own work to; MainScreen keeps the download controller here. */
    public Component activeScreen;

    /**
     * Parallel to schemes: index i in both lists belongs to one addFilter call.
     */
    private final ObjectVector filters = new ObjectVector();
    private final ObjectVector schemes = new ObjectVector();
    private final ObjectVector history = new ObjectVector();
    private NetRequest pendingRequest;
    private ActionKey pendingKey;

    public final BaseWidget createChild() {
        BaseWidget view = createRootView();
        // The view is built before onInit runs.
        onInit();
        return view;
    }

    public BaseWidget createRootView() {
        BrowserView view = new BrowserView();
        view.delegate = this;
        return view;
    }

    /**
     * Called once the view exists. Connects the player watcher, the connection manager and the
     * notices this controller follows.
     */
    public void onInit() {
        pageWatcher = new PlayerPageWatcher();
        pageWatcher.onEnter(this);
        ((ConnectionManager) CacheManager.getOrCreateCache(1)).setHandler(this);
        EventBus bus = EventBus.getInstance();
        bus.addListener(this, "com.altarel.mobile.ui.themeChanged");
        bus.addListener(this, "resourceutil.localeChanged");
        bus.addListener(this, "mobile.ui.didFinishLaunching");
    }

    /** Called every frame (the MIDlet's frame listener): lays out again what changed on the page. */
    public void onShow() {
        ((BrowserView) getChild()).refreshLayout();
    }

    /** The filter gets every URL that starts with the scheme, in the order of registration. */
    public final void addFilter(EventFilter filter, String scheme) {
        filters.add(filter);
        schemes.add(scheme);
    }

    public final void openUrl(String url) {
        // Mode 0: the page now shown goes into the history.
        navigate(url, null, 0);
    }

    public final void navigate(String url, Object data, int mode) {
        send(new ActionKey(url, data, mode, 0, null), null, null);
    }

    public final void post(ActionKey key) {
        send(key, null, null);
    }

    /**
     * Runs on the UI thread. A key that no filter takes is loaded as a page when it can be
     * fetched, and is handed to the platform otherwise (tel:, rtsp: ...).
     */
    public final void send(final ActionKey key, final byte[] body, final String contentType) {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                String url = key.key;
                if (url == null || url.length() == 0) {
                    // a link whose address is not set (no follow-up URL, a config address left
                    // empty such as server.updatedownloads) opens nothing
                    return;
                }
                try {
                    // The first filter whose scheme matches and that accepts ends the search; a
                    // filter that declines passes the URL on.
                    for (int i = 0; i < filters.count; i++) {
                        if (url.startsWith((String) schemes.get(i))
                                && ((EventFilter) filters.get(i)).accept(Messenger.this, key)) {
                            return;
                        }
                    }
                    if (NetRequest.isSupportedUrl(url)) {
                        load(key, body, contentType);
                    } else {
                        GameMidlet.getInstance().openUrl(url, false);
                    }
                } catch (Exception e) {
                    // Errors are reported here, since nothing on the UI thread could catch them.
                    reportError(e);
                }
            }
        });
    }

    /**
     * The browser's own "rn1://browser/" actions.
     */
    public boolean accept(Messenger sender, ActionKey key) {
        String url = key.key;
        if ("rn1://browser/exit".equals(url)) {
            GameMidlet.getInstance().handleExit();
        } else if (url.startsWith("rn1://browser/setCurrentTheme?")) {
            try {
                ThemeManager.getInstance().selectTheme(UrlUtil.getParameter(url, "id"));
            } catch (Exception e) {
                reportError(e);
            }
        } else if (url.startsWith("rn1://browser/openWap:")) {
            // Everything after the prefix is opened as it stands.
            GameMidlet.getInstance().openUrl(url.substring("rn1://browser/openWap:".length()), false);
        } else {
            // False lets later filters, or the page load, take the URL.
            return false;
        }
        return true;
    }

    /** A newer page request replaces one still loading. */
    private void load(ActionKey key, byte[] body, String contentType) {
        resetQueue();
        // The fetch goes without the "#anchor"; readPage keeps the full URL to choose the page.
        NetRequest request = new NetRequest(baseUrl(key.key), this, body == null, 1);
        // 30000 ms when the config has no max.page.timeout.
        request.setTimeout(0, AppConfig.getInstance().getInt("max.page.timeout", 30000));
        if (body != null) {
            request.setPostBody(body, contentType);
        }
        if (currentPage != null) {
            request.setReferer(currentPage.url);
        }
        synchronized (this) {
            // Request and key change together under the lock, so onResponse always sees a matching
            // pair.
            pendingRequest = request;
            pendingKey = key;
        }
        ((ConnectionManager) CacheManager.getOrCreateCache(1)).submit(request);
    }

    /** The URL without its "#anchor", which names one page of a document. */
    private static String baseUrl(String url) {
        int hash = url.indexOf('#');
        // "page#p2" gives "page".
        return hash != -1 ? url.substring(0, hash) : url;
    }

    /** Cancels the page request still loading, if any. */
    public final void resetQueue() {
        NetRequest request;
        synchronized (this) {
            // Taken and cleared under the lock and cancelled outside it. A late response then
            // fails the check in onResponse.
            request = pendingRequest;
            pendingRequest = null;
        }
        if (request != null) {
            request.cancel();
        }
    }

    public final void onResponse(NetRequest request, InputStream in) {
        ActionKey key;
        synchronized (this) {
            // A response to a cancelled or replaced request is dropped.
            if (request != pendingRequest) {
                return;
            }
            key = pendingKey;
            pendingRequest = null;
        }
        try {
            // Index 2 marks a request made without user navigation: it is parsed, not shown.
            readPage(in, key.key, request.responseType, key.kind, key.index != 2);
        } catch (Exception e) {
            reportError(e);
        }
    }

    public final void onError(NetRequest request, Exception e) {
        synchronized (this) {
            if (request != pendingRequest) {
                return;
            }
            pendingRequest = null;
        }
        reportError(e);
    }

    /**
     * Parses a WBXML page read from a stream (a fetched page or one that arrived in a download)
     * and shows it with the given history mode. Parse errors are thrown.
     */
    public final void importStream(InputStream in, String url, String contentType, int mode) throws Exception {
        readPage(in, url, contentType, mode, true);
    }

    /**
     * Parses on the calling thread; only the page change is passed to the UI thread.
     */
    private void readPage(InputStream in, String url, String contentType, int mode, boolean show) throws Exception {
        PageLoad load = new PageLoad(url);
        BrowserPageParser parser = new BrowserPageParser();
        parser.listener = load;
        parser.navigator = GameMidlet.getInstance().resources;
        parser.submitAction = "com.altarel.mobile.ui.browser.submit";
        parser.defaultAction = "com.altarel.mobile.ui.browser.goto";
        parser.commandListener = this;
        parser.baseTime = System.currentTimeMillis();
        parser.flagged = show;
        // The parser gets the URL without its anchor, while PageLoad keeps the full URL to pick
        // the page.
        parser.parse(in, baseUrl(url), contentType);
        if (load.error != null) {
            // The last error the parser reported is thrown once parsing ends.
            throw load.error;
        }
        final BrowserPage page = load.page;
        final int pageMode = mode;
        // Without show the page is only parsed; with no page nothing changes.
        if (show && page != null) {
            GameMidlet.getInstance().runOnUi(new Runnable() {
                public final void run() {
                    // Pages change on the UI thread only.
                    openScreen(page, pageMode);
                }
            });
        }
    }

    /**
     * Shows a page. A local screen builds its content first; the current page goes into the
     * history when going forward, unless it asked for no history.
     */
    public void openScreen(BrowserPage page, int mode) {
        BrowserPage previous = currentPage;
        try {
            page.host = this;
            if (page instanceof BrowserPage2) {
                ((BrowserPage2) page).onLoadStart();
                ((BrowserPage2) page).onLoadEnd();
            }
            // Recorded only when going forward, and not when the same page comes again or when the
            // previous Page asked for no history.
            if (mode == 0 && previous != null && previous != page
                    && !(previous instanceof Page && ((Page) previous).isNoHistory())) {
                history.add(previous.url);
            }
            currentPage = page;
            EventBus.getInstance().notifyListeners("com.altarel.mobile.ui.page.transition.start", page, this);
            // Mode 1 slides in reverse; the very first page gets transition 5 instead of a
            // direction.
            int direction = mode == 1 ? 1 : 0;
            ((BrowserView) getChild()).showPage(page, direction, previous == null ? 5 : direction);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /** End of the page transition: the menus now follow the new page. */
    public final void attachScreen(BrowserPage page) {
        currentPage = page;
        refreshMenus();
    }

    /** Opens the previous page of the history. */
    public final void goBack() {
        if (isReady()) {
            // Mode 1, so the page being left is not recorded again.
            navigate((String) history.removeAt(history.count - 1), null, 1);
        }
    }

    /** True while there is a page to go back to. */
    public final boolean isReady() {
        return !history.isEmpty();
    }

    /** A new session starts with an empty history, which pushUrl then fills. */
    public final void setNewSession(boolean clear) {
        if (clear) {
            history.clear();
        }
    }

    public final void pushUrl(String url) {
        history.add(url);
    }

    /** Builds a local screen again, or loads a server page again, in place. */
    public final void refresh() {
        if (currentPage instanceof BrowserPage2) {
            ((BrowserPage2) currentPage).reloadPage();
        } else if (currentPage != null) {
            // Mode -1 reloads in place without a history entry.
            navigate(currentPage.url, null, -1);
        }
    }

    public final void resetFocus() {
        if (currentPage != null) {
            currentPage.focusDefault(false);
        }
    }

    /**
     * Puts the tabs and the current page's commands on the window, from which the menu builder
     * makes the soft-key and navigation bar menus. A tab whose action a page command also has
     * (Now playing's own Home and Exit) is left to the page.
     */
    public void refreshMenus() {
        Window window = getChild().root;
        if (window != null) {
            // Cleared first so the tabs don't pile up on each refresh.
            window.clearControls();
            ObjectVector tabs = buildMenuItems();
            for (int i = 0; i < tabs.count; i++) {
                // A tab whose action the page also has is left out.
                if (!pageHasAction(((MenuItem) tabs.get(i)).action)) {
                    window.addControl((MenuItem) tabs.get(i));
                }
            }
            if (currentPage != null) {
                currentPage.collectCommands(window);
            }
        }
        // A redraw is asked for even without a window.
        GameMidlet.getInstance().needsRedraw = true;
    }

    private boolean pageHasAction(String action) {
        for (int i = 0; currentPage != null && i < currentPage.commands.count; i++) {
            // A tab with a null action never matches, so it is always shown.
            if (action != null && action.equals(((MenuItem) currentPage.commands.get(i)).action)) {
                return true;
            }
        }
        return false;
    }

    /** Tabs shown with every page. */
    public ObjectVector buildMenuItems() {
        return new ObjectVector();
    }

    /** Called by the view when it starts showing a page. */
    public void onPageChanged(BrowserPage page) {
    }

    public void onThemeChanged(ThemeRef theme) {
    }

    /** Called once the application has finished launching. */
    public void startSync() {
    }

    public boolean matchesKey(String action, Actionable item) {
        return updateFilterState(action, item);
    }

    public boolean matchesValue(String action, Actionable item) {
        return handleFilterCommand(action, item);
    }

    public boolean updateFilterState(String action, Actionable item) {
        // Actions are compared by identity, so callers must pass these same literals (Java interns
        // string literals). An equal but separate string does not match.
        if ("com.altarel.mobile.ui.browser.back" == action) {
            // Back is enabled only while the history holds a page.
            item.setEnabled(isReady());
            return true;
        }
        if ("com.altarel.mobile.ui.browser.goto" == action) {
            item.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * "goto" opens the item's URL, "back" the previous page. A command of a page's dialog (a
     * MenuItem while the dialog is up) closes the dialog first, with or without a URL.
     */
    public boolean handleFilterCommand(String action, Actionable item) {
        if ("com.altarel.mobile.ui.browser.back" == action) {
            goBack();
            return true;
        }
        Window top = GameMidlet.getInstance().getTopLayer();
        // Closes the dialog only for a MenuItem while a FramePanel is on top.
        if ("com.altarel.mobile.ui.browser.goto" == action && item instanceof MenuItem && top instanceof FramePanel) {
            ((FramePanel) top).hideScreen();
            if (!(item.getPayload() instanceof String)) {
                // With no URL, closing the dialog is the whole action.
                return true;
            }
        }
        if ("com.altarel.mobile.ui.browser.goto" == action && item.getPayload() instanceof String) {
            openUrl((String) item.getPayload());
            return true;
        }
        return false;
    }

    public void onNotification(String name, Object sender, Object data) {
        // Notice names are compared by identity, as actions are.
        if (name == "com.altarel.mobile.ui.themeChanged") {
            onThemeChanged((ThemeRef) sender);
            refreshMenus();
        } else if (name == "resourceutil.localeChanged") {
            refreshMenus();
        } else if (name == "mobile.ui.didFinishLaunching") {
            startSync();
        }
    }

    /** New locale tables arrived; the page cache may hold pages in the old language. */
    public final void onResourcesUpdated(boolean flushPageCache) {
        if (flushPageCache) {
            ((HttpResponseCache) CacheManager.getOrCreateCache(3)).flush();
        }
        refresh();
    }

    public final void reportError(Exception e) {
        GameMidlet.getInstance().onError(e);
    }

    /** The connection manager asks to go online; the client goes online when asked. */
    public final void requestConnection(String reason) {
        EventBus.getInstance().notifyListeners("com.altarel.mozart.online", reason, this);
        ((ConnectionManager) CacheManager.getOrCreateCache(1)).setPaused(true);
    }

    public final boolean isOffline() {
        return false;
    }

    /** The connection is kept open for a running transfer; pages need nothing from it. */
    public final void notifyConnectionStalled() {
    }

    public final void shutdown(boolean force) {
        // The pending page is cancelled first; the history survives unless forced.
        resetQueue();
        if (pageWatcher != null) {
            pageWatcher.onExit();
        }
        if (force) {
            history.clear();
        }
    }

    public static void showMessage(String message) {
        DialogForm dialog = UiFactory.createDialog(1);
        dialog.setMessage(message);
        dialog.addButton(LocaleManager.getTextSafe(87), 4, 0);
        dialog.showLater();
    }

    /** The item's action goes to the page controller. */
    public static void addMenuItem(Menu menu, String title, String action) {
        menu.createItem(title, action, instance);
    }

    /** Collects what one parsed document brings: its page, dialogs, requests and errors. */
    private final class PageLoad implements BrowserListener {
        private final String url;
        private Page page;
        private Exception error;

        PageLoad(String url) {
            this.url = url;
        }

        public final void onParseStart() {
        }

        public final void onParseEnd() {
        }

        public final void onError(ErrorCodeException e) {
            // A later error replaces an earlier one.
            error = e;
        }

        public final void request(String url, Object data) {
            // Requests from a document replace the current page without a history entry.
            navigate(url, data, -1);
        }

        public final void showDialog(final FramePanel dialog) {
            if (dialog.content != null) {
                dialog.content.host = Messenger.this;
            }
            // Shown on the UI thread, as pages are.
            GameMidlet.getInstance().runOnUi(new Runnable() {
                public final void run() {
                    dialog.showScreen();
                }
            });
        }

        public final void onPageStart(Page page, int flags) {
            page.host = Messenger.this;
        }

        /** The first page is shown, or the one whose anchor the URL names. */
        public final void onPageComplete(Page page) {
            // The first page is kept unless a later one has exactly the full URL, anchor included.
            if (this.page == null || url.equals(page.url)) {
                this.page = page;
            }
        }
    }
}
