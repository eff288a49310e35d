package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * The download queue (cache slot 0). Its DownloadItems are kept as a table of the library's record
 * store, so pending downloads survive a restart; the queue itself holds DownloadTasks, which one
 * worker thread runs one after another in queue order. Finished and failed tasks stay in the queue
 * as history until clearFinished.
 * Sinks get onEvent(code, flag, data, this): 100 task added, 101 task finished, 102 queue ran out
 * of work, 103 task removed, 106 queue paused, 107 queue resumed, 108 task state changed, 109
 * queue order changed. Row widgets registered for a download id get its state and progress.
 */
public final class DownloadManager implements Toggle {
    /**
     * Static and replaced by every constructor, so getStore returns the table of the last queue
     * built.
     */
    private static StringIdTable prefixes;
    /**
     * Holds the last id handed out; ids only grow, so two items queued in the same millisecond
     * 1000 get 1000 and 1001.
     */
    private static long lastId;
    private final RecordCache recordCache;
    private final int table;
    /**
     * The stored DownloadItems.
     */
    private final ObjectVector records;
    /**
     * Holds finished and failed tasks as well until clearFinished or the worker takes them out.
     */
    private final ObjectVector tasks = new ObjectVector();
    /**
     * Failed tasks that are to be run again.
     */
    private final ObjectVector retries = new ObjectVector();
    private final ListenerList sinks = new ListenerList();
    /**
     * Download id (Long) to the TrackGroupWidgets that show it.
     */
    private final Hashtable callbacks = new Hashtable();
    private ConfigVarConsumer consumer;
    private DownloadTask current;
    /**
     * Counts nested pauses; the queue runs only at zero.
     */
    private int pauseCount;
    private boolean terminated;

    /**
     * The items are table tableId of the record store, indexed by service id in index indexId;
     * without load the table starts empty.
     */
    public DownloadManager(int storeMode, int tableId, int indexId, boolean load) {
        prefixes = new StringIdTable("Download", storeMode);
        if (load) {
            prefixes.load();
        }
        this.table = tableId;
        this.recordCache = new RecordCache((RecordStoreCache) CacheManager.getOrCreateCache(4));
        this.recordCache.registerSlot(new ItemSpec("Download", tableId, new int[]{2}, new int[]{indexId},
                new boolean[]{false}, new boolean[]{false}, storeMode, new DownloadItem(), 1.0F), load);
        this.records = this.recordCache.getRecords(tableId, new DownloadItem());
        // The worker starts here and ends only through setChecked or an interrupt.
        new Thread("DownloadManager") {
            public final void run() {
                work();
            }
        }.start();
    }

    /**
     * The table of URL prefixes that stored download URLs may refer to.
     */
    public static StringIdTable getStore() {
        return prefixes;
    }

    /**
     * Number of record stores the queue keeps; each takes two file handles when kept in files.
     */
    public static int getStoreVersion() {
        return 1;
    }

    /**
     * Every caller in this class fires after leaving its synchronized block, so sinks do not run
     * while the queue's lock is held.
     */
    private void fire(int code, Flag flag, Object data) {
        sinks.dispatch(code, flag, data, this, 0);
    }

    public final void addSink(EventListener sink) {
        sinks.add(sink);
    }

    public final void removeSink(EventListener sink) {
        sinks.remove(sink);
    }

    public final synchronized void addCallback(long id, TrackGroupWidget widget) {
        // A fresh Long finds the same entry because Hashtable compares keys by value.
        Long key = new Long(id);
        ObjectVector widgets = (ObjectVector) callbacks.get(key);
        if (widgets == null) {
            widgets = new ObjectVector();
            callbacks.put(key, widgets);
        }
        // Identity check: a widget added twice for one id still gets each event once.
        if (!widgets.containsIdentity(widget)) {
            widgets.add(widget);
        }
    }

    public final synchronized void removeCallback(long id, TrackGroupWidget widget) {
        Long key = new Long(id);
        ObjectVector widgets = (ObjectVector) callbacks.get(key);
        if (widgets != null) {
            widgets.removeIdentity(widget);
            if (widgets.isEmpty()) {
                // Empty lists are dropped so ids no longer watched leave no entry behind.
                callbacks.remove(key);
            }
        }
    }

    private synchronized Object[] widgetsFor(DownloadTask task) {
        ObjectVector widgets = (ObjectVector) callbacks.get(new Long(task.descriptor.downloadId));
        // A copy is returned so widgets are called outside the lock and may add or remove
        // callbacks meanwhile.
        return widgets != null ? widgets.toArray() : new Object[0];
    }

