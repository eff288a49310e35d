/*
 * Shows or hides the current page's player controls as playback starts and stops. onEnter
 * subscribes to the play-queue and media-player caches and to page-transition notifications, and
 * onExit undoes this. Player events are re-posted through runOnUi before they update the playing
 * flag and are forwarded to the current controller. On each page change the watcher looks for the
 * first available PlayerControls in the toolbar, menu bar or right bar and applies visibility
 * again.
 */
package unnamed;

import java.util.Enumeration;

public final class PlayerPageWatcher implements EventListener, Committable {
    private boolean playing;
    /**
     * While this is true, updateControls leaves the controller's visibility and title unchanged.
     */
    public boolean suppressed;
    private BrowserPage currentPage;
    private PlayerControls controller;


    public final void onEnter(Messenger messenger) {
        PlayQueue p2 = (PlayQueue)CacheManager.getOrCreateCache(5);
        p2.addListener(this);
        MediaPlayer mp1 = (MediaPlayer)CacheManager.getOrCreateCache(6);
        mp1.addListener(this);
        int state = mp1.getState();
        // Playback counts as on when the player reports state 1 or 2.
        this.setPlaying(1 == state || 2 == state);
        EventBus eventBus = EventBus.getInstance();
        eventBus.addListener(this, "com.altarel.mobile.ui.page.transition.start");
        // Applies the page already showing, because the transition notification covers only later
        // changes.
        this.onPageChanged(messenger.currentPage);
    }

    public final void onExit() {
        ((PlayQueue)CacheManager.getOrCreateCache(5)).removeListener(this);
        ((MediaPlayer)CacheManager.getOrCreateCache(6)).removeListener(this);
        EventBus.getInstance().removeListener(this, "com.altarel.mobile.ui.page.transition.start");
    }

    private boolean hasElement(String string) {
        return this.currentPage != null && this.currentPage.getProperty(string) != null;
    }

    private boolean shouldShowProgress() {
        return this.playing && !this.hasElement("PAGE_CONTAINS_PLAY_PROGRESS");
    }

    public final void onEvent(int n, Flag flag, Object object, Object object2) {
        Runnable runnable = new Runnable(){

            public final void run() {
                if (object2 instanceof MediaPlayer) {
                    // Events are told apart by their source: a media player goes to handleEvent
                    // and the play queue to handleSpecial, and any other source is dropped.
                    PlayerPageWatcher.dispatchEvent(PlayerPageWatcher.this, n, flag, object, (MediaPlayer)object2);
                } else if (object2 instanceof PlayQueue) {
                    PlayerPageWatcher.dispatchSpecial(PlayerPageWatcher.this, n);
                }
            }
        };
        GameMidlet.getInstance().runOnUi(runnable);
    }

    private void handleEvent(int n, Object object, MediaPlayer mediaPlayer) {
        switch (n) {
            case 601: 
            case 600: 
            case 603: {
                // Events 600, 601 and 603 take the playing state from the current media object,
                // while 602 always clears it.
                this.setPlaying(PlayerPageWatcher.isActive(mediaPlayer.getMediaObject()));
                break;
            }
            case 602: {
                this.setPlaying(false);
            }
        }
        if (this.controller != null) {
            this.controller.handleEvent(n, object, mediaPlayer);
        }
    }

    private void handleSpecial(int n) {
        switch (n) {
            case 1202: {
                this.setPlaying(false);
            }
        }
        if (this.controller != null) {
            this.controller.onSpecial(n);
        }
    }

    private void setPlaying(boolean bl) {
        if (bl != this.playing) {
            this.playing = bl;
            this.updateControls();
        }
    }

    private void updateControls() {
        if (this.controller != null && !this.suppressed) {
            boolean bl = this.shouldShowProgress();
            // The controls are shown only while playing on a page that lacks its own progress
            // element.
            this.controller.setHidden(!bl);
            if (bl) {
                // The song title is shown in the controls only when the page has no title element
                // of its own.
                this.controller.setTitleShown(!this.hasElement("PAGE_CONTAINS_SONG_TITLE"));
            }
        }
    }

    private static boolean isActive(Object object) {
        if (object instanceof MemberInfo) {
            // A MemberInfo counts as playing unless its kind is 1, and an AlbumInfo only when its
            // year is 0; any other object, or null, never counts.
            return ((MemberInfo)object).kind != 1;
        }
        if (object instanceof AlbumInfo) {
            return ((AlbumInfo)object).year == 0;
        }
        return false;
    }

    private static PlayerControls findController(FilterableListScreen fillterableListScreen) {
        Enumeration enumeration = fillterableListScreen.getChildren().elements();
        while (enumeration.hasMoreElements()) {
            Object obj;
            // Skips children that are not PlayerControls or that report themselves unavailable,
            // and returns null when none qualifies.
            if (!((obj = enumeration.nextElement()) instanceof PlayerControls) || !((PlayerControls)obj).isAvailable()) continue;
            return (PlayerControls)obj;
        }
        return null;
    }

    public final void onNotification(String string, Object object, Object object2) {
        // Names are compared by reference, so the notification must be posted with the same
        // interned constant.
        if (string == "com.altarel.mobile.ui.page.transition.start") {
            this.onPageChanged((BrowserPage)object);
        }
    }

    private void onPageChanged(BrowserPage browserPage) {
        if (browserPage != this.currentPage) {
            this.switchPage(browserPage);
        }
    }

    private void switchPage(BrowserPage browserPage) {
        PlayerControls playerControls = PlayerPageWatcher.findController(browserPage.getToolbar());
        // Searches the toolbar, then the menu bar, then the right bar; the first available control
        // wins, and the controller stays null if none has one.
        if (playerControls == null && (playerControls = PlayerPageWatcher.findController(browserPage.getMenuBar())) == null) {
            playerControls = PlayerPageWatcher.findController(browserPage.getRightBar());
        }
        browserPage.addListener(this);
        if (this.currentPage != null) {
            this.currentPage.removeListener(this);
        }
        this.currentPage = browserPage;
        this.controller = playerControls;
        this.updateControls();
    }

    public final void refresh() {
        this.updateControls();
    }

    public final void onPageRemoved(BrowserPage browserPage) {
        if (this.currentPage == browserPage) {
            this.switchPage(browserPage);
        }
    }

    public static void dispatchEvent(PlayerPageWatcher playerPageWatcher, int n, Flag flag, Object object, MediaPlayer mediaPlayer) {
        playerPageWatcher.handleEvent(n, object, mediaPlayer);
    }

    public static void dispatchSpecial(PlayerPageWatcher playerPageWatcher, int n) {
        playerPageWatcher.handleSpecial(n);
    }
}
