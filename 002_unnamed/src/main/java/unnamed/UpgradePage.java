/*
 * Handles the "rn1:" upgrade actions for the messenger and shows the upgrade dialogs.
 * scheduleUpgrade saves the upgrade type, the running version and the download address in
 * AppConfig. performUpgrade later shows the dialog while that same version is still running; once
 * the version differs, it clears those settings and applies any post-upgrade first-time URL. Both
 * dialog flags travel as the dialog parameter into handle, which opens the address, exits, or lets
 * startup continue. The page also reacts to online notifications and can ask about pending
 * downloads before exit.
 */
package unnamed;

public final class UpgradePage
    extends Component
    implements Committable, EventFilter, DialogCommandListener
{
    private Messenger host;
    /**
     * Set once any upgrade dialog has been shown; together with optional it stops a second
     * optional prompt from appearing.
     */
    private boolean dialogShown;
    private boolean optional;
    private boolean online = false;
    
    
    public UpgradePage(Messenger kernel)
    {
        host = kernel;
        host.addFilter(this, "rn1:");
    }
    
    
    /**
     * Returns true for the four upgrade actions handled here and false for any other action.
     */
    public boolean accept(final Messenger kernel, ActionKey action)
    {
        String s = action.key;
        if("rn1://upgrade".equals(s))
            performUpgrade(false);
        else if("rn1://firstTimeUpgradeCheck".equals(s))
        {
            // When performUpgrade queued nothing, startup continues at once by opening the
            // startup-done action.
            if(!performUpgrade(true))
                host.openUrl("rn1://startupActionDone");
        } else if(s.startsWith("rn1://scheduleUpgrade/"))
            scheduleUpgrade(s);
        else
        if("rn1://gotoHomepage".equals(s))
            gotoHomepage();
        else
            return false;
        return true;
    }
    
    private boolean performUpgrade(final boolean startup)
    {
        String s2;
        String currentVersion2 = AppInfo.getVersion();
        final AppConfig config = AppConfig.getInstance();
        final GameMidlet midlet = GameMidlet.getInstance();
        // The stored upgrade still applies while the running version is empty or equals the
        // version saved when it was scheduled; a different version means the upgrade has happened.
        if(!StringUtils.isNotEmpty(currentVersion2) ||
            currentVersion2.equals(config.getString("upgrade.version")))
            if((s2 = config.getString("upgrade.type")) != null)
            {
                // Any type other than exactly "mandatory" counts as optional.
                final boolean u2 = !"mandatory".equals(s2);
                Runnable showDialog = new Runnable() {
                    private final UpgradePage page;
                    private final boolean optional;
                    private final boolean atStartup;

                    {
                        page = UpgradePage.this;
                        optional = u2;
                        atStartup = startup;
                    }

                    public final void run() {
                        UpgradePage.startUpgradeDialog(page, optional, atStartup);
                    }
                };
                // Outside startup, or before the midlet is ready, the dialog is queued on the UI
                // thread. At startup with the midlet ready, a mandatory dialog goes through the
                // startup prompt, and an optional one is not shown and false is returned.
                if(!startup || !midlet.ready)
                    midlet.runOnUi(showDialog);
                else if(!u2)
                    Request.showStartupPrompt(host, showDialog);
                else
                    return false;
                return true;
            }
            else
                return false;
        // After an upgrade, for example saved version "0.3" and running "0.4", the old upgrade
        // settings are dropped.
        config.remove("upgrade.type");
        config.remove("upgrade.version");
        config.remove("upgrade.address");
        if((s2 = config.getString("first.time.url.postupgrade")) != null)
        {
            // A first-time URL saved for after the upgrade becomes the new first-time server URL,
            // the first-time flag is set, and the saved URL is removed so this happens only once.
            config.putString("server.1st.url", s2);
            config.putBoolean("first.time", true);
            config.remove("first.time.url.postupgrade");
            if(startup && midlet.ready)
            {
                // Returns true so that the caller does not open the startup-done action itself.
                Request.showStartupPrompt(host, null);
                return true;
            }
        }
        return false;
        
    }

    private void showUpgradeDialog(boolean optional, boolean startup)
    {
        // An optional prompt is not shown again after an optional one; a startup caller is still
        // released.
        if(dialogShown && this.optional && optional)
        {
            if(startup)
                host.openUrl("rn1://startupActionDone");
            return;
        }
        dialogShown = true;
        this.optional = optional;
        int id1;
        int id2;
        if(optional)
        {
            id1 = 97;
            id2 = 81;
        } else
        {
            id1 = 98;
            id2 = 86;
        }
        DialogForm alertdialog = UiFactory.createDialog(2);
        alertdialog.setTitle(LocaleManager.getTextSafe(312));
        // The dialog's results come back to handle on this page.
        alertdialog.callback = this;
        alertdialog.setMessage(LocaleManager.getTextSafe(id1));
        alertdialog.addButton(LocaleManager.getTextSafe(79), 4, 0);
        alertdialog.addButton(LocaleManager.getTextSafe(id2), 5, 1);
        // bit 0: optional flag, bit 1: shown during startup
        int i = 0;
        if(optional)
            i |= 1;
        if(startup)
            i |= 2;
        // An optional dialog at startup passes 3, and a mandatory one from scheduleUpgrade passes
        // 0.
        alertdialog.showInternal(new Integer(i));
    }

    public static void startUpgradeDialog(UpgradePage upgrade, boolean optional, boolean startup)
    {
        upgrade.showUpgradeDialog(optional, startup);
    }

    public void handle(DialogForm dialog, int result, Object param)
    {
        dialog.dismiss();
        int j;
        // Bit 0 is the optional flag and bit 1 the startup flag, as packed in showUpgradeDialog.
        boolean optional = ((j = ((Integer)param).intValue()) & 1) != 0;
        boolean startup = (j & 2) != 0;
        switch(result)
        {
        case 0://update
            // Result 0 opens the upgrade address saved by scheduleUpgrade.
            GameMidlet.getInstance().openUrl(AppConfig.getInstance().getString("upgrade.address"), true);
            break;
        case 1:
            // Declining a mandatory upgrade exits the application, while declining an optional one
            // only continues startup.
            if(!optional)
                GameMidlet.getInstance().handleExit();
            else if(startup)
                host.openUrl("rn1://startupActionDone");
            break;
              
        default:
            break;
        }
    }

    private void scheduleUpgrade(String action)
    {
        ObjectVector slices;
        String parm = UrlUtil.getParameter(action, "url");
        int pos = "rn1://scheduleUpgrade/".length();
        int end = action.indexOf('&', pos);
        String type = action.substring(pos, end < 0 ? action.length() : end);
        String address = (String)(slices = StringUtils.split(parm != null ? parm : "", '|')).get(0);
        AppConfig config = AppConfig.getInstance();
        if(slices.count > 1)
            config.putString("first.time.url.postupgrade", (String)slices.get(1));
        config.putString("upgrade.type", type);
        // Saving the running version lets performUpgrade tell later whether the app has been
        // upgraded since.
        config.putString("upgrade.version", AppInfo.getVersion());
        config.putString("upgrade.address", address);
        boolean mandatory;
        // Only types that begin with "mandatory" show a dialog right away, as non-optional and
        // outside startup; other types wait for performUpgrade.
        if(mandatory = type.startsWith("mandatory"))
            GameMidlet.getInstance().runOnUi(new Runnable() {
                private final UpgradePage page;

                {
                    page = UpgradePage.this;
                }

                public final void run() {
                    UpgradePage.startUpgradeDialog(page, false, false);
                }
            });
    }
    
    
    public void onNotification(String notificationName, Object notificationObject, Object userInfo)
    {
        // Compared by reference, so the notification must use the same interned name constant.
        if(notificationName == "com.altarel.mozart.online")
            refreshOnlineState();
    }
    
    private void refreshOnlineState()   
    {
        // The first online notice only refreshes the promotions; later ones also resume the
        // downloads.
        boolean online2 = online;
        online = true;
        if(online2)
        {
            DownloadManager downloadManager;
            if((downloadManager = (DownloadManager)CacheManager.getOrCreateCache(0)) != null)
                downloadManager.resume2();
        }
        PromoManager promoManager;
        (promoManager = (PromoManager)CacheManager.getOrCreateCache(19)).refresh();
    }
    
    private void gotoHomepage()
    {
        host.openUrl(ServerUrls.getHomepageUrl());
    }
    
    /**
     * Subscribes this page to the online notification that onNotification handles.
     */
    public void registerListener()
    {
        EventBus eventBus;
        (eventBus = EventBus.getInstance()).addListener(this, "com.altarel.mozart.online");
    }
    
    /**
     * Shows a dialog only when a download manager is present, not paused and has work. It then
     * returns 2 and leaves the exit decision to the dialog callback, which calls onExitConfirm;
     * otherwise it returns 1.
     */
    public int checkOnlineDialog()
    {
        DownloadManager downmgr;
        if((downmgr = (DownloadManager)CacheManager.peekCache(0)) != null &&
            !downmgr.isPaused() && downmgr.hasWork())
        {
            String msg = LocaleManager.getTextSafe(8);
            String btn1 = LocaleManager.getTextSafe(87);
            String btn2 = LocaleManager.getTextSafe(88);
            DialogForm dialog = UiFactory.createDialog(3);
            dialog.setTitle(LocaleManager.getTextSafe(303));
            dialog.setMessage(msg);
            dialog.addButton(btn1, 4, 0);
            dialog.addButton(btn2, 5, 1);
            dialog.callback = new DialogCommandListener() {
                public final void handle(DialogForm dialog, int result, Object param)
                {
                    GameMidlet gameMidlet = GameMidlet.getInstance();
                    dialog.dismiss();
                    // Result 0 confirms exit with true, and any other result with false.
                    if(result == 0)
                        gameMidlet.onExitConfirm(true);
                    else
                        gameMidlet.onExitConfirm(false);
                }
            };
            dialog.show2();
            return 2;
        } else
        {
            return 1;
        }
    }
}