    public final void setListener(ConfigVarConsumer consumer) {
        this.consumer = consumer;
    }

    // ---- stored items

    /**
     * The stored item for the given one: the same object, the same record, or one for the same
     * content (download id and type); null when none is stored.
     */
    public final synchronized DownloadItem findMatch(DownloadItem item) {
        for (int i = 0; i < records.count; i++) {
            DownloadItem record = (DownloadItem) records.get(i);
            // && binds tighter than ||; an id of -1 means not yet stored, and a downloadId of -1
            // means none assigned, so neither matches on its own.
            if (record == item || item.id != -1 && record.id == item.id
                    || item.downloadId != -1L && record.downloadId == item.downloadId && record.type == item.type) {
                return record;
            }
        }
        return null;
    }

    /**
     * Writes the item; with update an item that is stored already is rewritten, any other is
     * added.
     */
    public final synchronized void storeRecord(DownloadItem item, boolean update) {
        // Only the stored object itself is rewritten; an equal copy that is not in records is
        // inserted as a new record.
        if (update && item.id != -1 && records.containsIdentity(item)) {
            recordCache.updateRecord(table, item);
            recordCache.updateSlot(table, item);
        } else {
            assignId(item);
            recordCache.insertRecord(table, item);
            records.add(item);
        }
    }

    /**
     * Removes the stored item that matches the given one.
     */
    public final synchronized void writeRecord(DownloadItem item) {
        DownloadItem record = findMatch(item);
        if (record != null) {
            recordCache.flushSlot(table, record);
            try {
                recordCache.removeRecord(table, record.id);
            } catch (RecordStoreException e) {
                // When removal fails the item stays in records, though its slot was already
                // flushed.
                throw new ErrorCodeException(60006);
            }
            records.removeIdentity(record);
        }
    }

    /**
     * Removes the stored items of the list.
     */
    public final void writeAll(ObjectVector items) {
        for (int i = 0; i < items.count; i++) {
            writeRecord((DownloadItem) items.get(i));
        }
    }

    public final synchronized ObjectVector readAll() {
        return new ObjectVector(records);
    }

    /**
     * The stored item of the track with the given service id.
     */
    public final synchronized DownloadItem getRecord(int serviceId) {
        for (int i = 0; i < records.count; i++) {
            DownloadItem record = (DownloadItem) records.get(i);
            // Only the first item with this service id is returned.
            if (record.serviceId == serviceId) {
                return record;
            }
        }
        return null;
    }

    /**
     * Rewrites the items of the queued tasks and carries out the store's pending deletes.
     */
    public final synchronized void flushAll() {
        for (int i = 0; i < tasks.count; i++) {
            DownloadItem item = ((DownloadTask) tasks.get(i)).descriptor;
            if (item.id != -1 && records.containsIdentity(item)) {
                recordCache.updateRecord(table, item);
            }
        }
        recordCache.compact();
    }

    /**
     * Forgets all items and tasks, when the library store was cleared; a running task is stopped.
     */
    public final void clear() {
        DownloadTask running;
        synchronized (this) {
            // The running task is read under the lock and paused after it is released, because
            // pausing can call back into notifyState.
            running = current;
            tasks.clear();
            retries.clear();
            records.clear();
            prefixes.clear();
        }
        if (running != null) {
            running.pause();
        }
        fire(109, Flag.ON, null);
    }

    /**
     * A new item (downloadId -1) gets its download id, the time it is queued, kept unique.
     */
    private static synchronized void assignId(DownloadItem item) {
        if (item.downloadId == -1L) {
            lastId = Math.max(System.currentTimeMillis(), lastId + 1);
            item.downloadId = lastId;
        }
    }

    // ---- tasks

    public final void enqueue(DownloadTask task) {
        synchronized (this) {
            // The id is assigned before the task joins the list, so findById can find it at once.
            assignId(task.descriptor);
            task.manager = this;
            task.listener = this;
            tasks.add(task);
            // Wakes the worker if it waits for work.
            notifyAll();
        }
        fire(100, Flag.ON, task);
    }

    public final synchronized ObjectVector getAllTasks() {
        return new ObjectVector(tasks);
    }

