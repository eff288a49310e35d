/*
 * Lists the stored ringtones as title-sorted links and, when the auto-play config flag is on,
 * plays the focused ringtone after a short pause in selection. onEnter fills the list, or shows a
 * single text item when the store is empty. setActivated subscribes to selection-change
 * notifications; onNotification then stops any preview and schedules a 1500 ms TimedEntry, and
 * onFrame plays the record of whichever item is focused when it fires. pendingPlay marks playback
 * started here, so deactivation or a new selection stops it. Choosing a link goes through
 * matchesKey and matchesValue, which posts an ActionKey for the ringtone's page.
 */
package unnamed;

public final class RingtonePage extends LibraryBrowser implements Committable, FrameListener {

    /**
     * Read once when the class loads, with false passed as the default for an absent key.
     */
    public static final boolean enableMobileRingtoneAutoPlay = AppConfig.getInstance().getBoolean("enable.mobile.ringtone.auto.play", false);

    private RingtoneStore ringtoneStore;
    private EventBus eventBus;
    private TimedEntry selectionTimer;
    private PlayQueue player;
    /**
     * Set by playRingtone and cleared on activation; stopPlayback is called only while it is set,
     * so playback this page did not start is left alone.
     */
    private boolean pendingPlay;

    public RingtonePage(String url) {
        super(url);
        eventBus = EventBus.getInstance();
        ringtoneStore = (RingtoneStore) CacheManager.getOrCreateCache(14);
        player = (PlayQueue) CacheManager.getOrCreateCache(5);
        pendingPlay = false;
    }

    public final void onEnter() {
        FilterableListScreen list = getMenuBar();
        navigateToKey(268, true);
        int count = ringtoneStore.getCount();
        // An empty store gets only the text item, with no filter field.
        if (count == 0) {
            list.addTextItemById(269);
        } else {
            showFilter(LocaleManager.getTextSafe(272), null, null);
            addRingtoneItems(list);
        }
    }

    private void addRingtoneItems(FilterableListScreen list) {
        ObjectVector ringtones = ringtoneStore.snapshot();
        // The snapshot is sorted by title with String.compareTo, which is case-sensitive, so "Zed"
        // sorts before "alpha".
        Sorter.sortList(ringtones, new ObjectComparator() {
            public final int compare(Object a, Object b) {
                ItemRecord blockA = (ItemRecord) a;
                ItemRecord blockB = (ItemRecord) b;
                return blockA.title.compareTo(blockB.title);
            }
        }
        );
        int count = ringtones.count;
        for (int i = 0; i < count; i++) {
            ItemRecord record = (ItemRecord) ringtones.get(i);
            FormItem item = list.addLink(null, null, record.title);
            item.priority = record.kind;
            item.setAction("com.altarel.mobile.mozart.page.ringtone.goto");
            // The record and this page as command are what matchesKey and matchesValue later read
            // back through the widget payload.
            item.setData(record);
            item.setCommand(this);
        }
    }

    public final void setRunning(boolean running) {
        // On stop, the listener and any scheduled timer are dropped so no preview starts once the
        // page is gone.
        if (running == false) {
            eventBus.removeListener(this, "mobile.browser.pc.selectionDidChange");
            cancelTimer();
            if (pendingPlay) {
                player.stopPlayback();
            }
        }
        super.setRunning(running);
    }

    public final void setActivated(boolean activated) {
        if (activated == true) {
            pendingPlay = false;
            // The listener is added only when auto-play is enabled and the player is idle, so
            // music already playing is never replaced by previews.
            if (enableMobileRingtoneAutoPlay && player.isPlaying() == false) {
                eventBus.addListener(this, "mobile.browser.pc.selectionDidChange");
            }
        }
        super.setActivated(activated);
    }

    public final void onNotification(String event, Object sender, Object data) {
        // Both strings are compared by reference, so only the identical String instance matches,
        // and only notifications carrying this page as data count.
        if (data == this && "mobile.browser.pc.selectionDidChange" == event) {
            if (pendingPlay) {
                player.stopPlayback();
            }
            cancelTimer();
            if (sender instanceof TitleBarItem) {
                TitleBarItem item = (TitleBarItem) sender;
                // Each selection first invalidates the previous timer, so during quick scrolling
                // only the last selection held for 1500 ms plays.
                if (item.isPaintBackground()) {
                    selectionTimer = new TimedEntry(1500L, this);
                    GameMidlet.getInstance().postEvent(selectionTimer);
                }
            }
        }
    }

    public final void onFrame(TimedEntry timer, long frame) {
        SizedWidget widget;
        // The record comes from the focus at firing time, not from the notification's sender.
        if ((widget = focused) instanceof TitleBarItem) {
            TitleBarItem item = (TitleBarItem) widget;
            ItemRecord record = (ItemRecord) item.getPayload();
            playRingtone(record);
        }
    }

    private void cancelTimer() {
        if (selectionTimer != null) {
            selectionTimer.invalidate();
        }
    }

    private void playRingtone(ItemRecord record) {
        if (record == null) {
            return;
        }
        DownloadList playlist = ElementList.fromElement(record);
        // The single-record list replaces the queue at index 0, with repeat and shuffle off, and
        // pendingPlay is set before resuming.
        player.stopPlayback();
        player.play(playlist, 0, false);
        player.setRepeat(false);
        player.setShuffle(false);
        pendingPlay = true;
        player.resumePlayback(true);
    }

    public final boolean matchesKey(String command, Actionable widget) {
        // The link is enabled only when it carries a record; returning true claims the command.
        if ("com.altarel.mobile.mozart.page.ringtone.goto" == command) {
            Object data = widget.getPayload();
            widget.setEnabled(data != null);
            return true;
        }
        return super.matchesKey(command, widget);
    }

    public final boolean matchesValue(String command, Actionable widget) {
        if ("com.altarel.mobile.mozart.page.ringtone.goto" == command) {
            ItemRecord record = (ItemRecord) widget.getPayload();
            openRingtone(record);
            return true;
        }
        return super.matchesValue(command, widget);
    }

    private void openRingtone(ItemRecord record) {
        String url;
        RingtonePage page;
        int serverId = record.index;
        // A missing file throws 29900 for a record without a server id (-1) and 29990 otherwise.
        if (FileUtil.exists2(record.uri) == false) {
            throw new ErrorCodeException(serverId == -1 ? 29900 : 29990);
        }
        int rtid;
        // With a server id, the server page URL is preferred and the rtid URL is the fallback, and
        // this page is passed along; without one, the rtid URL is used and the page is null.
        if (serverId != -1) {
            if (StringUtils.isNotEmpty(url = ServerUrls.getRingtonePageUrl(serverId)) == false) {
                url = RingtoneScreen.rtidUrl(rtid = record.kind);
            }
            page = this;
        } else {
            url = RingtoneScreen.rtidUrl(rtid = record.kind);
            page = null;
        }
        host.post(new ActionKey(url, record, 0, 0, page));
    }

    public final void onItemClick(Object data) {
        ItemRecord record = (ItemRecord) data;
        int rtid = record.kind;
        String url;
        // A click opens the rtid URL directly, without the file check of openRingtone.
        host.openUrl(url = RingtoneScreen.rtidUrl(rtid));
    }

}
