/*
 * Turns download requests into queued download tasks, first checking that the storage roots are
 * available and showing a storage dialog when they are not. replaceJobs also saves the batch as a
 * named record through the record store cache. submitAll only queues items, and restoreDownloads
 * re-queues persisted items on a background thread. Each path ends in enqueue, which filters,
 * deduplicates and persists items before handing a DownloadTask to the shared job queue.
 */
package unnamed;

import java.util.Enumeration;

public class DownloadControllerBase extends Component {
    /**
     * Job queue taken from cache slot 0; enqueue, setPaused and shutdown all act on it.
     */
    public DownloadManager jobQueue = (DownloadManager) CacheManager.getOrCreateCache(0);

    /**
     * True only when the music, themes and ringtone roots all resolve to non-null values.
     */
    public static boolean isReady() {
        int i = 0;
        boolean z = StorageUtil.getMusicRoot() != null;
        boolean z2 = StorageUtil.getThemesRoot() != null;
        if (StorageUtil.getRingtoneRoot() != null) {
            i = 1;
        }
        return z && z2 && i != 0;
    }

    /**
     * Expects a vector holding: the name String at 0, a DownloadItem vector at 1, an Integer retry
     * count at 2, an Integer id at 3 (used both for the record lookup and as the expiry) and a
     * Long timestamp at 4.
     */
    public final void replaceJobs(ObjectVector objectVector) {
        if (isReady()) {
            RecordStoreBase recordStoreBase = (RecordStoreBase) CacheManager.getOrCreateCache(2);
            String str = (String) objectVector.get(0);
            ObjectVector objectVector2 = (ObjectVector) objectVector.get(1);
            int intValue = ((Integer) objectVector.get(3)).intValue();
            long longValue = ((Long) objectVector.get(4)).longValue();
            int i = objectVector2.count;
            PersistentRecord findRecordById = recordStoreBase.findRecordById(intValue);
            // An existing record with this id is deleted only when its retryCount is 1 and the new
            // timestamp is not older than its own.
            if (!(findRecordById == null || findRecordById.retryCount != 1 || longValue < findRecordById.timestamp)) {
                recordStoreBase.deletePlaylist(findRecordById);
            }
            // The name is bumped until no record uses it, for example Mix, then Mix (2), then Mix
            // (3).
            if (recordStoreBase.getRecordByName(str) != null) {
                do {
                    str = nextCopyName(str);
                } while (recordStoreBase.getRecordByName(str) != null);
            }
            findRecordById = recordStoreBase.createNewRecord(str);
            findRecordById.retryCount = ((Integer) objectVector.get(2)).intValue();
            findRecordById.expiry = intValue;
            findRecordById.timestamp = longValue;
            // Every item's serviceId is collected first, so each item receives the whole list
            // through setSegments.
            int[] iArr = new int[i];
            for (int i2 = 0; i2 < iArr.length; i2++) {
                iArr[i2] = ((DownloadItem) objectVector2.get(i2)).serviceId;
            }
            for (int i3 = 0; i3 < i; i3++) {
                DownloadItem downloadItem = (DownloadItem) objectVector2.get(i3);
                downloadItem.setSegments(intValue, iArr);
                downloadItem.byteOffset = longValue;
            }
            for (int i4 = 0; i4 < i; i4++) {
                // A failing item is skipped, so the rest of the batch is still queued.
                try {
                    enqueue((DownloadItem) objectVector2.get(i4), true);
                } catch (Exception e) {
                }
            }
        } else {
            ((StorageAwareScreen) GameMidlet.getInstance()).showStorageDialog();
        }
    }