    /**
     * The task of the download with the given id (the item's downloadId) while it has work left;
     * finished, cancelled and given-up tasks are history, found only among getAllTasks.
     */
    public final synchronized DownloadTask findById(long id) {
        for (int i = 0; i < tasks.count; i++) {
            DownloadTask task = (DownloadTask) tasks.get(i);
            // States below 5 have work left; 5 is finished, 6 failed (live only while in retries),
            // and 7 is taken out of the queue by the worker.
            if (task.descriptor.downloadId == id && (task.state < 5 || retries.containsIdentity(task))) {
                return task;
            }
        }
        return null;
    }

    /**
     * The task of the track with the given service id.
     */
    public final synchronized DownloadTask findByKey(int serviceId) {
        for (int i = 0; i < tasks.count; i++) {
            DownloadTask task = (DownloadTask) tasks.get(i);
            if (task.descriptor.serviceId == serviceId) {
                return task;
            }
        }
        return null;
    }

    /**
     * The running task, or null.
     */
    public final synchronized DownloadTask getCurrent() {
        return current;
    }

    /**
     * Where 0 puts the task before reference (or first), 1 after it (or last).
     */
    public final void move(DownloadTask task, DownloadTask reference, int where) {
        synchronized (this) {
            if (!tasks.removeIdentity(task)) {
                return;
            }
            // The reference is looked up after the removal: moving A after C in [A, B, C] finds C
            // at 1 in [B, C] and gives [B, C, A].
            int referenceIndex = reference != null ? tasks.identityIndexOf(reference) : -1;
            int at;
            if (where == 0) {
                at = referenceIndex >= 0 ? referenceIndex : 0;
            } else {
                at = referenceIndex >= 0 ? referenceIndex + 1 : tasks.count;
            }
            tasks.insert(at, task);
        }
        fire(109, Flag.ON, null);
    }

    /**
     * Runs a failed task again from the start.
     */
    public final void retry(DownloadTask task) {
        boolean added = false;
        synchronized (this) {
            task.reset();
            retries.removeIdentity(task);
            // A task still in the queue is not added twice, and only a re-added one raises event
            // 100.
            if (!tasks.containsIdentity(task)) {
                task.manager = this;
                task.listener = this;
                tasks.add(task);
                added = true;
            }
            notifyAll();
        }
        if (added) {
            fire(100, Flag.ON, task);
        }
    }

    /**
     * Takes the task out of the queue. With keep the task is only stopped, so its files and
     * stored item stay for a later run; otherwise it is cancelled, which deletes both.
     */
    public final void cancelTask(DownloadTask task, boolean keep) {
        boolean removed;
        synchronized (this) {
            removed = tasks.removeIdentity(task);
            retries.removeIdentity(task);
        }
        if (keep) {
            task.pause();
        } else {
            task.cancel();
        }
        // Event 103 is sent only when the task was in the queue, though it is stopped either way.
        if (removed) {
            fire(103, Flag.ON, task);
        }
    }

    public final void cancelAll(boolean keep) {
        ObjectVector all = getAllTasks();
        for (int i = 0; i < all.count; i++) {
            cancelTask((DownloadTask) all.get(i), keep);
        }
    }

    /**
     * Drops the finished, cancelled and given-up tasks from the queue.
     */
    public final synchronized void clearFinished() {
        // Walks backwards so removeAt does not skip the entry after a removed one.
        for (int i = tasks.count - 1; i >= 0; i--) {
            DownloadTask task = (DownloadTask) tasks.get(i);
            int state = task.state;
            // && binds tighter than ||, so only state 6 depends on the retries list.
            if (state == 5 || state == 7 || state == 6 && !retries.containsIdentity(task)) {
                tasks.removeAt(i);
            }
        }
    }

    public final synchronized boolean isPaused() {
        return pauseCount > 0;
    }

