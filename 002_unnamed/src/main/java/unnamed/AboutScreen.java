package unnamed;

/**
 * Displays information about the application.
 */
public final class AboutScreen extends LibraryBrowser {
    public AboutScreen(String title) {
        super(title);
        // The screen is marked shown as soon as it is built, before onEnter adds its items.
        setShown(true);
    }

    public final void onEnter() {
        FilterableListScreen screen = getMenuBar();
        AppConfig config = AppConfig.getInstance();

        // the first entry's text depends on the store mode
        int buttonStringId = 103;
        // Store mode counts as enabled unless the setting is explicitly false.
        boolean storeDisabled = !config.getBoolean("mode.store", true);
        if (storeDisabled) {
            buttonStringId = 15;
        }
        screen.addTextItemById(buttonStringId);

        screen.addLinkWithIcon(config.getString("server.about.address"), "show_more", 14);

        // update "version" entry with version info
        TextPanel versionTextPanel = screen.addTextItemById(-1);
        // The text id -1 adds an item with no text. The version string is then set on it directly.
        versionTextPanel.setString(LocaleManager.getTextSafe(13) + " " + AppInfo.getVersion());

        navigateToIndex(16);
    }
}
