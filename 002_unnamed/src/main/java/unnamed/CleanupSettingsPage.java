/*
 * Builds a settings page with a memory-usage entry and a choice between two options that share one
 * command key, stored as the boolean "enable.cleanup.manager" in AppConfig. onEnter creates both
 * option items, setRunning(true) reads the stored flag and marks the matching item, and picking an
 * option writes back whether cleanupItem is selected. onEnter must run before setRunning(true),
 * because setRunning dereferences the items that onEnter creates.
 */
package unnamed;

public final class CleanupSettingsPage extends LibraryBrowser {
    /**
     * The item selected when the cleanup manager is disabled.
     */
    private TitledItem memoryItem;

    /**
     * The item used to switch to the cleanup manager.
     */
    private TitledItem cleanupItem;

    public CleanupSettingsPage(String path) {
        super(path);
        setShown(true);
    }

    public final void onEnter() {
        final FilterableListScreen page = getMenuBar();
        page.addChoiceItem(SizeCalculator.getInstance(), "rn1://localLib/memoryUsage");
        page.addSeparator();
        page.addTextItemById(126);

        // Both items join one Playlist and carry the same key, so a change to either reaches the
        // single branch in matchesValue.
        final Playlist radioGroup = new Playlist();
        final String key = "com.altarel.mozart.auto.mem";
        memoryItem = page.addLocalizedItem(-1, 129, key, this);
        radioGroup.add(memoryItem);
        cleanupItem = page.addLocalizedItem(-1, 127, key, this);
        radioGroup.add(cleanupItem);
        page.addTextItemById(130);
        navigateToIndex(128);
    }

    public final void onLoad() {
        final MenuItem mi = MenuItem.copy(((MainScreen) host).backTab);
        mi.setTitle(LocaleManager.getTextSafe(118));
        addCommand(mi);
    }

    public final void setRunning(boolean truth) {
        super.setRunning(truth);
        if (truth) {
            final AppConfig config = AppConfig.getInstance();
            // Defaults to false, so memoryItem is marked when nothing has been stored yet.
            final boolean mode = config.getBoolean("enable.cleanup.manager", false);
            if (mode) {
                // cleanup
                cleanupItem.setState(1);
            } else {
                memoryItem.setState(1);
            }
        }
    }

    /**
     * Handle custom commands.
     */
    public final boolean matchesKey(String cmd, Actionable item) {
        // Returning true keeps the base class from handling this key, and any item carrying it is
        // enabled.
        if ("com.altarel.mozart.auto.mem" == cmd) {
            item.setEnabled(true);
            return true;
        }
        return super.matchesKey(cmd, item);
    }

    /**
     * Handle custom commands.
     */
    public final boolean matchesValue(String cmd, Actionable item) {
        if ("com.altarel.mozart.auto.mem" == cmd) {
            // The saved flag depends only on cleanupItem, whichever item sent the command: true
            // only when its state is 1.
            final boolean mode = cleanupItem.getState() == 1;
            saveCleanupPreference(mode);
            return true;
        }
        return super.matchesValue(cmd, item);
    }

    private static void saveCleanupPreference(boolean truth) {
        final AppConfig config = AppConfig.getInstance();
        config.putBoolean("enable.cleanup.manager", truth);
    }
}
