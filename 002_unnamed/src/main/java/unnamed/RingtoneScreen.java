/*
 * Shows one ringtone's detail page, with a preview player and commands to make it the default or
 * delete it. setTitle2 must run before onEnter, because it resolves from the page URL the ringtone
 * record that onEnter displays. onLoad registers the two commands, matchesKey enables them and
 * matchesValue runs them. Deleting goes through a yes/no dialog whose handle callback removes the
 * record, and it waits for the preview to stop if that is playing this ringtone.
 */
package unnamed;

public final class RingtoneScreen extends LibraryBrowser implements DialogCommandListener {
    private PlayPauseControl previewPlayer;
    private RingtoneStore ringtoneService = (RingtoneStore) CacheManager.getOrCreateCache(14);
    private ItemRecord ringtone;

    public RingtoneScreen(String url) {
        super(url);
    }

    /**
     * Build the URLs that setTitle2 parses; rtid is looked up with findById and sid with
     * findByRecordId.
     */
    public static String rtidUrl(int rtid) {
        return "rn1://ringtoneLib/show?rtid=" + rtid;
    }

    public static String sidUrl(int sid) {
        return "rn1://ringtoneLib/show?sid=" + sid;
    }

    public final void setTitle2(String url) {
        // A missing rtid parameter yields -1, which sends the lookup to sid. If neither finds a
        // record, the page fails with IllegalArgumentException.
        int rtid = UrlUtil.getIntParameter(url, "rtid", -1);
        ringtone = null;
        if (rtid >= 0) { // 按 rtid 查找，否则按 sid 查找
            ringtone = ringtoneService.findById(rtid);
        } else {
            int sid = UrlUtil.getIntParameter(url, "sid", -1);
            ringtone = ringtoneService.findByRecordId(sid);
        }

        if (ringtone == null) {
            throw new IllegalArgumentException();
        }
    }

    public final void onEnter() {
        FilterableListScreen p = getMenuBar();
        navigateToKey(271, true);
        p.addTitle(LibraryBrowser.buildTitle(ringtone.subtitle, null, 3));

        addHeader(p, ringtone);

        // A new preview control is created on each entry with autoPlay off; setActivated stops it
        // and removes it when the page is left.
        previewPlayer = UiFactory.createPlayPauseControlLeft();
        previewPlayer.autoPlay = false;
        previewPlayer.setItem(ringtone);
        p.addChild(previewPlayer);

        if (ringtoneService.getDefaultId() == ringtone.kind) { // 是否设置为默认
            p.addTextItemById(382);
        } else {
            p.addTextItemById(287);
        }
    }

    /** The footer's commands: Set as default and Delete. */
    public final void onLoad() {
        clearCommands();
        MenuItem item = new MenuItem(LocaleManager.getTextSafe(273), 7, -40,
                "com.altarel.mobile.mozart.ringtone.set.default", this);
        ThemeImages.loadImages("ringtone", null, item);
        item.hint = item.getTitle();
        addCommand(item);
        item = new MenuItem(LocaleManager.getTextSafe(36), 7, -30, "com.altarel.mobile.mozart.ringtone.remove", this);
        ThemeImages.loadImages("touch/footer_delete_track", null, item);
        item.hint = item.getTitle();
        addCommand(item);
    }

    private void addHeader(FilterableListScreen listScreen, ItemRecord ringtone) {
        LayoutGrid slots = new LayoutGrid(0);

        Bitmap bitmap = Bitmap.fromUrl("theme://ringtone_n.png");
        slots.setCell(bitmap, 0);

        DualLabelRow item = listScreen.addBrowserItemWithRef(null, slots, LibraryBrowser.buildTitle(ringtone.title, null, 4));
        item.setSecondaryText(LocaleManager.getTextSafe(342));
    }

