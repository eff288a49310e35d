/*
 * Store start screen whose menu onEnter builds in one of two layouts, chosen by the config flag
 * mode.preinstall.nostore. The preinstall layout has a banner, info text and a more-info link. The
 * store layout has a search item, a hidden cover-flow browser, a hidden downloads link and three
 * store links. bind runs on every setRunning(true) with the current settings. It fills the store
 * links with URLs from config, hides those without one, and unhides the library and downloads
 * links when few items remain visible. onEnter must run before bind, which uses libraryLink
 * without a null check.
 */
package unnamed;

public final class MusicStoreScreen extends StoreListScreen {
    private DelayedSelectList infoLink;
    private TitleBarItem nowDownloadingLink;
    private TitleBarItem ringtoneLink;
    private TitleBarItem ringbackLink;
    private TitleBarItem libraryLink;
    private TitleBarItem downloadsLink;

    public MusicStoreScreen(String title) {
        super(title);
        setActive(true);
    }

    public final void onEnter() {
        FilterableListScreen screen = getMenuBar();
        AppConfig config = AppConfig.getInstance();
        boolean preinstall = config.getBoolean("mode.preinstall.nostore", false);
        navigateToIndex(73);
        if (!preinstall) {
            infoLink = screen.addSearchItem(302);
            browser = UiFactory.createCoverFlowMenu();
            browser.setHidden(true);
            screen.addChild(browser);
        }
        libraryLink = screen.addLinkWithIcon(config.getString("mylibrary.url"), null, 74);
        libraryLink.setHidden(true);
        if (preinstall) {
            screen.addSeparator();
            screen.addLink(null, "banner", null);
            screen.addTextItemById(315);
            screen.addTextItemById(316);
            screen.addLinkWithIcon(config.getString("mode.preinstall.moreinfo.url"), null, 14);
            return;
        } else {
            downloadsLink = screen.addLinkWithIcon("rn1://downloads/nowDownloading", null, 283);
            downloadsLink.setHidden(true);
            screen.addSeparator();
            nowDownloadingLink = screen.addLinkWithIcon(null, null, 201);
            ringtoneLink = screen.addLinkWithIcon(null, null, 300);
            ringbackLink = screen.addLinkWithIcon(null, null, 301);
            return;
        }
    }

    public final void bind(AppConfig config) {
        String musicStoreUrl = config.getString("server.musicstore");
        String ringtoneUrl = config.getString("server.ringtonestore");
        String ringbackUrl = config.getString("server.ringbacktonestore");
        // The three store links exist only in the store layout, so they are null in preinstall
        // mode.
        if (nowDownloadingLink != null) {
            nowDownloadingLink.setData(musicStoreUrl);
        }
        if (ringtoneLink != null) {
            boolean hasUrl = StringUtils.isNotEmpty(ringtoneUrl);
            ringtoneLink.setData(ringtoneUrl);
            ringtoneLink.setHidden(!hasUrl);
        }
        if (ringbackLink != null) {
            boolean hasUrl = StringUtils.isNotEmpty(ringbackUrl);
            ringbackLink.setData(ringbackUrl);
            ringbackLink.setHidden(!hasUrl);
        }
        int visible;
        // With fewer than four visible menu items, for example when both ringtone links are hidden
        // for lack of URLs, the library and downloads links are shown as well; bind never hides
        // them again.
        if ((visible = getMenuBar().countVisible()) < 4) {
            libraryLink.setHidden(false);
            if (downloadsLink != null) {
                downloadsLink.setHidden(false);
            }
        }
        super.bind(config);
    }

    public final void setRunning(boolean running) {
        if (running) {
            bind(settings);
            if (infoLink != null) {
                // Clears the search text each time the screen starts running.
                infoLink.textField.setText("");
            }
        }
        super.setRunning(running);
    }
}
