/*
 * Shows a settings menu with a pair of off and on items bound to the "enable.cleanup.manager"
 * config flag. buildUrl packs the follow-up URL and a track name into this screen's URL, and
 * setTitle2 reads them back out. Choosing a toggle stores the new flag and opens a confirmation
 * dialog, and closing that dialog opens the stored next URL. Turning the flag on also resumes the
 * download manager obtained from cache 0.
 */
package unnamed;

public final class CleanupScreen extends LibraryBrowser implements DialogCommandListener {

    /**
     * Returns the URL of this screen
     * @param callbackUrl  The screen to callback to after self has been popped
     * @param trackName  Descriptive track name used to provide feedback to user. May be null.
     */
    public static String buildUrl(String callbackUrl, String trackName) {
        StringBuffer url = new StringBuffer("rn1://downloads/lowmemory");
        url.append('&');

        // next is appended with the flag true and trackName with false; setTitle2 reads both back
        // under the same parameter names.
        UrlUtil.appendParam(url, "next", callbackUrl, true);
        UrlUtil.appendParam(url, "trackName", trackName, false);
        return url.toString();
    }

    /**
     * Both fields stay null until setTitle2 runs, and they are then passed into whichever
     * confirmation dialog a toggle opens.
     */
    private String nextUrl;
    private String trackName;
    
    /**
     * Holds only the "on" item, so its state alone decides the value that matchesValue stores.
     */
    private TitledItem toggleItem;
    
    public CleanupScreen(String url) {
        super(url);
    }
    
    public final void setTitle2(String url) {
        this.nextUrl = UrlUtil.getParameter(url, "next");
        this.trackName = UrlUtil.getParameter(url, "trackName");
    }
    
    public final void onEnter() {
        FilterableListScreen menu = getMenuBar();
        setEnabled(true);

        // create menu
        menu.addTextItemById(173);
        
        menu.addTextItemById(162);
        
        // Both items share one command string and this screen as listener, so selecting either of
        // them routes through matchesKey and matchesValue.
        TitledItem offItem = menu.addLocalizedItem(-1, 129, "com.altarel.mozart.cleanup.toggle", this);
        TitledItem onItem = menu.addLocalizedItem(-1, 127, "com.altarel.mozart.cleanup.toggle", this);
        
        Playlist toggles = new Playlist();
        toggles.add(offItem);
        toggles.add(onItem);
        toggleItem = onItem;
        
        // The item matching the stored flag, which defaults to false, gets state 1.
        boolean cleanupEnabled = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
        if (cleanupEnabled == true) {
            onItem.setState(1);
        }
        else {
            offItem.setState(1);
        }
        
        menu.addTextItemById(163);
        
        navigateToIndex(54);
    }
    
    public final void onLoad() {
        clearCommands();
        MenuItem item = new MenuItem(LocaleManager.getTextSafe(90), 0, 0, "com.altarel.mobile.ui.browser.back", null);
        addCommand(item);
    }
    
    private void showDisableConfirm(String trackName, String nextUrl) {
        DialogForm dialog = UiFactory.createDialog(3);
        dialog.setTitle(LocaleManager.getTextSafe(308));
        dialog.appendMessage(LocaleManager.getFormattedText(164, trackName));
        dialog.appendMessage(LocaleManager.getTextSafe(172));
        dialog.addButton(LocaleManager.getTextSafe(87), 4, 0);
        dialog.callback = this;
        dialog.showInternal(nextUrl);
    }

    private void showEnableConfirm(String trackName, String nextUrl) {
        DialogForm dialog = UiFactory.createDialog(1);
        dialog.setTitle(LocaleManager.getTextSafe(307));
        dialog.appendMessage(LocaleManager.getTextSafe(165));
        dialog.appendMessage(LocaleManager.getFormattedText(171, trackName));
        dialog.addButton(LocaleManager.getTextSafe(87), 4, 0);
        dialog.callback = this;
        dialog.showInternal(nextUrl);
    }
    
    /**
     * buttonId is ignored: any button dismisses the dialog and opens the String carried in data.
     */
    public final void handle(DialogForm dialog, int buttonId, Object data) {
        dialog.dismiss();
        host.openUrl((String)data);
    }
    
    public final boolean matchesKey(String command, Actionable item) {
        // The command is compared by reference, so it matches only when the caller passes the same
        // interned literal that addLocalizedItem received.
        if ("com.altarel.mozart.cleanup.toggle" == command) {
            item.setEnabled(true);
            return true;
        }
        return super.matchesKey(command, item);
    }
    
    public final boolean matchesValue(String command, Actionable item) {
        if ("com.altarel.mozart.cleanup.toggle" == command) {
            setCleanupEnabled((toggleItem.getState() == 1));
            return true;
        }
        return super.matchesValue(command, item);
    }

    private void setCleanupEnabled(boolean enable) {
        AppConfig config = AppConfig.getInstance();
        // The flag is saved before either dialog appears, so the setting sticks even if the dialog
        // is left without pressing a button.
        config.putBoolean("enable.cleanup.manager", enable);

        if (!enable) {
            showDisableConfirm(trackName, nextUrl);
        } 
        else {
            DownloadManager dm = (DownloadManager) CacheManager.getOrCreateCache(0);
            dm.resume2();

            showEnableConfirm(trackName, nextUrl);
        }
    }
    
}
