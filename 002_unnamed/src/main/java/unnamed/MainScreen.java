/*
 * Routes the app's rn1: URLs and menu actions to screens and actions, and builds the footer tabs
 * and the track row menu. accept turns each URL into a screen, a configured web address or a
 * player call. handleFilterCommand first maps a tab's action key to a URL through routeTable,
 * whose home, store, library and settings URLs come from the configuration at construction and
 * again in bind. Only after that does it try the track menu actions, store search and media keys,
 * while updateFilterState decides which actions are enabled. The constructor fills the route table
 * and builds the tabs, and onInit then registers the screen for rn1: URLs.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Random;

public final class MainScreen extends Messenger implements Committable {
    /**
     * Set the first time openNowDownloading shows the cleanup prompt, so that prompt appears at
     * most once for this screen object.
     */
    private boolean syncPromptShown = false;

    /**
     * The play queue from cache slot 5; startShufflePlayback is static and fetches slot 5 itself.
     */
    public PlayQueue player;
    /** The media keys and the players' play/pause buttons act through it. */
    private final MediaActionHandler mediaActions = new MediaActionHandler();
    /**
     * Handed to each LibraryScreen that accept opens for the myLibrary URL.
     */
    public Request libraryModel;
    /**
     * The footer tabs are made again by buildFooter on each theme change, so buildMenuItems and
     * getFooterItem hand out whichever set buildFooter made last.
     */
    private MenuItem homeTab;
    public MenuItem backTab;
    private MenuItem searchTab;
    private MenuItem storeTab;
    private MenuItem nowPlayingTab;
    private MenuItem libraryTab;
    private MenuItem downloadingTab;
    private MenuItem settingsTab;
    private MenuItem exitTab;
    /**
     * Set on the first openHome, so saveDbLocation checks the database location only once for each
     * screen object.
     */
    private boolean dbLocChecked = false;
    /**
     * While this is null, saveDbLocation reads no new location, stores nothing and reports no
     * change.
     */
    public MozartMidlet midlet;

    // pairs of action key and route url
    private String[] routeTable =
        {
            "com.altarel.mobile.ui.browser.home", "rn1://localLib/homepage",
            "com.altarel.mozart.search", "rn1://localLib/sprintSearch",
            "com.altarel.mozart.store", null,
            "com.altarel.mozart.locallib", "rn1://localLib/myLibrary",
            "com.altarel.mozart.settings", "rn1://localLib/settings",
            "com.altarel.mozart.downloading", "rn1://downloads/nowDownloading",
            "com.altarel.mozart.nowplaying", "rn1://localLib/nowPlaying"
        };
    /**
     * The menu of a track row in the library screens (long press): buy, artist, album, similar
     * tracks, add to playlist. Its entries are made by registerMenuActions.
     */
    private Menu menuScreen = UiFactory.createMenu();

    /**
     * The menu field is filled before this body runs, so registerMenuActions can add to it. The
     * route table is loaded from config before the tabs are built.
     */
    public MainScreen() {
        instance = this;
        player = (PlayQueue) CacheManager.getOrCreateCache(5);
        loadServerUrls();
        buildFooter();
        registerMenuActions();
    }

    /**
     * Wraps a freshly reloaded SplashForm in the view built by the superclass, so the first page
     * shown is the splash form.
     */
    public BaseWidget createRootView() {
        BrowserView browserView = (BrowserView) super.createRootView();
        SplashForm form = new SplashForm();
        form.reloadPage();
        browserView.attachPage(form);
        return browserView;
    }

    /**
     * Each routed tab gets a localized title, the 1|2|4 flags, a number, theme images and an
     * action key equal to a routeTable key, with this screen as listener. Because the key matches
     * the table, getRouteUrl in handleFilterCommand resolves it. Exit and back pass their action
     * and listener to the constructor instead.
     */
    private void buildFooter() {
        AppConfig config = AppConfig.getInstance();

        { // home tab
            homeTab =
                new MenuItem(
                    LocaleManager.getTextSafe(65),
                    1 | 2 | 4,
                    -70);
            ThemeImages.loadImages(
                "touch/footer_home",
                "touch/footer_home",
                homeTab);
            homeTab.hint = homeTab.getTitle();
            homeTab.action = "com.altarel.mobile.ui.browser.home";
            homeTab.listener = this;
        }

        { // search tab
            searchTab =
                new MenuItem(
                    LocaleManager.getTextSafe(325),
                    1 | 2 | 4,
                    -65);
            ThemeImages.loadImages(
                "touch/footer_search",
                "touch/footer_search",
                searchTab);
            searchTab.hint = searchTab.getTitle();
            searchTab.action = "com.altarel.mozart.search";
            searchTab.listener = this;
        }

        { // store tab
            storeTab =
                new MenuItem(
                    LocaleManager.getTextSafe(201),
                    1 | 2 | 4,
                    -60);
            ThemeImages.loadImages(
                "touch/footer_store",
                "buy",
                storeTab);
            storeTab.hint = storeTab.getTitle();
            storeTab.action = "com.altarel.mozart.store";
            storeTab.listener = this;
        }

        { // playing tab
            nowPlayingTab =
                new MenuItem(
                    LocaleManager.getTextSafe(66),
                    1 | 2 | 4,
                    -30);
            ThemeImages.loadImages(
                "touch/footer_playing",
                "touch/option_menu_playing",
                nowPlayingTab);
            nowPlayingTab.hint = nowPlayingTab.getTitle();
            nowPlayingTab.action = "com.altarel.mozart.nowplaying";
            nowPlayingTab.listener = this;
        }

        { // library tab
            libraryTab =
                new MenuItem(
                    LocaleManager.getTextSafe(74),
                    1 | 2 | 4,
                    -40);
            ThemeImages.loadImages(
                "touch/footer_library",
                "track",
                libraryTab);
            libraryTab.hint = libraryTab.getTitle();
            libraryTab.action = "com.altarel.mozart.locallib";
            libraryTab.listener = this;
        }

        { // downloading tab
            downloadingTab =
                new MenuItem(
                    LocaleManager.getTextSafe(54),
                    1 | 2 | 4,
                    -50);
            ThemeImages.loadImages(
                "touch/footer_downloading",
                "touch/option_menu_downloading",
                downloadingTab);
            downloadingTab.hint = downloadingTab.getTitle();
            downloadingTab.action = "com.altarel.mozart.downloading";
            downloadingTab.listener = this;
        }

        { // settings tab
            settingsTab =
                new MenuItem(
                    LocaleManager.getTextSafe(344),
                    1 | 2 | 4,
                    -20);
            ThemeImages.loadImages(
                "touch/footer_help",
                null,
                settingsTab);
            settingsTab.hint = settingsTab.getTitle();
            settingsTab.action = "com.altarel.mozart.settings";
            settingsTab.listener = this;
        }

        { // exit tab
            // This local is the GameMidlet, not the midlet field; the exit action is given to it
            // rather than to this screen.
            GameMidlet midlet = GameMidlet.getInstance();
            exitTab =
                new MenuItem(
                    LocaleManager.getTextSafe(86),
                    1 | 2 | 4,
                    1,
                    "mobile.ui.exit",
                    midlet);
            // Exit takes its images straight from the named sets rather than through loadImages.
            LayoutGrid image =
                ThemeImages.getImageSetByName("touch/footer_exit");
            LayoutGrid overlayImage =
                ThemeImages.getImageSetByName("touch/option_menu_exit");
            exitTab.setImages(image);
            exitTab.setOverlayImages(overlayImage);
            exitTab.hint = exitTab.getTitle();
        }

        { // back tab
            // Back starts with flags 0, where the other tabs use 1|2|4.
            backTab =
                new MenuItem(
                    LocaleManager.getTextSafe(90),
                    0,
                    -80,
                    "com.altarel.mobile.ui.browser.back",
                    this);
            ThemeImages.loadImages("touch/footer_back", null, backTab);
            backTab.hint = backTab.getTitle();
            // Config can switch back and exit off by clearing all their flags; both are on by
            // default.
            if (!config.getBoolean("enable.back.menu", true)) {
                backTab.setFlagsRaw(0);
            }
        }

        if (!config.getBoolean("enable.exit.menu", true)) {
            exitTab.setFlagsRaw(0);
        }
    }

    /**
     * Registers this screen as the filter for URLs beginning with rn1:, the prefix shared by every
     * URL that accept matches.
     */
    public void onInit() {
        super.onInit();
        addFilter(this, "rn1:");
    }

    public boolean accept(Messenger sender, ActionKey key) {
        if (super.accept(sender, key)) {
            return true;
        }

        String sysurl = key.key;
        int mode = key.kind;

        if ("rn1://localLib/homepage".equals(sysurl)) {
            openHome(sysurl, mode);
        } else if ("rn1://browser/musicstore".equals(sysurl)) {
            openMusicStore();
        } else if ("rn1://browser/ringtonestore".equals(sysurl)) {
            openRingtoneStore();
        } else if ("rn1://browser/ringbacktonestore".equals(sysurl))
        {
            openRingbackToneStore();
        } else if ("rn1://browser/ringbacktonesettings".equals(sysurl))
        {
            openRingbackToneSettings();
        } else if ("rn1://localLib/settings".equals(sysurl)) {
            openScreen(new MainMenuScreen(sysurl), mode);
        } else if ("rn1://localLib/myLibrary".equals(sysurl)) {
            openScreen(new LibraryScreen(sysurl, libraryModel), mode);
        } else if ("rn1://localLib/about".equals(sysurl)) {
            openScreen(new AboutScreen(sysurl), mode);
        } else if ("rn1://localLib/help".equals(sysurl)) {
            openScreen(new HelpForm(sysurl), mode);
        } else if ("rn1://browser/theme/choose".equals(sysurl)) {
            openScreen(new ThemeChooserScreen(), mode);
        } else if ("rn1://downloads/nowDownloading".equals(sysurl)) {
            openNowDownloading(sysurl, mode, key.data);
        } else if (sysurl.startsWith("rn1://downloads/downloadDetails")) {
            openDownloadDetails(sysurl, mode);
        } else if (sysurl.startsWith("rn1://localLib/showTrack")) {
            openBrowserPage(sysurl, mode);
        } else if (sysurl.equals("rn1://localLib/shufflePlayAll"))
        {
            shufflePlayAll(mode);
        } else if (sysurl.equals("rn1://localLib/nowPlaying")) {
            openNowPlaying("rn1://localLib/nowPlaying");
        } else if ("rn1://localLib/cleanUpSettings".equals(sysurl)) {
            openScreen(new CleanupSettingsPage(sysurl), mode);
        } else if ("rn1://localLib/memoryUsage".equals(sysurl)) {
            openScreen(new MemoryMeterForm(sysurl), mode);
        } else if ("rn1://localLib/playlists".equals(sysurl)) {
            // Browse kind 9, the playlist list, gets no row menu; kinds 0 to 8 below all get
            // menuScreen.
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    9,
                    null),
                mode);
        } else if (sysurl.startsWith("rn1://localLib/playlist&oid=") ||
                   sysurl.startsWith("rn1://localLib/expandPlaylist&name="))
        {
            openScreen(new PlaylistCommand(sysurl), mode);
        } else if ("rn1://localLib/playlist&builtin=mobile".equals(sysurl)) {
            openScreen(new PlaylistCommand(sysurl), mode);
        } else if ("rn1://localLib/playlist&auto=rate".equals(sysurl)) {
            openScreen(new PlaylistCommand(sysurl), mode);
        } else if ("rn1://localLib/playlist&auto=play".equals(sysurl)) {
            openScreen(new PlaylistCommand(sysurl), mode);
        } else if ("rn1://localLib/playlist&auto=add".equals(sysurl)) {
            openScreen(new PlaylistCommand(sysurl), mode);
        } else if ("rn1://localLib/playlist/addTracks&builtin=mobile".equals(sysurl)) {
            // The second argument is 0 for adding tracks to the mobile playlist and 1 below for
            // removing them.
            openScreen(
                new PlaylistTrackCommand(sysurl, 0),
                mode);
        } else if ("rn1://localLib/playlist/removeTracks&builtin=mobile".equals(sysurl))
        {
            openScreen(
                new PlaylistTrackCommand(
                    sysurl,
                    1),
                mode);
        } else if ("rn1://localLib/tracks".equals(sysurl)) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    8,
                    menuScreen),
                mode);
        } else if ("rn1://localLib/artists".equals(sysurl)) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    0,
                    menuScreen),
                mode);
        } else if (sysurl.startsWith("rn1://localLib/artistAlbums&oid="))
        {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    1,
                    menuScreen),
                mode);
        } else if (sysurl.startsWith(
            "rn1://localLib/artistTracks&oid=")) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    2,
                    menuScreen),
                mode);
        } else if ("rn1://localLib/albums".equals(sysurl)) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    3,
                    menuScreen),
                mode);
        } else if ("rn1://localLib/genres".equals(sysurl)) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    4,
                    menuScreen),
                mode);
        } else if (sysurl.startsWith(
            "rn1://localLib/genreArtists&oid=")) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    5,
                    menuScreen),
                mode);
        } else if (sysurl.startsWith(
            "rn1://localLib/genreAlbums&oid=")) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    6,
                    menuScreen),
                mode);
        } else if (sysurl.startsWith(
            "rn1://localLib/genreTracks&oid=")) {
            openScreen(
                new LibraryBrowseCommand(
                    sysurl,
                    7,
                    menuScreen),
                mode);
        } else if (sysurl.startsWith("rn1://localLib/album&oid=") ||
            sysurl.startsWith("rn1://localLib/album&sid=") ||
            sysurl.startsWith(
                "rn1://localLib/expandAlbum&name=")) {
            openScreen(new AlbumPage(sysurl, menuScreen), mode);
        } else if (sysurl.startsWith("rn1://downloads/lowmemory")) {
            openScreen(new CleanupScreen(sysurl), mode);
        } else if (sysurl.startsWith("rn1://browser/wallpaper/detail?")) {
            // The image address comes from the url parameter or, when that is empty, from fileName
            // under the graphics root.
            openScreen(
                buildWallpaperDetailPage(getUrlParam(sysurl), getNameParam(sysurl)), mode);
        } else if (sysurl.startsWith("rn1://browser/wallpaper/preview?")) {
            openScreen(
                buildWallpaperPreviewPage(getUrlParam(sysurl), getNameParam(sysurl)), mode);
        } else if (sysurl.startsWith("rn1://browser/licenseUpdate?url=")) {
            // ignore...
        } else if (sysurl.startsWith("rn1://browser/revokeLicense?id=")) {
            // ignore...
        } else if (sysurl.startsWith("rn1://browser/syncRatings?wait=true")) {
            // ignore...
        } else if (sysurl.startsWith("rn1://channel/jump")) {
            // A missing id gives 0 and a missing track gives -1. The jump happens only when the
            // channel exists and is the current one; otherwise the URL is still taken as handled.
            ChannelManager channelManager = (ChannelManager) CacheManager.getOrCreateCache(13);
            int channelId = UrlUtil.getIntParameter(sysurl, "id", 0);
            int itemIndex = UrlUtil.getIntParameter(sysurl, "track", -1);
            AbstractMediaList channel = channelManager.findItem(channelId);
            if (channel != null && channelManager.isCurrentItem(channel)) {
                channelManager.playItem(channel, itemIndex);
            }
        } else if (sysurl.equals("rn1://ringtoneLib/list")) {
            // With ringtones disabled the list URL is refused with false rather than taken.
            AppConfig config = AppConfig.getInstance();
            if (!config.getBoolean("enable.ringtones", true)) {
                return false;
            }

            // A configured override is opened in place of the built-in page; an override equal to
            // this same URL just shows the built-in RingtonePage.
            String ringtoneLibOverride =
                config.getString("ringtone.lib.override");
            if (StringUtils.isNotEmpty(ringtoneLibOverride) &&
                !ringtoneLibOverride.equals(
                    "rn1://ringtoneLib/list")) {
                openUrl(ringtoneLibOverride);
            } else {
                openScreen(new RingtonePage(sysurl), mode);
            }
        } else if (sysurl.startsWith("rn1://ringtoneLib/show") &&
            AppConfig.getInstance().getBoolean("enable.ringtones", true)) {
            openScreen(new RingtoneScreen(sysurl), mode);
        } else if (sysurl.equals("rn1://localLib/sprintSearch")) {
            openScreen(new SearchScreen(), mode);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The store route stays null until loadServerUrls puts the server.musicstore value in; a null
     * or empty route opens nothing.
     */
    private void openMusicStore() {
        String url = getRouteUrl("com.altarel.mozart.store");
        if (StringUtils.isNotEmpty(url)) {
            openUrl(url);
        }
    }

    private void openRingtoneStore() {
        openConfiguredUrl("server.ringtonestore");
    }

    private void openRingbackToneStore() {
        openConfiguredUrl("server.ringbacktonestore");
    }

    private void openRingbackToneSettings() {
        openConfiguredUrl("server.ringbacktonesettings");
    }

    /**
     * Shared by the three store openers; a missing or empty config value opens nothing.
     */
    private void openConfiguredUrl(String key) {
        AppConfig config = AppConfig.getInstance();
        String serverUrl = config.getString(key);
        if (StringUtils.isNotEmpty(serverUrl)) {
            openUrl(serverUrl);
        }
    }

    private void openDownloadDetails(String url, int mode) {
        openScreen(new DownloadDetailsPage(url), mode);
    }

    /**
     * One track list page is created on first use and afterwards only pointed at new URLs, so the
     * showTrack pages and the now playing list share it.
     */
    private TrackListScreen browserPage = null;

    private TrackListScreen getBrowserPage(String url) {
        if (browserPage == null) {
            browserPage = new TrackListScreen(url);
        } else {
            browserPage.setURL(url);
        }

        return browserPage;
    }

    /**
     * A new store home page is built on each visit; the first visit also runs the database
     * location check.
     */
    private void openHome(String url, int mode) {
        MusicStoreScreen homePage = new MusicStoreScreen(url);
        openScreen(homePage, mode);
        saveDbLocation();
    }

    /**
     * Without a music root the storage dialog is shown and nothing opens. pendingReload is set for
     * every mode except 1.
     */
    private void openBrowserPage(String url, int mode) {
        String musicRoot = StorageUtil.getMusicRoot();
        if (musicRoot == null) {
            ((StorageAwareScreen) GameMidlet.getInstance()).showStorageDialog();
            return;
        }

        TrackListScreen browserPage = getBrowserPage(url);
        browserPage.pendingReload = mode != 1;
        openScreen(browserPage, mode);
    }

    /**
     * With no queue it falls back to the library tab's action, which resolves through routeTable
     * to the mylibrary.url address. If that route is null, the action moves on down
     * handleFilterCommand's chain. A queue whose owner holds property 10004 opens that URL instead
     * of any player page.
     */
    private void openNowPlaying(String url) {
        DownloadList queue = player.getQueue();
        if (queue != null) {
            String overrideRoute =
                queue.getOwner().getString(10004);
            if (overrideRoute != null) {
                openUrl(overrideRoute);
                return;
            }

            int playType = player.getPlayMode();
            switch (playType) {
            case 0:
                // Mode 0 reopens the shared track list, with mode -1, only when the current item
                // is a library MemberInfo; any other item opens nothing.
                Labeled currentItem = player.getCurrentItem();
                if (currentItem instanceof MemberInfo) {
                    openScreen(getBrowserPage(url), -1);
                }
                break;

            case 1:
            case 2:
                // The current item is a library MemberInfo or a store page's Track; its index is
                // the track id.
                openUrl(ServerUrls.getTrackUrl(
                        player.getCurrentItem().getIndex()));
                break;

            default:
                throw new IllegalArgumentException("unknown tracklist type");
            }
        } else {
            // take user to default page
            handleFilterCommand("com.altarel.mozart.locallib", null);
        }
    }

    /**
     * Like openBrowserPage, this needs a music root. The active screen is taken as a
     * DownloadController.
     */
    private void openNowDownloading(String sysurl, int mode, Object data) {
        String musicRoot = StorageUtil.getMusicRoot();
        if (musicRoot == null) {
            ((StorageAwareScreen) GameMidlet.getInstance()).showStorageDialog();
            return;
        }

        DownloadController currentScreen =
            (DownloadController) activeScreen;
        // After a cancelled download, a build with ayce.support on, store mode off and no cleanup
        // manager shows the cleanup screen instead of the downloads list. That screen points back
        // to the downloads URL and the cancelled name, and it is shown only once.
        if (currentScreen.cancelled) {
            boolean deviceBuild =
                AppConfig.getInstance().getBoolean("mode.store", true);
            boolean enableCleanupManager =
                AppConfig.getInstance().getBoolean(
                    "enable.cleanup.manager",
                    false);
            boolean ayceRequired =
                AppConfig.getInstance().getBoolean("ayce.support", false);

            if (ayceRequired && !deviceBuild && !enableCleanupManager &&
                !syncPromptShown) {
                syncPromptShown = true; // prompt user only once per session

                openScreen(
                    new CleanupScreen(
                        CleanupScreen.buildUrl(
                            "rn1://downloads/nowDownloading",
                            currentScreen.currentName)), mode);
                return;
            }
        }

        // Only a Boolean payload can ask for a reset; null or any other payload keeps the state.
        boolean resetState = false;
        if (data != null && data instanceof Boolean) {
            resetState = ((Boolean) data).booleanValue();
        }

        openScreen(new DownloadsScreen(sysurl, resetState), mode);
    }

    /**
     * On a new configuration the route URLs are reloaded first, so they are current when the menus
     * are refreshed.
     */
    public void bind(AppConfig config) {
        loadServerUrls();
        refreshMenus();
    }

    /**
     * Tab images come from the theme, so the tabs are rebuilt after the superclass has applied the
     * new one.
     */
    public void onThemeChanged(ThemeRef theme) {
        super.onThemeChanged(theme);
        buildFooter();
    }

    /**
     * The jsessionid is stripped so the page URL can equal a routeTable URL. For example, the
     * settings address yields settingsTab. A page not in the table yields null, which is still
     * passed on as the target.
     */
    public void onPageChanged(BrowserPage page) {
        String url = UrlUtil.stripJsessionId(page.url);
        MenuItem item = getFooterItem(url);
        GameMidlet.getInstance().stateTracker.setTarget(item);
    }

    /**
     * Runs on the NativeMediaSyncer thread. A missing task or one that is not ready shows nothing,
     * and any exception is swallowed.
     */
    private void checkNativeSync() {
        try {
            AsyncCheck task = (AsyncCheck) CacheManager.getOrCreateCache(16);
            if (task != null && task.isReady()) {
                showSyncDialog();
            }
        }
        catch (Exception ex) {
            // the sync check is best effort; failures are ignored
        }
    }

    /**
     * Every callback id closes the dialog, but only id 0 goes on to open the refresh library URL.
     * This is reached from the NativeMediaSyncer thread and uses showLater.
     */
    private void showSyncDialog() {
        DialogForm dlg = UiFactory.createDialog(3);
        dlg.callback = new DialogCommandListener() {
            public void handle(DialogForm alert, int id, Object payload) {
                alert.dismiss();

                if (id == 0) {
                    openUrl(
                        "rn1://localLib/refreshLibrary");
                }
            }
        };

        dlg.setTitle(LocaleManager.getTextSafe(360));
        dlg.setMessage(LocaleManager.getTextSafe(361));
        dlg.addButton(LocaleManager.getTextSafe(87), 4, 0);
        dlg.showLater();
    }

    /**
     * The sync check runs on its own thread, so this call returns at once. It then resumes pending
     * downloads on the active screen, if there is one, and schedules a storage update when no
     * music root exists yet.
     */
    public void startSync() {
        new Thread("NativeMediaSyncer") {
            public void run() {
                checkNativeSync();
            }
        }.start();

        DownloadController currentScreen =
            (DownloadController) activeScreen;
        if (currentScreen != null) {
            currentScreen.resumePendingDownloads();
        }

        final String musicRoot = StorageUtil.getMusicRoot();
        if (musicRoot == null) {
            ((StorageAwareScreen) GameMidlet.getInstance()).scheduleUpdate();
        }
    }

    /**
     * Returns the homepage URL from ServerUrls.
     */
    public String getVersion() {
        return ServerUrls.getHomepageUrl();
    }

    /**
     * Builds the item list in a fixed order. With the defaults (store mode on, preinstall off,
     * library link off, now playing and settings on) the list is downloading, home, search,
     * settings and exit. Store mode hides now playing and, without the link, the library. The
     * store and back tabs are never added here.
     */
    public ObjectVector buildMenuItems() {
        ObjectVector items = new ObjectVector();
        AppConfig config = AppConfig.getInstance();

        boolean deviceBuild = config.getBoolean("mode.store", true);
        boolean preinstallOnly = config.getBoolean("mode.preinstall.nostore", false);
        boolean myLibLink = config.getBoolean("enable.mylibrary.link", false);
        boolean showNowPlayingMenu = config.getBoolean("enable.nowplaying.menu", true);

        if (!deviceBuild && showNowPlayingMenu) items.add(nowPlayingTab);
        if (!preinstallOnly) items.add(downloadingTab);
        if (homeTab != null) items.add(homeTab);
        if (searchTab != null) items.add(searchTab);
        if (!deviceBuild || myLibLink) items.add(libraryTab);
        if (config.getBoolean("enable.settings.menu", true)) items.add(settingsTab);
        items.add(exitTab);

        return items;
    }

    /**
     * Kind 1 maps to 1, kind 2 to 4, and every other kind to 0.
     */
    public int getStateForKind(int type) {
        switch (type) {
        case 1:
            return 1;
        case 2:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * Actions are compared by reference, so callers must pass the same String objects; string
     * literals with equal text are one interned object in Java. Returns true when this screen set
     * the state, and otherwise leaves the decision to the superclass.
     */
    public boolean updateFilterState(String action, Actionable item) {
        if (action == "com.altarel.mozart.nowplaying") {
            MediaPlayer mediaplayer =
                (MediaPlayer) CacheManager.peekCache(6);
            // A missing media player, or one in state 0, disables the now playing tab.
            if (mediaplayer == null || mediaplayer.getState() == 0) {
                item.setEnabled(false);
                return true;
            }

            // The tab is enabled only when something is current and the open page is not already
            // showing it. For example, on a page whose PAGE_MEDIA equals the current track the tab
            // is disabled.
            BrowserPage currentPage = this.currentPage;
            Object pageMedia =
                (currentPage != null ? currentPage.getProperty("PAGE_MEDIA")
                        : null);
            Labeled nowPlaying = player.getCurrentItem();
            boolean enable =
                (nowPlaying != null && (pageMedia == null ||
                                        !pageMedia.equals(nowPlaying)));
            item.setEnabled(enable);
        } else if (action == "com.altarel.mozart.settings") {
            // The help tab needs server.help.address, the same value loadServerUrls puts into its
            // route.
            item.setEnabled(StringUtils.isNotEmpty(AppConfig.getInstance().getString("server.help.address")));
        } else if (action == "com.altarel.mozart.locallib" ||
            action == "com.altarel.mobile.ui.browser.home" ||
            action == "com.altarel.mozart.settings" ||
            action == "com.altarel.mozart.downloading" ||
            action == "com.altarel.mozart.nowplaying" ||
            action == "com.altarel.mozart.music.nav") {
                item.setEnabled(true);
            } else if (action == "com.altarel.mozart.store" ||
            action == "com.altarel.mozart.search" || action == "com.altarel.mozart.store.search") {
                // Store and search (the tab and the search fields) are disabled in the
                // preinstall-without-store mode. The default is enabled.
                item.setEnabled(!AppConfig.getInstance().getBoolean("mode.preinstall.nostore",
                        false));
            } else if ("com.altarel.mozart.view.similartracks" == action) {
                // These entries read the MemberInfo attached by bindMenuTitles. A -1 disables the
                // entry that needs that field: position for similar tracks, slot for album and
                // sourceIndex for artist.
                item.setEnabled(((MemberInfo) ((CaptionedItem) item).data).position != -1);
            } else if ("com.altarel.mozart.view.album" == action) {
                item.setEnabled(((MemberInfo) ((CaptionedItem) item).data).slot != -1);
            } else if ("com.altarel.mozart.view.artist" == action) {
                item.setEnabled(((MemberInfo) ((CaptionedItem) item).data).sourceIndex != -1);
            } else if ("com.altarel.mozart.add.to.playlist" == action) {
                item.setEnabled(true);
            } else {
                return super.updateFilterState(action, item);
            }

        return true;
    }

    public boolean handleFilterCommand(String action, Actionable item) {
        String url = getRouteUrl(action);
        if (url != null) {
            navigate(url, null, 0);
        } else if ("com.altarel.mozart.view.album" == action) {
            openAlbum(item);
        } else if ("com.altarel.mozart.view.artist" == action) {
            openArtist(item);
        } else if ("com.altarel.mozart.view.similartracks" == action) {
            openSimilarTracks(item);
        } else if ("com.altarel.mozart.add.to.playlist" == action) {
            addToPlaylist(item);
        } else if ("com.altarel.mozart.store.search" == action) {
            searchStore((BrowserTextPanel) item);
        } else if (!mediaActions.handleAction(action)) {
            return super.handleFilterCommand(action, item);
        }
        return true;
    }

    /** A media key (GameMidlet.dispatchKey) reaches the player here. */
    public boolean isCommandAvailable(String action) {
        return mediaActions.handleAction(action);
    }

    /**
     * A search field's term is appended, encoded, to the field's own search URL (a field of a
     * store page), else to the configured one (the home and search screens). An empty term
     * searches for nothing.
     */
    private void searchStore(BrowserTextPanel field) {
        // Input of spaces only trims to an empty term, so nothing opens.
        String term = field.describe().trim();
        if (term.length() > 0) {
            String url = (String) field.getPayload();
            openUrl((StringUtils.isNotEmpty(url) ? url : SearchScreen.getSearchUrl()) + UrlUtil.encode(term));
        }
    }

    /**
     * Builds the suggestion URL from both the track's slot and its position.
     */
    private void openSimilarTracks(Actionable item) {
        MemberInfo info = (MemberInfo) item.getPayload();
        openUrl(ServerUrls.getTrackSuggestionUrl(info.slot, info.position));
    }

    // The store ids of the track's album and artist, the ones updateFilterState checks.
    private void openAlbum(Actionable item) {
        openUrl(ServerUrls.getAlbumUrl(((MemberInfo) item.getPayload()).slot));
    }

    private void openArtist(Actionable item) {
        openUrl(ServerUrls.getArtistUrl(((MemberInfo) item.getPayload()).sourceIndex));
    }

    /**
     * Needs a music root. The queue is reset before the shuffle starts and now playing opens
     * afterwards, so it shows the new queue.
     */
    private void shufflePlayAll(int mode) {
        String musicRoot = StorageUtil.getMusicRoot();
        if (musicRoot == null) {
            ((StorageAwareScreen) GameMidlet.getInstance()).showStorageDialog();
            return;
        }

        resetQueue();
        startShufflePlayback(false);
        openNowPlaying("rn1://localLib/nowPlaying");
    }

    /**
     * Static, so it takes the player, track collection and channel manager from the cache itself.
     * Playback stops before the list is built, so even an empty library ends with the player
     * stopped.
     */
    private static void startShufflePlayback(boolean repeat) {
        PlayQueue player =
            (PlayQueue) CacheManager.getOrCreateCache(5);
        RecordStoreBase collection =
            (RecordStoreBase) CacheManager.getOrCreateCache(2);
        ChannelManager channelManager =
            (ChannelManager) CacheManager.getOrCreateCache(13);

        player.stopPlayback();
        IntList trackArray = new IntList(collection.getIds());
        RingtoneListModel list =
            new RingtoneListModel(trackArray, collection);
        // Tags the list's owner with the tracks URL under property 10001.
        list.getOwner().put(10001, "rn1://localLib/tracks");
        // An empty library plays nothing. With 50 tracks, the start index is 0 to 49.
        if (trackArray.size == 0) {
            return;
        }
        int position = new Random().nextInt(trackArray.size);
        // Shuffle and repeat are set before playItem starts the randomly chosen track.
        player.setShuffle(true);
        player.setRepeat(repeat);

        channelManager.playItem(list, position);
    }

    /**
     * The message is extraInfo when it is not empty, otherwise text 93, or text 94 when
     * charge.user is off.
     */
    public void showChargeDialog(String extraInfo) {
        AppConfig config = AppConfig.getInstance();
        int msgid = 93;
        if (!config.getBoolean("charge.user", true)) {
            msgid = 94;
        }

        String message;
        if (StringUtils.isNotEmpty(extraInfo)) {
            message = extraInfo;
        } else {
            message = LocaleManager.getTextSafe(msgid);
        }

        DialogForm dlg = UiFactory.createDialog(2);
        dlg.callback = new DialogCommandListener() {
            public void handle(DialogForm alert, int id, Object payload) {
                alert.dismiss();
                // Only the third button acts beyond closing: it reads "exit" (text 86) while no
                // page is open.
                if (id == 2 && currentPage == null) {
                    GameMidlet.getInstance().handleExit();
                }
            }
        };
        dlg.setTitle(LocaleManager.getTextSafe(311));
        dlg.setMessage(message);
        dlg.addButton(LocaleManager.getTextSafe(87), 4, 2);
        dlg.addButton(LocaleManager.getTextSafe(95), 7, 1);
        // The last button depends on whether a page is open: text 86 when there is none, text 88
        // when there is one.
        if (this.currentPage == null) {
            dlg.addButton(LocaleManager.getTextSafe(86), 1, 0);
        } else {
            dlg.addButton(
                LocaleManager.getTextSafe(88),
                5,
                0);
        }
        dlg.show2();
    }

    public void showStoreHelp() {
        GameMidlet.getInstance().handleExit();
    }

    /**
     * Matches keys with equals; a key not in the table changes nothing.
     */
    private void setRouteUrl(String key, String url) {
        for (int i = 0; i < routeTable.length; i += 2) {
            if (routeTable[i].equals(key)) {
                routeTable[i + 1] = url;
                return;
            }
        }
    }

    /**
     * Because of the == test, only the very String objects used as table keys match; a key with
     * equal text built at run time returns null.
     */
    private String getRouteUrl(String key) {
        // ensure reference equality
        for (int i = 0; i < routeTable.length; i += 2) {
            if (routeTable[i] == key) {
                return routeTable[i + 1];
            }
        }

        return null;
    }

    /**
     * Reverse lookup by equal URL text. Null URLs, such as the store route before config sets it,
     * never match, and if two keys share a URL the earlier pair wins.
     */
    private String getRouteKey(String url) {
        for (int i = 0; i < routeTable.length; i += 2) {
            if (routeTable[i + 1] != null &&
                routeTable[i + 1].equals(url)) {
                return routeTable[i];
            }
        }
        return null;
    }

    /**
     * Overwrites four routes from config on each call; the search, downloading and now playing
     * routes stay fixed.
     */
    private void loadServerUrls() {
        AppConfig config = AppConfig.getInstance();
        String homeAddress = config.getString("homepage.url");
        String storeAddress = config.getString("server.musicstore");
        String libraryAddress = config.getString("mylibrary.url");

        setRouteUrl("com.altarel.mobile.ui.browser.home", homeAddress);
        setRouteUrl("com.altarel.mozart.store", storeAddress);
        setRouteUrl("com.altarel.mozart.locallib", libraryAddress);
        setRouteUrl("com.altarel.mozart.settings", config.getString("server.help.address"));
    }

    /**
     * Only routed tabs can be found; exit and back have no routeTable entry, so this never returns
     * them.
     */
    private MenuItem getFooterItem(String url) {
        String key = getRouteKey(url);
        if (key == null) {
            return null;
        } else if (key == "com.altarel.mobile.ui.browser.home") {
            return homeTab;
        } else if (key == "com.altarel.mozart.store") {
            return storeTab;
        } else if (key == "com.altarel.mozart.locallib") {
            return libraryTab;
        } else if (key == "com.altarel.mozart.settings") {
            return settingsTab;
        } else if (key == "com.altarel.mozart.downloading") {
            return downloadingTab;
        } else if (key == "com.altarel.mozart.nowplaying") {
            return nowPlayingTab;
        } else if (key == "com.altarel.mozart.search") {
            return searchTab;
        }

        return null;
    }

    /**
     * Runs once per screen object. The stored db.loc is compared, ignoring case, with the midlet's
     * status text. Error 60009 is reported only when an old value exists and differs, the midlet
     * is set and not splashing, and storage roots exist. The new value is saved whether or not the
     * error was reported.
     */
    private void saveDbLocation() {
        if (dbLocChecked) {
            return;
        }

        dbLocChecked = true;
        AppConfig config = AppConfig.getInstance();
        String oldDbLoc = config.getString("db.loc");
        String newDbLoc = null;
        if (midlet != null) {
            newDbLoc = midlet.getStatusText();
        }
        if (oldDbLoc != null && !oldDbLoc.equalsIgnoreCase(newDbLoc) &&
            midlet != null && !midlet.isSplashing() && !StorageUtil.getRoots().isEmpty())
        {
            // This local GameMidlet shadows the midlet field within this block.
            GameMidlet midlet = GameMidlet.getInstance();
            midlet.onError(new ErrorCodeException(60009));
        }

        if (newDbLoc != null) {
            config.putString("db.loc", newDbLoc);
        }
    }

    private static String getNameParam(String sysurl) {
        return UrlUtil.getParameter(sysurl, "name");
    }

    /**
     * For example, with no url parameter but fileName=sky.png, the result is sky.png joined onto
     * the graphics root.
     */
    private static String getUrlParam(String sysurl) {
        String url = UrlUtil.getParameter(sysurl, "url");
        if (!StringUtils.isNotEmpty(url)) {
            String fileName = UrlUtil.getParameter(sysurl, "fileName");
            String graphicsRoot = StorageUtil.getGraphicsRoot();
            url = UrlUtil.joinPath(graphicsRoot, fileName);
        }
        return url;
    }

    /**
     * Appends name and then url to the prefix; the two calls differ only in their last appendParam
     * flag.
     */
    private static String buildWallpaperUrl(String prefix, String name,
        String url) {
        StringBuffer sb = new StringBuffer(prefix);
        UrlUtil.appendParam(sb, "name", name, true);
        UrlUtil.appendParam(sb, "url", url, false);
        return sb.toString();
    }

    public static String wallpaperDetailUrl(String name, String url) {
        return buildWallpaperUrl("rn1://browser/wallpaper/detail?",
            name, url);
    }

    /**
     * The thumbnail is a quarter of the screen each way, e.g. 60 by 80 on a 240 by 320 screen. The
     * preview link uses the preview prefix, so accept sends it to buildWallpaperPreviewPage. The
     * store link appears only when server.wallpaper is set.
     */
    private static BrowserPage2 buildWallpaperDetailPage(String url,
        String name) {
        BrowserPage2 page = new BrowserPage2();
        FilterableListScreen contentList = page.getMenuBar();

        page.navigateToIndex(290);
        Rect bounds = ScreenLayout.getInstance().getScreenBounds();
        contentList.addLinkWithModel(null, Bitmap.load(url,
                bounds.width / 4, bounds.height / 4, 0), name);
        contentList.addLinkWithIcon(buildWallpaperUrl(
                "rn1://browser/wallpaper/preview?", name, url),
            "wallpaper", 285);
        contentList.addBrowserItemWithIcon(null, null,
            291).setTrailingValue(ThemeImages.getImage("download_done", 0));

        contentList.addTextItemById(292);

        String storeUrl = AppConfig.getInstance().getString("server.wallpaper");
        if (storeUrl != null) {
            contentList.addTitleById(293);
            contentList.addLinkWithIcon(
                storeUrl,
                "wallpaper",
                294);
        }

        return page;
    }

    private static BrowserPage2 buildWallpaperPreviewPage(String url,
        String name) {
        BrowserPage2 page = new BrowserPage2();
        FilterableListScreen contentList = page.getMenuBar();
        page.navigateToIndex(290);
        contentList.addTitle(name);

        BitmapPanel bitmapPanel = new BitmapPanel();

        // The load starts before the panel receives the layer; when Bitmap.fromUrl gives the none
        // bitmap, a text line naming the URL is added below the panel.
        Bitmap layer = Bitmap.fromUrl(url);
        layer.startLoad();
        bitmapPanel.setLayer(layer);
        bitmapPanel.setAnchor2(3);
        bitmapPanel.setFitMode(0);

        contentList.addChild(bitmapPanel);

        if (layer == Bitmap.getNone()) {
            contentList.addTextItemByString("Image: " + url +
                " could not be loaded");
        }

        return page;
    }

    /**
     * Side effect: the first item whose action matches gets data attached and is returned; null is
     * returned when none matches.
     */
    private static CaptionedItem findMenuItem(Menu menu, String action,
        Object data) {
        ObjectVector items = menu.items;
        for (int i = 0; i < items.size(); i++) {
            CaptionedItem item = (CaptionedItem) items.get(i);
            if (action.equals(item.action)) {
                item.data = data;
                return item;
            }
        }
        return null;
    }

    /**
     * The Buy entry is left unbound; the other four get the track so updateFilterState and the
     * handlers can read it.
     */
    public static void bindMenuTitles(Menu menu, MemberInfo info) {
        menu.setTitle(info.getLabel());
        findMenuItem(menu, "com.altarel.mozart.view.artist", info);
        findMenuItem(menu, "com.altarel.mozart.view.album", info);
        findMenuItem(menu, "com.altarel.mozart.view.similartracks", info);
        findMenuItem(menu, "com.altarel.mozart.add.to.playlist", info);
    }

    public void onNotification(String key, Object payload, Object userData) {
        String type = key;
        // Rebuilds the row menu so its labels follow the new locale; every notification, this one
        // included, is still passed to the superclass.
        if ("resourceutil.localeChanged" == type) {
            registerMenuActions();
        }
        super.onNotification(key, payload, userData);
    }

    /**
     * Adds the row's track to the mobile playlist and commits that record through the collection
     * in cache slot 2.
     */
    private void addToPlaylist(Actionable item) {
        PersistentRecord record = LibraryBrowser.getOrCreateMobilePlaylist();
        record.addItem((MemberInfo) item.getPayload());
        RecordStoreBase collection =
            (RecordStoreBase) CacheManager.getOrCreateCache(2);
        collection.commitRecord(record);

        Messenger.showMessage("One track is added to the playlist");
    }

    private void registerMenuActions() {
        // Made again on a locale change, in the new language. The "Buy" label is fixed text and
        // not localized.
        menuScreen.removeAllItems();
        // All entries were removed just before, so a rebuild does not add them twice.
        Messenger.addMenuItem(menuScreen, "Buy", "com.altarel.mobile.ui.browser.goto");
        Messenger.addMenuItem(menuScreen, LocaleManager.getTextSafe(202), "com.altarel.mozart.view.artist");
        Messenger.addMenuItem(menuScreen, LocaleManager.getTextSafe(35), "com.altarel.mozart.view.album");
        Messenger.addMenuItem(menuScreen, LocaleManager.getTextSafe(30), "com.altarel.mozart.view.similartracks");
        Messenger.addMenuItem(menuScreen, LocaleManager.getTextSafe(111), "com.altarel.mozart.add.to.playlist");
    }
}
