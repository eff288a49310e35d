/*
 * Shows one download chosen by the "dlid" URL parameter. setTitle2 resolves the task, and it must
 * run first because onEnter and both command handlers read download without a null check. onEnter
 * builds a thumbnail header, a detail row, retry and delete buttons, and an optional
 * recommendation link. matchesKey enables the buttons according to the task state, and
 * matchesValue either retries or opens a delete confirmation whose result reaches handle.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Shows the details of a single download and offers to retry or delete it.
 */
public final class DownloadDetailsPage extends LibraryBrowser implements DialogCommandListener {
    /**
     * The download ID.
     */
    private long downloadId;

    /**
     * The download.
     */
    private DownloadTask download;

    /**
     * Cache 0 is cast to DownloadManager when the page is constructed.
     */
    private DownloadManager downloadManager = (DownloadManager) CacheManager.getOrCreateCache(0);

    public DownloadDetailsPage(String location) {
        super(location);
        // -1 stands for no parsed id until setTitle2 runs.
        downloadId = -1;
    }

    public final void onEnter() {
        final FilterableListScreen list = getMenuBar();
        final DownloadItem record = download.descriptor;

        navigateToIndex(38);
        addDownloadHeader(list, record);

        // Only slot 3 of statistics and slots 1 to 5 of labels are filled; the other slots stay
        // null.
        String[] statistics = new String[6];
        statistics[3] = DownloadsScreen.getItemDetail(record);
        String[] labels = new String[6];
        labels[1] = LocaleManager.getTextSafe(153);
        labels[2] = LocaleManager.getTextSafe(1);
        labels[3] = LocaleManager.getTextSafe(7);
        labels[4] = LocaleManager.getTextSafe(338);
        labels[5] = LocaleManager.getTextSafe(106);
        final String status = DownloadsScreen.getTypeName(record);

        // the action content
        final TrackGroupWidget special = list.addTrackListItem(statistics, -1, record.downloadId, status, labels, true);
        // The row may not be created, and then it gets no selector or command.
        if (special != null) {
            special.setTrack(new ValueSelector(record));
            special.setAction(null);
            special.setCommand(this);
        }

        // buttons
        if (download.state == 6) {
            list.addIconItem("download", 370, "com.altarel.mozart.downloads.retry", this);
        }
        list.addIconItem("delete", 339, "com.altarel.mozart.downloads.cancel", this);

        // the recommendation reference
        final String recommendationUrl = getStatusSubtitle(record);
        // Only types 0 and 2 produce a URL, and the link is added only when that URL is non-empty.
        if (StringUtils.isNotEmpty(recommendationUrl)) {
            list.addLinkWithIcon(recommendationUrl, "recommendation", 30);
        }
    }

    /**
     * Returns the recommendation link for the item's type, or null if there is none.
     */
    private static String getStatusSubtitle(DownloadItem record) {
        switch (record.type) {
            case 0:
                return ServerUrls.getTrackSuggestionUrl(record.mediaId, record.serviceId);
            case 2:
                return ServerUrls.getRingtoneSuggestionUrl(record.serviceId);
            default:
                return null;
        }
    }

    public static String detailsUrl(long id) {
        return new StringBuffer().
                append("rn1://downloads/downloadDetails?dlid=").
                append(id).
                toString();
    }

    /**
     * Add the title and download information.
     */
    private void addDownloadHeader(FilterableListScreen page, DownloadItem item) {
        final Rect main = ScreenLayout.getInstance().getScreenBounds();
        // An eighth of the shorter screen side plus 20; for example, 240 by 320 gives 50.
        final int size = Math.min(main.width, main.height) / 8 + 20;
        final String url = item.getAltUrl();

        final LayoutGrid grid = new LayoutGrid(0);
        if (url != null) {
            final Bitmap raw = Bitmap.load(url, size, size, 0);
            grid.setCell(raw, 0);
        }

        final DualLabelRow btn = page.addBrowserItemWithRef(null, grid,
                LibraryBrowser.buildTitle(item.key, null, 4));

        // set the type
        int id = -1;
        // Types other than 0 and 2 get an empty subtitle rather than null.
        switch (item.type) {
            case 0:
                id = 341;
                break;
            case 2:
                id = 342;
                break;
        }
        String subtitle = "";
        if (id != -1) {
            subtitle = LocaleManager.getTextSafe(id);
        }
        btn.setSecondaryText(subtitle);
    }