    /**
     * True while a task waits, runs, is paused or is to be retried.
     */
    public final synchronized boolean hasWork() {
        if (!retries.isEmpty()) {
            return true;
        }
        for (int i = 0; i < tasks.count; i++) {
            if (((DownloadTask) tasks.get(i)).state < 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses count: each pause needs its resume2. The running task is paused at once; with quiet
     * the sinks are not told.
     */
    public final void pause(boolean quiet) {
        DownloadTask running;
        synchronized (this) {
            pauseCount++;
            // Only the first pause stops the running task and fires 106; pause, pause, resume2
            // leaves the queue paused with no 107.
            if (pauseCount > 1) {
                return;
            }
            running = current;
        }
        if (running != null) {
            running.pause();
        }
        if (!quiet) {
            fire(106, Flag.ON, null);
        }
    }

    /**
     * Undoes one pause; the last one lets the paused tasks run again.
     */
    public final void resume2() {
        synchronized (this) {
            // An extra resume2 is ignored, so the count never drops below zero.
            if (pauseCount == 0) {
                return;
            }
            pauseCount--;
            if (pauseCount > 0) {
                return;
            }
            for (int i = 0; i < tasks.count; i++) {
                DownloadTask task = (DownloadTask) tasks.get(i);
                if (task.isPaused()) {
                    task.resume();
                }
            }
            notifyAll();
        }
        fire(107, Flag.ON, null);
    }

    public final synchronized boolean isTerminated() {
        return terminated;
    }

    /**
     * Closes the queue: the worker ends and a running task is paused, keeping its files and item.
     */
    public final void setChecked(boolean force) {
        DownloadTask running;
        synchronized (this) {
            // Never reset, so a closed queue's worker does not start again.
            terminated = true;
            running = current;
            notifyAll();
        }
        if (running != null) {
            running.pause();
        }
        prefixes.save();
    }

    /**
     * Bytes still to download for the tasks that have work left.
     */
    public final synchronized long getPendingBytes() {
        long bytes = 0L;
        for (int i = 0; i < tasks.count; i++) {
            DownloadTask task = (DownloadTask) tasks.get(i);
            if (task.state < 5 || retries.containsIdentity(task)) {
                // Clamped so a task reporting more progress than its total adds nothing.
                bytes += Math.max(task.descriptor.totalSize() - task.getProgress(), 0L);
            }
        }
        return bytes;
    }

    // ---- worker

    /**
     * First task that waits, or a failed one that is to be retried.
     */
    private DownloadTask nextTask() {
        for (int i = 0; i < tasks.count; i++) {
            DownloadTask task = (DownloadTask) tasks.get(i);
            if (task.state == 0) {
                return task;
            }
            // removeIdentity both tests and takes the task out of retries, so each entry gives one
            // more run.
            if (task.state == 6 && retries.removeIdentity(task)) {
                return task;
            }
        }
        return null;
    }

    private void work() {
        while (true) {
            DownloadTask task = null;
            synchronized (this) {
                // nextTask is reached only while not paused, so a pause never consumes a retries
                // entry.
                while (!terminated && (pauseCount > 0 || (task = nextTask()) == null)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker for good.
                        return;
                    }
                }
                if (terminated) {
                    return;
                }
                // Set so that pause, clear and setChecked can reach the running task.
                current = task;
            }
            // Called outside the lock, so pausing, cancelling and the other queue calls stay
            // possible meanwhile.
            boolean retry = task.shouldRetry();
            boolean removed = false;
            boolean idle;
            synchronized (this) {
                current = null;
                // A failed task is queued again only when shouldRetry said so; otherwise it stays
                // as history.
                if (retry && task.state == 6) {
                    retries.add(task);
                }
                if (task.state == 7) {
                    removed = tasks.removeIdentity(task);
                }
                // Worked out under the same lock as the changes above, so event 102 matches the
                // queue after this task.
                idle = !hasWork();
            }
            if (task.state == 5) {
                fire(101, Flag.ON, task);
            }
            if (removed) {
                fire(103, Flag.ON, task);
            }
            if (idle) {
                fire(102, Flag.ON, null);
            }
        }
    }

    // ---- task callbacks

    public final void notifyState(DownloadTask task, int state, int retriesLeft) {
        Object[] widgets = widgetsFor(task);
        for (int i = 0; i < widgets.length; i++) {
            ((TrackGroupWidget) widgets[i]).onStateAsync(task, state);
        }
        fire(108, Flag.ON, task);
    }

    public final void notifyProgress(DownloadTask task, long done, long total) {
        Object[] widgets = widgetsFor(task);
        for (int i = 0; i < widgets.length; i++) {
            ((TrackGroupWidget) widgets[i]).onProgressAsync(task, done, total);
        }
    }

    public final void notifyError(DownloadTask task, String fileName, int errorCode, int status) {
        // Read once into a local, so a concurrent setListener(null) between the check and the call
        // cannot cause a NullPointerException.
        ConfigVarConsumer receiver = consumer;
        if (receiver != null) {
            receiver.onProgress(task, errorCode, status);
        }
    }

    /**
     * A page came instead of a file: it is handed to the consumer; OFF when nobody took it.
     */
    public final Flag decode(DownloadTask task, InputStream in, String fileName, String contentType) {
        ConfigVarConsumer receiver = consumer;
        if (receiver == null) {
            return Flag.OFF;
        }
        return receiver.writeStream(in, fileName, contentType);
    }
}
