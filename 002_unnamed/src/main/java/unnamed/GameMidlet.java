/*
 * Base MIDlet that builds the application on the first startApp and then runs a single UI thread
 * whose event loop does all later work. init runs on the AMS thread and sets up config, resources,
 * the cache platform, canvas, widget manager and theme. It then starts the "ui" thread and blocks
 * on a semaphore until that thread has launched StartupThread. StartupThread runs configureRuntime
 * off the UI thread and posts onLaunchComplete back through runOnUi. After that, input, posted
 * callbacks (type 11) and activation changes all pass through dispatcher and dispatchEvent on the
 * UI thread. terminate only clears running, and the UI thread's finally block then runs teardown
 * and notifyDestroyed.
 */
package unnamed;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements KeyValueMatcher, EventListener {
    /**
     * Process-wide instance, set by the constructor and cleared in shutdown. getInstance and
     * isUiThread read it.
     */
    private static GameMidlet currentApp;

    public UiFactory resources;

    public UpgradePage launchHook;

    public MenuBuilder stateTracker;

    public GameScreen canvas;

    private Thread uiThread;

    private final TimerQueue eventQueue;

    public TouchInputHandler screenRouter;

    public final KeyInputHandler dispatcher;

    public WidgetManager screens;

    public AppFrameView gameLoop;

    private Display display;

    private Displayable currentDisplayable;

    /**
     * Raised by enterModal and lowered by exitModal. While it is positive, dispatchEvent drops
     * event types 1 to 8, so calls must be paired or those events stay blocked.
     */
    private int modalDepth;

    public volatile boolean ready;

    public boolean logEvents;

    /**
     * runEventLoop sets this and loops while it is true. terminate clears it, and the loop then
     * returns after finishing the current event.
     */
    public volatile boolean running;

    private volatile boolean terminating;

    public volatile boolean active;

    /**
     * Set by releaseSplash. Until then runEventLoop skips frame listeners, the menu refresh and
     * stateTracker.onResume.
     */
    private boolean launchFinished;

    private Window splash;

    /**
     * Registers itself as the current instance during construction, before AMS calls startApp.
     */
    public GameMidlet() {
        firstStart = true;
        frameListeners = new ObjectVector();
        eventQueue = new TimerQueue();
        dispatcher = new KeyInputHandler();
        GameMidlet.setInstance(this);
    }

    // MIDlet protocol implementation

    /**
     * Called by AMS when the application starts or resumes from a paused state.
     * The first call initializes the application:
     * <ul>
     * <li>Creating the Display
     * <li>Loading application configuration settings
     * <li>Creating resources
     * <li>Loading the theme
     * <li>Creating the Canvas
     * <li>Starting the event loop thread
     * <li>Acquiring the startupLock and blocking
     * </ul>
     * Later calls notify the input dispatcher.
     * 
     * @see #destroyApp(boolean)
     * @see #pauseApp()
     * @see #runEventLoop()
     */
    public final void startApp() throws MIDletStateChangeException {
        // firstStart is read and cleared together under startLock, so only one startApp call can
        // take the init branch.
        boolean firstStart;
        synchronized(startLock) {
            firstStart = this.firstStart;
            this.firstStart = false;
        }
        if(firstStart) {
            try {
                init();
            } catch(Exception e) {
                // Any exception from init ends the MIDlet, and the exception itself is discarded.
                notifyDestroyed();
            }
        } else {
            // Later starts only post to the dispatcher queue; the UI thread handles the event in
            // its loop.
            dispatcher.postFocusLost();
        }
    }

    /**
     * Called by AMS to handle occurances where the device interrupts the
     * application by going into a paused state. This is done by notifying the
     * input dispatcher, whose events are processed in the event loop.
     * 
     * @see #startApp()
     */
    public final void pauseApp() {
        dispatcher.postFocusGained();
    }

    /**
     * Called by AMS when the application is shutting down. If the event loop
     * is running, a terminate request is passed to the UI thread and this call
     * waits for that thread to finish.
     * 
     * @param unconditional
     *            if true, midlet should ignore thre response to a destroy
     *            request
     * @see #startApp()
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // When a UI thread exists, terminate has to run on it, and joinUi blocks until that thread
        // ends, which includes teardown in its finally block. When init returned before creating
        // the thread, only the cache platform is flushed.
        if(uiThread != null) {
            runOnUi(new Runnable() {
                private final GameMidlet game;
                {
                    game=GameMidlet.this;
                }
                public final void run() {
                    game.terminate();
                }
            });
            joinUi();
        } else {
            try {
                CacheManager.flushPlatform(true);
            } catch(Exception ex) {
            }
        }
    }

    /**
     * Order matters here. Display and AppConfig come first because the later steps read them. The
     * cache platform must be installed before getOrCreateCache(10) and createCanvas, because
     * createCanvas reads cache 10 as a DeviceProfile.
     */
    private void init() throws Exception {
        StorageUtil.reset();
        display = Display.getDisplay(this);
        AppConfig.initialize();
        readConfigProperties(AppConfig.getInstance());
        AppInfo.initialize(this);
        resources = createResources();
        // Without file read permission an alert is shown and init returns normally, so no UI
        // thread starts and destroyApp takes its no-thread branch.
        if(!checkFilePermission())
            return;
        CacheManager.install(createPlatform());
        CacheManager.getOrCreateCache(10);
        canvas = createCanvas();
        screens = new WidgetManager(canvas, resources);
        ScreenLayout.setInstance(new ScreenLayout(canvas, display));
        screenRouter = new TouchInputHandler();
        applyStoredTheme();
        stateTracker = MenuBuilder.create();
        FrameRateTimer timer = FrameRateTimer.getInstance();
        // The frame timer and the dispatcher both target eventQueue, so their timed entries run
        // inside runEventLoop.
        timer.listener = eventQueue;
        dispatcher.timerService = eventQueue;
        gameLoop = createLoop();
        gameLoop.show();
        splash = createSplash();
        if(splash != null)
            splash.show();
        screens.flushDirty();
        showScreen(canvas);
        screens.beginBatch();
        canvas.flushGraphics();
        // The UI thread releases this only after StartupThread has started, so startApp cannot
        // return before that point.
        final CountingSemaphore startupLock = new CountingSemaphore();
        uiThread = new Thread("ui") {
            private GameMidlet game;
            private CountingSemaphore lock;
            {
                game=GameMidlet.this;
                lock=startupLock;
            }

            public final void run() {
                // 10 is Thread.MAX_PRIORITY.
                setPriority(10);
                StartupThread startup = new StartupThread(game);
                startup.start();
                lock.release();
                lock = null;
                try {
                    // A Throwable that escapes the loop ends the thread without a report, but
                    // teardown still runs in finally.
                    game.runEventLoop();
                } catch(Throwable th) {
                    return;
                } finally {
                    teardownStatic(game);
                }
            }
        };
        uiThread.start();
        startupLock.acquireUninterruptibly();
    }

    private boolean themeApplied;

    /**
     * Guards locale setup so it runs once, whether it is reached from configureRuntime or from
     * showPermissionAlert.
     */
    private void loadThemeOnce() {
        if(!themeApplied) {
            LocaleManager.initLocale(LocaleManager.resolveAppLocale(this));
            themeApplied = true;
        }
    }

    // Applies the "AC-n" properties of the form platform#key=value whose platform matches
    public final void readConfigProperties(AppConfig cfg) {
        // Reads AC-1, AC-2 and so on until the first missing or empty property. Example: AC-1 =
        // "XS60#key.a=5" on platform name "XS60Y" matches because "XS60" occurs in the name, and
        // stores key "key.a" with value "5". An empty prefix such as "#k=v" matches any platform.
        // Entries with no '#' or no '=' after it are skipped.
        String platform = AppConfig.getPlatformName();
        for(int i = 1;; i++) {
            String prop = getAppProperty((new StringBuffer()).append("AC-").append(i).toString());
            if(!StringUtils.isNotEmpty(prop))
                break;
            int colonIdx0 = prop.indexOf('#');
            int colonIdx1 = prop.indexOf('=', colonIdx0 + 1);
            if(colonIdx0 >= 0 && colonIdx1 >= 0 && platform.indexOf(prop.substring(0, colonIdx0)) != -1)
                cfg.putString(prop.substring(colonIdx0 + 1, colonIdx1), prop.substring(colonIdx1 + 1));
        }

    }

    private GameScreen createCanvas() {
        DeviceProfile prefs;
        prefs = (DeviceProfile)CacheManager.getOrCreateCache(10);
        // Cache 10 must hold a DeviceProfile, and its onScreenChanged result must be a GameScreen,
        // or the cast throws and startApp destroys the MIDlet.
        return (GameScreen) prefs.onScreenChanged(dispatcher);
    }

    private void applyStoredTheme() throws Exception {
        ThemeManager tm = ThemeManager.getInstance();
        // A missing Theme property falls back to defaultTheme().
        String theme = getAppProperty("Theme");
        if(theme == null)
            theme = defaultTheme();
        ThemeRef ref;
        boolean fallback = tm.current.name.equals(".fallback.theme");
        // Nothing is reloaded when the current theme is not the fallback and the stored variant
        // already equals the app version. Otherwise the variant is updated and the theme saved,
        // and the theme becomes current only if the fallback was active.
        if(!fallback && AppInfo.getVersion().equals(tm.variant))
            return;
        tm.variant = AppInfo.getVersion();
        ref = ThemeRef.open(theme);
        tm.saveTheme(ref);
        if(fallback)
            tm.setTheme(ref);
    }

    private void configureRuntime() {
        loadThemeOnce();
        // The default -1, or any negative value, leaves the image cache size unchanged.
        int cacheSize = AppConfig.getInstance().getInt("mobile.ui.imagecache.maxsize", -1);
        if(cacheSize >= 0)
            ResourceCache.setMaxSize(cacheSize);
        clearCache();
        // Registers as an AppConfig listener. onEvent reacts to id 901 by reapplying the
        // configuration on the UI thread.
        AppConfig.getInstance().addListener(this);
        onLaunchSetup();
    }

    public void clearCache() {
        CacheManager.getInstance().onInit();
    }

    /**
     * Runs on the UI thread, posted by StartupThread. If onStartup or the hook throws, the splash
     * is still released and onError is called, but the didFinishLaunching notification is skipped.
     */
    public final void onLaunchComplete() {
        resetInput();
        try {
            onStartup();
            if(launchHook != null)
                launchHook.registerListener();
        } catch(Exception e) {
            releaseSplash();
            onError(e);
            return;
        }
        EventBus.getInstance().notifyListeners("mobile.ui.didFinishLaunching", null, this);
        releaseSplash();
    }

    public void releaseSplash() {
        if(splash != null) {
            splash.setHidden(true);
            splash = null;
        }
        // Set even when there is no splash, because it is what enables the per-frame work in
        // runEventLoop.
        launchFinished = true;
    }

    /**
     * Each pass waits for an event until the queue's next due time and dispatches it, sending
     * errors to onError, then runs the due timed entries. Once launch has finished and the event
     * type is not 4, it also notifies frame listeners, refreshes the menu if needsRedraw is set
     * and resumes stateTracker. The pass ends by flushing dirty widgets.
     */
    public final void runEventLoop() {
        active = true;
        dispatcher.bindCanvas(canvas);
        running = true;
        while(running) {
            Event event = pollEvent(eventQueue.getNextDueTime(), true);
            try {
                dispatchEvent(event);
            } catch(Throwable err) {
                GameMidlet.getInstance().onError(err);
            }
            // Checked right after dispatch, so a terminate performed by the event skips the rest
            // of the pass.
            if(!running) {
                return;
            }
            eventQueue.runUntil(0L);
            int eventType = event.type;
            if(launchFinished && eventType != 4) {
                int componentCount = frameListeners.count;
                for(int componentIndex = 0; componentIndex < componentCount; componentIndex++) {
                    Component component = (Component)frameListeners.get(componentIndex);
                    try {
                        // A failing listener is ignored, so one component cannot stop the others
                        // or the loop.
                        component.onShow();
                    } catch(Throwable err) {
                    }
                }

                if(needsRedraw)
                    refreshMenu();
                if(stateTracker != null)
                    stateTracker.onResume();
            }
            screens.flushDirty();
        }
    }

    public static GameMidlet getInstance() {
        return currentApp;
    }

    public static void setInstance(GameMidlet app) {
        currentApp = app;
    }

    public final void enterModal() {
        modalDepth++;
    }

    public final void exitModal() {
        modalDepth--;
    }

    public UiFactory createResources() {
        return new UiFactory();
    }

    public abstract String defaultTheme();

    public abstract CacheManager createPlatform();

    public final void addFrameListener(Component component) {
        frameListeners.add(component);
    }

    /**
     * Resolution order: a null name counts as handled, and an explicit handler decides alone.
     * Otherwise the given chain is tried, or, when none is given, the top layer's chain and then
     * the bottom layer's chain if it is a different window, each walked from the node up through
     * its parents. Last comes this MIDlet's matchesValue.
     */
    public final boolean dispatchAction(String name, KeyValueMatcher handler, Actionable item, CommandChain chain) {
        if(name == null)
            return true;
        if(handler != null)
            return handler.matchesValue(name, item);
        if(chain != null) {
            if(dispatchChain(chain, name, item))
                return true;
        } else {
            Window focused = getTopLayer();
            if(focused != null)
                if(dispatchChain(focused.keyView, name, item))
                    return true;
            Window parent = getBottomLayer();
            if(parent != null && parent != focused && dispatchChain(parent.keyView, name, item))
                return true;
        }
        return matchesValue(name, item);
    }

    private static boolean dispatchChain(CommandChain chain, String name, Actionable item) {
        for(CommandChain node = chain; node != null; node = node.getParent())
            if(node.matchesValue(name, item))
                return true;

        return false;
    }

    /**
     * Same order as dispatchAction, but it uses matchesKey with the item's action as the key.
     * There is no null shortcut here, so a null action still walks the chains.
     */
    public final boolean dispatchCommand(KeyValueMatcher handler, Actionable item, CommandChain chain) {
        String commandKey = item.getAction();
        if(handler != null)
            return handler.matchesKey(commandKey, item);
        if(chain != null) {
            if(dispatchCommandChain(chain, commandKey, item))
                return true;
        } else {
            Window focused = getTopLayer();
            if(focused != null)
                if(dispatchCommandChain(focused.keyView, commandKey, item))
                    return true;
            Window parent = getBottomLayer();
            if(parent != null && parent != focused && dispatchCommandChain(parent.keyView, commandKey, item))
                return true;
        }
        return matchesKey(commandKey, item);
    }

    /**
     * Walks from the given node up through getParent until a node matches or the parents run out.
     */
    private static boolean dispatchCommandChain(CommandChain chain, String name, Actionable payload) {
        for(CommandChain node = chain; node != null; node = node.getParent())
            if(node.matchesKey(name, payload))
                return true;

        return false;
    }

    /**
     * Does nothing while active. Otherwise it issues resumeRequest and sets the remembered
     * Displayable again, going through null first.
     */
    public final void activate() {
        if(active)
            return;
        resumeRequest();
        display.setCurrent(null);
        display.setCurrent(currentDisplayable);
    }

    public final void postEvent(TimedEntry entry) {
        eventQueue.insert(entry);
    }

    public final void queueTask(PendingTimer timer) {
        dispatcher.removeTimer(timer);
    }

    public final void flushEvents() {
        dispatcher.markEventTime();
    }

    public final Window getTopLayer() {
        return screens.pointerFocus;
    }

    public final Window getBottomLayer() {
        return screens.keyFocus;
    }

    public final ToggleableFrame getSoftKeys() {
        return screens.getOverlay();
    }

    public final void resetInput() {
        screens.beginOverlay();
    }

    public final void pauseInput() {
        screens.endOverlay();
    }

    public final ItemHolder pushScreen(ContextPanel context) {
        return screens.openPanel(context);
    }

    public final void removeScreen(ItemHolder entry) {
        screens.closePanel(entry);
    }

    /**
     * Posted through callSerially, so showTitle always runs later on the UI thread, even when
     * called from it. The widget manager is captured at call time.
     */
    public final void runLaterWith(final String titleKey, final DialogCommandListener command) {
        final WidgetManager screensRef = screens;
        callSerially(new Runnable() {
            private final WidgetManager manager;
            private final String key;
            private final DialogCommandListener titleCommand;
            {
                manager=screensRef;
                key=titleKey;
                titleCommand=command;
            }

            public final void run() {
                manager.showTitle(key, titleCommand);
            }
        });
    }

    public final void hideTitle() {
        final WidgetManager screensRef = screens;
        callSerially(new Runnable() {
            private final WidgetManager manager;
            {
                manager=screensRef;
            }

            public final void run() {
                manager.hideTitle();
            }
        });
    }

    /**
     * On the UI thread the callback runs at once and any Throwable is swallowed. From another
     * thread it is posted as event type 11 and runs later in dispatchEvent, where a failure goes
     * to onError.
     */
    public final void runOnUi(Runnable callback) {
        if(Thread.currentThread() != uiThread) {
            dispatcher.postEvent(new Event(11, callback), false);
            return;
        }
        try {
            callback.run();
        } catch(Throwable throwable) {
        }
    }

    public final void callSerially(Runnable event) {
        dispatcher.postEvent(new Event(11, event), false);
    }

    public final void handleExit() {
        // With no launchHook the exit proceeds. With one, only a checkOnlineDialog result of 1
        // terminates.
        int result = 1;
        if(launchHook != null)
            result = launchHook.checkOnlineDialog();
        switch(result) {
        case 1:
            terminate();
            break;
        }
    }

    public final void refreshAfterRequest() {
        runOnUi(new Runnable() {
            private final GameMidlet game;
            {
                game=GameMidlet.this;
            }

            public final void run() {
                game.handleExit();
            }
        });
    }

    public final void onExitConfirm(boolean confirmed) {
        if(confirmed)
            terminate();
    }

    public final void shutdown() {
        GameMidlet.setInstance(null);
        notifyDestroyed();
    }

    public AppFrameView createLoop() {
        return new AppFrameView();
    }

    public Window createSplash() {
        return null;
    }

    public static long getInitTimeout() {
        return 1000L;
    }

    /**
     * Clears needsRedraw first. When a popup holds key focus and ContextPanel buttons are enabled,
     * the soft keys are disabled and the menu is not rebuilt. Otherwise the soft keys are enabled
     * and the menu is built for the key-focus window.
     */
    public final void refreshMenu() {
        needsRedraw = false;
        if(stateTracker == null)
            return;
        ToggleableFrame softKeys = GameMidlet.getInstance().getSoftKeys();
        Window widget = screens.keyFocus;
        if(softKeys != null) {
            if(widget.isPopup() && ContextPanel.isButtonsEnabled()) {
                softKeys.setEnabled(false);
                return;
            }
            softKeys.setEnabled(true);
        }
        stateTracker.build(widget);
        stateTracker.refreshIfDirty();
    }

    public void onTerminate() {
    }

    public void onLaunchSetup() {
    }

    public void onStartup() {
    }

    /**
     * A call made while not running, or a second call, returns at once. The event mask is set to 0
     * before listeners and onTerminate run, and running is cleared last, so the loop exits after
     * the current event and the UI thread's finally block performs teardown.
     */
    public final void terminate() {
        if(!running || terminating)
            return;
        terminating = true;
        dispatcher.setEventMask(0);
        EventBus.getInstance().notifyListeners("mobile.ui.willTerminate", null, this);
        try {
            onTerminate();
        } catch(Throwable throwable) {
        }
        running = false;
    }

    public static boolean shouldExitVM() {
        return true;
    }

    /**
     * Runs on the UI thread after the loop ends. Each platform step has its own try, so one
     * failure does not stop the others. Config is saved and the MIDlet destroyed last.
     */
    private void teardown() {
        try {
            dispatcher.releaseTimerService();
        } catch(Exception exception) { }
        try {
            FrameRateTimer.getInstance().detach(eventQueue);
        } catch(Exception exception) { }
        try {
            CacheManager.flushPlatform(shouldExitVM());
        } catch(Throwable throwable) { }
        EventBus.getInstance().clearListeners();
        AppConfig.getInstance().removeListener(this);
        AppConfig.getInstance().save();
        shutdown();
    }

    public final void joinUi() {
        if(uiThread != null)
            try {
                uiThread.join();
            } catch(InterruptedException ex) { }
    }

    private boolean checkFilePermission() {
        // MIDlet.checkPermission returns 1 for allowed, 0 for denied and -1 for unknown. An
        // unknown result leads to a call to FileSystemRegistry.listRoots followed by a second
        // check, and a SecurityException there counts as denied.
        int runMode = checkPermission("javax.microedition.io.Connector.file.read");
        if(runMode < 0) {
            try {
                FileSystemRegistry.listRoots();
                runMode = checkPermission("javax.microedition.io.Connector.file.read");
            } catch(SecurityException ex0) {
                runMode = 0;
            } catch(Exception ex1) { }
        }
        if(runMode != 1) {
            showPermissionAlert();
            return false;
        }
        return true;
    }

    private void showPermissionAlert() {
        loadThemeOnce();
        String title = resources.getSoftKeyName(-9);
        String text = resources.getSoftKeyName(-10);
        Alert alert = new Alert(title);
        alert.setType(AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until a command is chosen, and any command
        // destroys the MIDlet.
        alert.setTimeout(-2);
        alert.setString(text);
        alert.setCommandListener(new CommandListener() {
            private final GameMidlet game;
            {
                game=GameMidlet.this;
            }

            public final void commandAction(Command c, Displayable s) {
                game.notifyDestroyed();
            }
        });
        display.setCurrent(alert);
    }

    public void onError(Throwable throwable) {
    }

    public final void dispatchEvent(Event event) {
        // Types 1 to 8 are dropped while modalDepth is positive, optionally reported to listeners,
        // and then fall through with 9 and 10 to the widget manager. 11 runs a posted callback,
        // and 12 and 13 deactivate and activate. Any other type is ignored.
        switch(event.type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // input events are dropped while a modal section is open
            if(modalDepth > 0)
                break;
            if(logEvents)
                EventBus.getInstance().notifyListeners("mobile.ui.didReceiveEvent", event, this);
            // fall through

        case 9:
        case 10:
            screens.dispatchEvent(event);
            break;

        case 11:
            event.getCallback().run();
            break;

        case 12:
            onDeactivate();
            break;

        case 13:
            onActivate();
            break;
        }
    }

    private void onDeactivate() {
        if(!active)
            return;
        EventBus.getInstance().notifyListeners("mobile.ui.willResignActive", null, this);
        active = false;
    }

    /**
     * The guard means repeated activation events notify listeners only once. Pending events of
     * type 510 are dropped and the storage free-space cache is invalidated before listeners hear
     * didBecomeActive.
     */
    private void onActivate() {
        if(active)
            return;
        active = true;
        dispatcher.removeEventsOfType(510);
        StorageUtil.invalidateFreeSpaceCache();
        EventBus.getInstance().notifyListeners("mobile.ui.didBecomeActive", null, this);
    }

    public final Event pollEvent(long lastEventTime, boolean idle) {
        return dispatcher.pollEvent(lastEventTime, idle);
    }

    /**
     * Showing the current Displayable again does nothing. Leaving a GameScreen ends its frame.
     * Entering one begins a frame and schedules a full repaint and flush through runOnUi, which
     * runs at once when already on the UI thread.
     */
    public final void showScreen(Displayable displayable) {
        if(currentDisplayable == displayable) {
            return;
        } else {
            if(currentDisplayable instanceof GameScreen)
                ((GameScreen)currentDisplayable).endFrame();
            currentDisplayable = displayable;
            if(currentDisplayable instanceof GameScreen) {
                ((GameScreen)currentDisplayable).beginFrame();
                runOnUi(new Runnable() {
                    private final GameMidlet game;
                    {
                        game=GameMidlet.this;
                    }

                    public final void run() {
                        getScreens(game).repaintAll();
                        getScreens(game).flushDirty();
                    }
                });
            }
            display.setCurrent(displayable);
            return;
        }
    }

    public final boolean matchesKey(String name, Actionable item) {
        if("mobile.ui.exit" == name) {
            item.setEnabled(true);
            return true;
        } else {
            return false;
        }
    }

    public final boolean matchesValue(String actionName, Actionable value) {
        if("mobile.ui.exit" == actionName) {
            handleExit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs platformRequest on its own thread. result is true if enableResume was passed or if
     * platformRequest reports that the MIDlet must exit first. When both are false and the config
     * flag is set, resumeRequest is called instead. A true result schedules handleExit on the UI
     * thread. Exceptions are swallowed, but result keeps the enableResume value.
     */
    public final void openUrl(final String url, final boolean enableResume) {
        (new Thread("OpenUrlThread") {
            private final boolean resume;
            private final String target;
            private final GameMidlet game;
            {
                game=GameMidlet.this;
                resume=enableResume;
                target=url;
            }

            public final void run() {
                boolean result = resume;
                try {
                    result |= game.platformRequest(target);
                    if(!result && AppConfig.getInstance().getBoolean("platform.request.requires.resume", false))
                        game.resumeRequest();
                } catch(Exception ex) { }
                if(result)
                    game.refreshAfterRequest();
            }
        }).start();
    }

    /**
     * Only id 901 is handled. payload1 is cast to AppConfig when the callback runs on the UI
     * thread.
     */
    public void onEvent(int eventId, Flag type, Object payload, final Object payload1) {
        switch(eventId) {
        case 901:
            GameMidlet.getInstance().runOnUi(new Runnable() {
                private final Object configValue;
                private final GameMidlet game;
                {
                    game=GameMidlet.this;
                    configValue=payload1;
                }

                public final void run() {
                    game.applyConfig((AppConfig)configValue);
                }
            });
            break;
        }
    }

    /**
     * Ignored once termination has begun. Frame listeners are rebound in reverse order of
     * registration, and each listener's failure is swallowed.
     */
    public final void applyConfig(AppConfig cfg) {
        if(!running || terminating)
            return;
        dispatcher.refreshKeyCodes();
        stateTracker.applyConfig(cfg);
        screens.onConfigChanged(cfg);
        for(int componentIndex = frameListeners.count - 1; componentIndex >= 0; componentIndex--) {
            Component component = (Component)frameListeners.get(componentIndex);
            try {
                component.bind(cfg);
            } catch(Throwable throwable) {
            }
        }

    }

    private boolean firstStart;

    private final Object startLock = new Object();

    private final ObjectVector frameListeners;

    public boolean needsRedraw;

    public static boolean isUiThread() {
        return Thread.currentThread() == GameMidlet.getInstance().uiThread;
    }

    /**
     * Walks the same chains as dispatchAction, asking whether a command is available. A null key
     * counts as available, and there is no final fallback to this MIDlet.
     */
    public final boolean dispatchKey(String collectionKey, CommandChain chain) {
        if(collectionKey == null)
            return true;
        if(chain != null) {
            if(dispatchKeyChain(chain, collectionKey))
                return true;
        } else {
            Window focused = getTopLayer();
            if(focused != null)
                if(dispatchKeyChain(focused.keyView, collectionKey))
                    return true;
            Window parent = getBottomLayer();
            if(parent != null && parent != focused && dispatchKeyChain(parent.keyView, collectionKey))
                return true;
        }
        return false;
    }

    private static boolean dispatchKeyChain(CommandChain chain, String map) {
        for(CommandChain node = chain; node != null; node = node.getParent())
            if(node.isCommandAvailable(map))
                return true;

        return false;
    }

    public static WidgetManager getScreens(GameMidlet app) {
        return app.screens;
    }

    /**
     * Static bridges that let the anonymous UI thread, StartupThread and the Runnables reach
     * private members.
     */
    public static void teardownStatic(GameMidlet app) {
        app.teardown();
    }

    public static void configureStatic(GameMidlet app) {
        app.configureRuntime();
    }

    public static Window getSplash(GameMidlet app) {
        return app.splash;
    }


}