    /**
     * Translate commands.
     */
    public final boolean matchesKey(String cmd, Actionable item) {
        final int state = download.state;
        if ("com.altarel.mozart.downloads.cancel" == cmd) {
            // Cancel is enabled in states 0, 1, 2, 4 and 6; in other states the item is left as it
            // was. Retry is both enabled and disabled here.
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 6:
                    item.setEnabled(true);
                    break;
                default:
                    break;
            }
            return true;
        } else if ("com.altarel.mozart.downloads.retry" == cmd) {
            item.setEnabled(state == 6);
            return true;
        }
        return super.matchesKey(cmd, item);
    }

    /**
     * Translate commands.
     */
    public final boolean matchesValue(String cmd, Actionable item) {
        // Both commands report themselves handled; any other command goes to the base class.
        if ("com.altarel.mozart.downloads.cancel" == cmd) {
            showDeleteConfirm();
        } else if ("com.altarel.mozart.downloads.retry" == cmd) {
            retryDownload();
        } else {
            return super.matchesValue(cmd, item);
        }
        return true;
    }

    /**
     * Schedules a download for a restart.
     */
    private void retryDownload() {
        // A task still found by id is moved with move(proxy, null, 0); otherwise the held task is
        // retried. Either way the page goes back.
        final DownloadTask proxy = downloadManager.findById(downloadId);
        if (proxy != null) {
            downloadManager.move(proxy, null, 0);
        } else {
            downloadManager.retry(download);
        }
        host.goBack();
    }

    /**
     * Deletes the download.
     */
    private void removeDownload() {
        // Cancels with false and then writes the descriptor record when it exists.
        downloadManager.cancelTask(download, false);
        final DownloadItem record = download.descriptor;
        if (record != null) {
            downloadManager.writeRecord(record);
        }
    }

    /**
     * Displays the user confirmation
     */
    private void showDeleteConfirm() {
        final DialogForm alert = UiFactory.createDialog(2);
        alert.callback = this;
        alert.setTitle(LocaleManager.getTextSafe(339));
        alert.appendMessage(LocaleManager.getTextSafe(340));
        // The first button passes 0 as its last argument, and handle deletes only for state 0.
        alert.addButton(LocaleManager.getTextSafe(79), 4, 0);
        alert.addButton(LocaleManager.getTextSafe(80), 5, 1);
        alert.show2();
    }

    /**
     * Process whether elements should be deleted.
     */
    public final void handle(DialogForm alert, int state, Object handler) {
        // The dialog is dismissed for every result, and only state 0 deletes and leaves the page.
        alert.dismiss();
        switch (state) {
            case 0:
                removeDownload();

                // go back
                host.goBack();
                break;
            default:
                break;
        }
    }

    public final void setTitle2(String location) {
        // look it up
        downloadId = UrlUtil.getLongParameter(location, "dlid", -1);
        download = downloadManager.findById(downloadId);
        if (download == null) {
            // fall back to scanning all tasks
            for (Enumeration e = downloadManager.getAllTasks().elements(); e.hasMoreElements(); ) {
                final DownloadTask candidate = (DownloadTask) e.nextElement();
                if (downloadId == candidate.getDownloadId()) {
                    download = candidate;
                    break;
                }
            }
        }

        if (download == null) {
            // Fails here when no task matches, so the page is never built around a null download.
            throw new IllegalArgumentException();
        }
    }
}