    // Turns "name" into "name (2)" and "name (n)" into "name (n+1)".
    public static String nextCopyName(String str) {
        // The name must be non-empty, because its last character is read first. For Song (7), the
        // scan stops at the digit, the space and paren before it are confirmed, and the result is
        // Song (8). Song (x) has no digits, so it becomes Song (x) (2).
        int i = 1;
        int length = str.length();
        int i2 = length - 1;
        if (str.charAt(i2) == ')') {
            int i3 = i2;
            i2--;
            while (i2 >= 0) {
                char charAt = str.charAt(i2);
                if (charAt < '0' || charAt > '9') {
                    break;
                }
                i2--;
            }
            i2++;
            if (!(i2 < 2 || i2 >= i3 || str.charAt(i2 - 1) != '(' || str.charAt(i2 - 2) != ' ')) {
                String substring = str.substring(i2, i3);
                // An unparsable number, such as one too large for an int, leaves the counter at 1
                // while the suffix is still cut, so Song (99999999999) becomes Song (2).
                try {
                    i = Integer.parseInt(substring);
                } catch (NumberFormatException e) {
                }
                length = i2 - 2;
            }
        }
        int i4 = i + 1;
        // trim removes the space that came before the old suffix.
        StringBuffer append = new StringBuffer().append(length >= 0 ? str.substring(0, length).trim() : str.trim()).append(" (");
        return append.append(i4).append(")").toString();
    }

    public final void submitAll(ObjectVector objectVector) {
        if (isReady()) {
            for (int i = 0; i < objectVector.count; i++) {
                enqueue((DownloadItem) objectVector.get(i), true);
            }
        } else {
            ((StorageAwareScreen) GameMidlet.getInstance()).showStorageDialog();
        }
    }

    /**
     * When the flag is set and the queue is paused, the new task is moved to position 0 and the
     * queue is resumed.
     */
    private void enqueue(DownloadItem downloadItem, boolean z) {
        RecordStoreBase recordStoreBase = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        int i = downloadItem.type;
        boolean z2 = downloadItem.autoResume;
        // A music item (type 0) that is offline-only is skipped when its track is in the library
        // and its file was not deleted.
        if (i == 0 && downloadItem.offlineOnly) {
            MemberInfo memberInfo = recordStoreBase.findTrackById(downloadItem.serviceId);
            if (memberInfo != null && !memberInfo.isAbstract()) {
                return;
            }
        }
        // Items with autoResume clear are deduplicated against the queue and persisted before a task
        // is made; autoResume items skip both steps.
        if (!z2) {
            if (this.jobQueue.findMatch(downloadItem) != null) {
                return;
            }
            this.jobQueue.storeRecord(downloadItem, false);
        }
        DownloadTask downloadTask = new DownloadTask(downloadItem);
        // autoResume items are resumed before they are added to the queue.
        if (downloadItem.autoResume) {
            downloadTask.resume();
        }
        this.jobQueue.enqueue(downloadTask);
        if (z && this.jobQueue.isPaused()) {
            this.jobQueue.move(downloadTask, null, 0);
            this.jobQueue.resume2();
        }
    }

    public final void setPaused(boolean z) {
        this.jobQueue.pause(z);
    }

    public final void restoreDownloads() {
        // Runs on its own thread and yields after each persisted item so that other threads get to
        // run.
        new Thread("DownCtrl.restore") {
            public final void run() {
                Enumeration elements = DownloadControllerBase.this.jobQueue.readAll().elements();
                while (elements.hasMoreElements()) {
                    DownloadItem downloadItem = (DownloadItem) elements.nextElement();
                    // Only items with retries left (maxRedirects) are re-enqueued, and each retry
                    // spends one in removeJob.
                    if (downloadItem.maxRedirects > 0) {
                        try {
                            DownloadControllerBase.this.removeJob(downloadItem);
                        } catch (Exception e) {
                        }
                    }
                    Thread.yield();
                }
            }
        }.start();
    }

    private void removeJob(DownloadItem downloadItem) {
        int i = downloadItem.maxRetries;
        // Setting autoResume makes enqueue skip the duplicate check and persistence and resume the
        // task straight away.
        downloadItem.autoResume = true;
        // A maxRetries (error code) of -1 marks an item that has already been reset, so its retries
        // are not lowered a second time for it.
        if (i != -1) {
            downloadItem.maxRedirects--;
            downloadItem.maxRetries = -1;
            this.jobQueue.storeRecord(downloadItem, true);
        }
        // Passes false, so restored items never trigger the move-to-front and resume step.
        enqueue(downloadItem, false);
    }

    public final void shutdown() {
        // Cancels all jobs, then flushes the queue; any Exception from either call is swallowed.
        try {
            this.jobQueue.cancelAll(false);
            this.jobQueue.flushAll();
        } catch (Exception e) {
        }
    }
}
