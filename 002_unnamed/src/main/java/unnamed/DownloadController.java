/*
 * Routes download requests that arrive as rn1: actions from the messenger through storage checks
 * and URL opening, and turns job-queue events and per-task progress into dialogs and error
 * reports. accept picks a handler for each action key. startDownload resolves a storage root and
 * runs needsCleanup, then either opens the URL or shows a warning or error dialog. Events from
 * jobQueue are moved to the UI thread, where task names are gathered in pendingTracks and later
 * shown together as one summary. notifyCount, currentName and cancelled are written under the
 * object lock in onProgress, and progressDialog keeps at most one warning or error dialog on
 * screen.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

public final class DownloadController extends DownloadControllerBase implements EventFilter, EventListener, ConfigVarConsumer, Committable {

    /**
     * Receives the rn1: action filter and is used to open URLs, navigate and import streams.
     */
    private Messenger messenger;

    /**
     * Lines of the form "rightsId - key" gathered for the summary dialog; they are cleared only
     * when that dialog is built.
     */
    private ObjectVector pendingTracks;

    /**
     * Counts status-1 progress reports since the last summary reset; guarded by this object's
     * lock.
     */
    private int notifyCount;

    /**
     * Set by onProgress when a status 79999 report belongs to an offline-only item; cleared only
     * by resetCancelled.
     */
    public boolean cancelled;

    public String currentName;

    /**
     * Non-null while a storage warning or error dialog is showing, so a second one is suppressed
     * until its button clears the field.
     */
    private DialogForm progressDialog;

    public DownloadController(Messenger messenger) {
        super();
        EventBus.getInstance().addListener(this, "com.altarel.mozart.online.denied");

        this.messenger = messenger;
        messenger.addFilter(this, "rn1:");

        // Created before registering with jobQueue, because the events that queue delivers reach
        // collectNotification, which adds to this vector.
        pendingTracks = new ObjectVector();

        jobQueue.addSink(this);
        jobQueue.setListener(this);
    }

    public final void onNotification(String class_, Object source, Object data) {
        if ("com.altarel.mozart.online.denied".equals(class_)) {
            handleOnlineDenied();
        }
    }

    private void handleOnlineDenied() {
        DownloadManager queue = jobQueue;
        if (!queue.isPaused() && queue.hasWork())
            setPaused(false);
    }

    /**
     * Returns true when the key was handled here and false for any other key. Each key expects
     * data of a fixed type: an ObjectVector for the two list keys and a ContinuationEntity for
     * downloadCheck. startDownload? keys carry everything in the key itself.
     */
    public final boolean accept(Messenger messenger, ActionKey actionKey) {
        String key = actionKey.key;
        Object data = actionKey.data;
        if (key.equals("rn1://downloads/startPlaylistDownload")) {
            ObjectVector jobs = (ObjectVector) data;
            replaceJobs(jobs);
        } else if (key.equals("rn1://downloads/startTrackListDownload")) {
            ObjectVector descriptors = (ObjectVector) data;
            submitAll(descriptors);
        } else if (key.startsWith("rn1://downloads/startDownload?")) {
            startDownloadFromUrl(key);
        } else if (key.equals("rn1://downloads/downloadCheck")) {
            ContinuationEntity entity = (ContinuationEntity) data;
            startDownload(entity);
        } else {
            // unhandled
            return false;
        }
        return true;
    }

    /**
     * Does nothing until the base reports ready, or when no unfinished items remain. Items counted
     * by removeCompleted are subtracted: for example, 5 items read with 2 of them having
     * maxRedirects <= 0 leave 3 to mention in the prompt.
     */
    public final void resumePendingDownloads() {
        if (!DownloadControllerBase.isReady())
            return;

        // are there any *pending* tasks?
        ObjectVector pending = jobQueue.readAll();
        int pendingCount = pending.count;
        pendingCount = pendingCount - removeCompleted(pending.elements());
        if (pendingCount <= 0)
            return;

        AppConfig config = AppConfig.getInstance();
        String autoResume = config.getString("download.resume.at.startup");

        GameMidlet midlet = GameMidlet.getInstance();
        // A null setting is treated like any value other than "true" or "false", so the user is
        // asked while the midlet is not ready. "true" restores silently without calling setPaused;
        // "false", or a ready midlet, unpauses and then restores.
        if (!midlet.ready && !"false".equals(autoResume)) {
            if ("true".equals(autoResume)) {
                restoreDownloads();
                return;
            }
            // ask the user whether to resume the pending downloads
            String message = LocaleManager.getFormattedText(117, Integer.toString(pendingCount));
            String ok = LocaleManager.getTextSafe(87);
            String no = LocaleManager.getTextSafe(81);
            DialogForm dialog = UiFactory.createDialog(1);
            dialog.setTitle(LocaleManager.getTextSafe(306));
            dialog.setMessage(message);
            dialog.addButton(ok, 0x4, 0);
            dialog.addButton(no, 0x5, 1);
            dialog.callback = new DialogCommandListener() {
                public final void handle(DialogForm source, int actionId, Object arg) {
                    source.dismiss();
                    // Button action 0 restores and opens the now-downloading screen; any other
                    // action unpauses first and then restores.
                    if (actionId == 0) {
                        restoreDownloads();
                        messenger.navigate("rn1://downloads/nowDownloading", Boolean.TRUE, 0);
                    } else {
                        setPaused(false);
                        restoreDownloads();
                    }
                }
            };
            dialog.showLater();
        } else {
            setPaused(false);
            restoreDownloads();
        }
    }

    /**
     * Collects the completed download jobs of the passed enumeration and writes them back to the queue.
     *
     * @param enumeration The enumeration over the download jobs.
     * @return The number of completed download jobs.
     */
    private int removeCompleted(Enumeration enumeration) {
        ObjectVector writer = new ObjectVector();
        while (enumeration.hasMoreElements()) {
            DownloadItem jobItem = (DownloadItem) enumeration.nextElement();
            // An item counts when its maxRedirects is zero or negative; only those are written
            // back, and only when there is at least one.
            if (jobItem.maxRedirects <= 0)
                writer.add(jobItem);
        }

        if (!writer.isEmpty())
            jobQueue.writeAll(writer);
        return writer.count;
    }

    private void startDownloadFromUrl(String dest) {
        // The whole action key, query included, is passed to the ContinuationEntity constructor.
        ContinuationEntity entity = new ContinuationEntity(dest);
        startDownload(entity);
    }

    private void startDownload(ContinuationEntity entity) {
        int typeId = entity.status;
        long enqueuedAt = entity.getSpace();
        boolean offlineOnly = entity.contextFlag;
        String redirectUrl = entity.url;
        String title = entity.title;
        String storageRoot = null;

        // Type ids 0 to 4 select a storage root; any other id leaves storageRoot null.
        switch (typeId) {
            case 0:
                storageRoot = StorageUtil.getMusicRoot();
                break;
            case 1:
                storageRoot = StorageUtil.getVideoRoot();
                break;
            case 2:
                storageRoot = StorageUtil.getRingtoneRoot();
                break;
            case 3:
                storageRoot = StorageUtil.getThemesRoot();
                break;
            case 4:
                storageRoot = StorageUtil.getGraphicsRoot();
                break;
        }
        boolean noStorage = (!StringUtils.isNotEmpty(storageRoot));
        if (noStorage) {
            // no storage is available for this type of download
            ((StorageAwareScreen) GameMidlet.getInstance()).showStorageDialog();
            return;
        }
        // When the check fails, only offline-only entities go further, and all others get a
        // storage warning. Offline-only ones pause the queue. With mode.store at its default of
        // true they then show the error dialog. Otherwise they open the URL directly when the
        // cleanup manager is enabled, or through CleanupScreen.buildUrl when it is not.
        boolean preflightSuccess = needsCleanup(enqueuedAt);
        if (!preflightSuccess) {
            if (!offlineOnly) {
                showStorageWarning(title, storageRoot);
                return;
            }
            jobQueue.pause(false);
            AppConfig config = AppConfig.getInstance();
            boolean enableCleanupManager = config.getBoolean("enable.cleanup.manager", false);
            boolean inStoreMode = config.getBoolean("mode.store", true);
            if (inStoreMode) {
                showErrorDialog(title, redirectUrl);
            } else {
                if (enableCleanupManager)
                    messenger.openUrl(redirectUrl);
                else
                    messenger.openUrl(CleanupScreen.buildUrl(redirectUrl, null));
            }
        } else {
            messenger.openUrl(redirectUrl);
        }
    }

    /**
     * Returns true as soon as the time since start has passed enqueuedAt. Otherwise it needs the
     * cleanup manager and ayce flags on and store mode off, and the estimate for the gap must then
     * reach the gap. With time 3000 and enqueuedAt 5000 the gap is 2000, so an estimate of 1500
     * gives false and 2500 gives true.
     */
    private static boolean needsCleanup(long enqueuedAt) {
        long time = StringUtils.timeSinceStart();
        long latency = time - enqueuedAt;
        if (latency > 0)
            return true;
        AppConfig config = AppConfig.getInstance();
        boolean enableCleanupManager = config.getBoolean("enable.cleanup.manager", false);
        boolean supportedAyce = config.getBoolean("ayce.support", false);
        boolean inStoreMode = config.getBoolean("mode.store", true);
        if (!enableCleanupManager || !supportedAyce || inStoreMode)
            return false;
        RetentionEstimator estimator = RetentionEstimator.getInstance();
        long estimate = estimator.computeFor(Math.abs(latency));
        if (estimate < Math.abs(latency))
            return false;
        return true;
    }

    private void showStorageWarning(String name, String url) {
        // Message 379 is the default. 380 is used when the target and the memory card report the
        // same first volume value and second values less than 256 KiB apart; for example,
        // 1,000,000 and 1,100,000 differ by 100,000, which is below 262,144.
        int messageId = 379;
        String card = StorageUtil.getMemoryCardRoot();
        if (card != null && url != null) {
            long[] msize = StorageUtil.getVolumeSizes(url);
            long[] csize = StorageUtil.getVolumeSizes(card);
            if (msize[0] == csize[0]) {
                if (Math.abs(msize[1] - csize[1]) < 256 * 1024)
                    messageId = 380;
            }
        }
        String message = LocaleManager.getTextSafe(messageId);
        // The message is resolved on the calling thread. The dialog is built on the UI thread,
        // where the progressDialog check keeps only one such dialog open.
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                if (progressDialog != null)
                    return;
                DialogForm dialog = UiFactory.createDialog(4);
                progressDialog = dialog;
                String title = LocaleManager.getFormattedText(204, name);
                dialog.setTitle(title);
                dialog.setMessage(message);
                String ok = LocaleManager.getTextSafe(87);
                dialog.addButton(ok, 0x4, 0);
                dialog.callback = new DialogCommandListener() {
                    public final void handle(DialogForm source, int actionId, Object arg) {
                        source.dismiss();
                        progressDialog = null;
                    }
                };
                dialog.show2();
            }
        });
    }

    private void showErrorDialog(String title, String url) {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                if (progressDialog != null)
                    return;
                // Shares progressDialog with showStorageWarning, so neither dialog opens while the
                // other is up.
                DialogForm dialog = UiFactory.createDialog(3);
                progressDialog = dialog;
                dialog.setTitle(LocaleManager.getTextSafe(308));
                if (StringUtils.isNotEmpty(title)) {
                    dialog.appendMessage(LocaleManager.getFormattedText(164, title));
                }
                dialog.appendMessage(LocaleManager.getTextSafe(172));
                String ok = LocaleManager.getTextSafe(87);
                dialog.addButton(ok, 0x4, 0);
                // On dismissal, the argument delivered to the callback is opened as a URL.
                dialog.callback = new DialogCommandListener() {
                    public final void handle(DialogForm source, int actionId, Object arg) {
                        source.dismiss();
                        progressDialog = null;
                        messenger.openUrl((String) arg);
                    }
                };
                dialog.showInternal(url);
            }
        });
    }

    /**
     * Wraps the status and code into a DownloadException whose details are "rightsId - key" plus
     * both numbers, and hands it to the midlet's error handling. The last constructor argument is
     * null, so the message ends in "URL: null".
     */
    private static void showProgress(DownloadItem metadata, int errorCode, int httpCode) {
        String trackName = metadata.rightsId;
        String fileName = metadata.key;
        DownloadException exception = new DownloadException(errorCode, httpCode, null);
        exception.errorDetails = new String[]{trackName + " - " + fileName, String.valueOf(errorCode),
                String.valueOf(httpCode)};
        GameMidlet.getInstance().onError(exception);
    }

    /**
     * Always false unless download.show.notification is set (default false). A single report then
     * gets true. The summary also needs more than one collected line and exactly one task left in
     * the queue: 3 lines and 1 task give true, while 1 line gives false.
     */
    private boolean shouldShowNotification(boolean multi) {
        AppConfig config = AppConfig.getInstance();
        boolean done = config.getBoolean("download.show.notification", false);
        if (!done)
            return false;
        if (multi) {
            boolean singleJob = pendingTracks.count > 1 && jobQueue.getAllTasks().count == 1;
            if (singleJob)
                return true;
            else
                return false;
        }
        return true;
    }

    private void showSummaryNotification(boolean resetSummary) {
        if (resetSummary) {
            // Reset under the same lock onProgress uses, so the next status-1 report reaches
            // showProgress again.
            synchronized (this) {
                notifyCount = 0;
            }
        }
        boolean done = shouldShowNotification(true);
        if (done) {
            DialogForm dialog = UiFactory.createDialog(1);
            StringBuffer list = new StringBuffer();
            ObjectVector vector = pendingTracks;
            int numItems = vector.count;
            for (int i = 0; i < numItems; ++i) {
                list.append((String) vector.get(i));
                if (i < numItems - 1)
                    list.append('\n');
            }
            // Lines are dropped only after being joined, so a summary lists everything gathered
            // since the last shown one; while no summary is shown, the lines keep accumulating.
            pendingTracks.clear();
            dialog.setTitle(LocaleManager.getTextSafe(305));
            dialog.appendMessage(LocaleManager.getTextSafe(7));
            dialog.appendMessage(list.toString());
            String ok = LocaleManager.getTextSafe(87);
            dialog.addButton(ok, 0x4, 0);
            dialog.show2();
        }
    }

    private void collectNotification(DownloadTask task) {
        boolean done = shouldShowNotification(false);
        if (done) {
            DownloadItem metadata = task.descriptor;
            String trackName = metadata.rightsId;
            String fileName = metadata.key;
            pendingTracks.add(trackName + " - " + fileName);
        }
    }

    public final void onEvent(int type, Flag flag, Object data, Object source) {
        // Only events from this controller's own jobQueue are handled. Types 100 to 102 are moved
        // onto the UI thread, and any other type is ignored.
        if (source != jobQueue)
            return;
        switch (type) {
            case 100:
            case 101:
            case 102:
                GameMidlet.getInstance().runOnUi(new Runnable() {
                    public final void run() {
                        handleDownloadEvent(type, flag, data);
                    }
                });
                break;
        }
    }

    private void handleDownloadEvent(int type, Flag flag, Object data) {
        switch (type) {
            // Type 100 needs no work here. 101 records the task's name, and 102 shows the summary,
            // resetting notifyCount when the flag is on.
            case 100:
                break;
            case 101:
                collectNotification((DownloadTask) data);
                break;
            case 102:
                showSummaryNotification(flag.isOn());
                break;
        }
    }

    public final void resetCancelled() {
        cancelled = false;
    }

    /**
     * Returns Flag.OFF if the import throws any exception and Flag.ON otherwise; the exception
     * itself is not kept.
     */
    public final Flag writeStream(InputStream inputStream, String tmp, String destination) {
        try {
            messenger.importStream(inputStream, tmp, destination, -1);
        } catch (Exception e) {
            return Flag.OFF;
        }
        return Flag.ON;
    }

    /**
     * State is updated under the lock, while dialogs and error reports are raised after leaving
     * it.
     */
    public final void onProgress(DownloadTask task, int status, int errorCode) {
        DownloadItem metadata = task.descriptor;
        String fileName = metadata.key;
        boolean notifyError = false;
        synchronized (this) {
            currentName = fileName;
            // Only the first status-1 report after a reset falls through to showProgress; later
            // ones return early until showSummaryNotification resets the count.
            if (status == 1) {
                notifyCount += 1;
                // only handle first completion message
                if (notifyCount > 1)
                    return;
            }
            // On an offline-only item, status 79999 only sets cancelled. On other items it shows
            // the storage warning for the item's resolved URL instead of an error report.
            if (status == 79999) {
                if (metadata.offlineOnly) {
                    cancelled = true;
                    return;
                }
                notifyError = true;
            }
        }
        if (notifyError) {
            String targetDir = metadata.getResolvedUrl();
            showStorageWarning(fileName, targetDir);
        } else {
            showProgress(metadata, status, errorCode);
        }
    }
}