    public final boolean matchesKey(String command, Actionable actionItem2) {
        // Commands are compared by reference, so only the same string constants given to MenuItem
        // in onLoad match. Both commands are always enabled.
        if ("com.altarel.mobile.mozart.ringtone.set.default" != command
                && "com.altarel.mobile.mozart.ringtone.remove" != command) {
            return super.matchesKey(command, actionItem2);
        } else {
            actionItem2.setEnabled(true);
            return true;
        }
    }

    public final boolean matchesValue(String command, Actionable actionItem2) {
        if ("com.altarel.mobile.mozart.ringtone.remove" == command) {
            confirmRemove(actionItem2);
            return true;
        } else if ("com.altarel.mobile.mozart.ringtone.set.default" == command) {
            setAsDefault();
            return true;
        } else {
            return super.matchesValue(command, actionItem2);
        }
    }

    private void setAsDefault() {
        if (ringtoneService.setDefaultFile("defaultRingtone")) {
            ringtoneService.setDefaultById(ringtone.kind);
            reloadPage();
        }
    }

    private void confirmRemove(Actionable actionItem2) {
        actionItem2.getPayload();
        // If the store reports supportsCancel, removal is refused with ErrorCodeException(69998)
        // and no dialog opens.
        if (ringtoneService.supportsCancel()) {
            throw new ErrorCodeException(69998);
        } else {
            showRemoveDialog();
        }
    }

    private void showRemoveDialog() {
        DialogForm dialog = UiFactory.createDialog(2);
        dialog.callback = this;
        dialog.setTitle(LocaleManager.getTextSafe(275));
        // handle acts only on button index 0, the first button added here.
        dialog.addButton(LocaleManager.getTextSafe(87), 4, 0);
        dialog.addButton(LocaleManager.getTextSafe(88), 5, 1);
        dialog.showInternal(ringtone);
    }

    public final void handle(DialogForm alertDialog, int buttonIndex, Object object) {
        alertDialog.dismiss();
        if (buttonIndex == 0) { // yes
            removeRingtone((ItemRecord) object);
            host.refresh();
        }
    }

    private void removeRingtone(final ItemRecord ringtone) {
        // Deletion is deferred only when a preview control exists, the player state is not 0 and
        // the player's content type equals the ringtone's uri.
        final MediaPlayer pm = (MediaPlayer) CacheManager.getOrCreateCache(6);

        // 0为空闲。pm是否正在播放该铃声
        if (previewPlayer != null && 0 != pm.getState() && ringtone.uri.equals(pm.getContentType())) {
            // 等播放停止后再删除
            EventListener listener = new EventListener() {
                private final MediaPlayer player;
                private final ItemRecord item;
                private final RingtoneScreen outer;

                {
                    this.outer = RingtoneScreen.this;
                    this.player = pm;
                    this.item = ringtone;
                }

                public final void onEvent(int eventCode, Flag eventType, Object eventData, Object listenerData) {
                    // On event code 606 the listener first unregisters itself, so the deletion
                    // runs only once, then deletes through the screen's store.
                    if (eventCode == 606) {
                        player.removeListener(this);
                        RingtoneScreen.getService(this.outer).deleteRingtone(this.item.kind, true);
                    }
                }
            };
            // The listener is registered before stop is called, so an event fired during stop
            // still reaches it.
            pm.addListener(listener);
            previewPlayer.stop();
        } else { // 未在播放该铃声，直接删除
            ringtoneService.deleteRingtone(ringtone.kind, true);
        }
    }

    public final void setActivated(boolean activated) {
        super.setActivated(activated);
        // Leaving the page stops the preview and detaches it, since onEnter builds a new one each
        // time.
        if (!activated && previewPlayer != null) {
            previewPlayer.stop();
            getMenuBar().removeChild(previewPlayer);
        }
    }

    /**
     * A static accessor so the anonymous listener can reach the store of the screen it captured.
     */
    public static RingtoneStore getService(RingtoneScreen screen) {
        return screen.ringtoneService;
    }
}
