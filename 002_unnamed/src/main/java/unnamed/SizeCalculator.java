/*
 * Runs one background thread that totals cache usage and reports progress to listeners.
 * getInstance makes a single shared instance. The first listener starts the thread, removing the
 * last listener idles it, and a willTerminate notification stops it and drops the instance. Each
 * pass sums the file sizes of records from one cache in batches, then adds figures from two more
 * caches, sending event 200 along the way and 201 with the final total.
 */
package unnamed;

public final class SizeCalculator implements Runnable, Committable {
   private static SizeCalculator instance;

   private final String rootPath;

   private final long sleepMillis;

   private final int batchSize;

   private ListenerList listeners;

   private RecordStoreBase sizeSource;

   private Thread worker;

   private long cachedSize;

   public long totalSize;

   /**
    * Running total, volatile because other threads read it. It is -1 until the first pass starts.
    */
   public volatile long currentSize;

   /**
    * The time the worker began waiting, or 0 while it works. addListener uses it to decide whether
    * the last total is stale.
    */
   private long idleSince;

   /**
    * State 0 also occurs: it means the thread has not been started yet.
    */
   private int state; // 1=running, 2=idle, 3=stopped

   private SizeCalculator(long sleepInterval, int batchSize) {
      this.listeners = null;

      String musicRoot;
      if ((musicRoot = StorageUtil.getMusicRoot()) != null) {
         this.rootPath = UrlUtil.rootUrl(StorageUtil.getMusicRoot());
         this.cachedSize = StorageUtil.getTotalSize(this.rootPath);
         this.totalSize = StorageUtil.getAvailableSize(this.rootPath);
      } else {
         this.rootPath = null;
         cachedSize = 0L;
         totalSize = 0L;
      }

      this.sleepMillis = sleepInterval;
      this.batchSize = batchSize;

      this.listeners = new ListenerList();
      this.worker = new Thread(this, "SizeCalc");
      this.currentSize = -1L;
      this.state = 0;
      this.sizeSource = (RecordStoreBase) CacheManager.getOrCreateCache(2);

      EventBus.getInstance().addListener(this, "mobile.ui.willTerminate");
   }

   public SizeCalculator() {
      this(500L, 10);
   }

   public static synchronized SizeCalculator getInstance() {
      if (instance == null) {
         instance = new SizeCalculator();
      }

      return instance;
   }

   private void notifyProgress(long size, boolean finished) {
      int eventType = finished ? 201 : 200;
      listeners.dispatch(eventType, Flag.ON, new Long(size), this, 10);
   }

   /**
    * The first listener starts or wakes the worker. Later listeners wake it only if it has been
    * idle for more than 5000 ms, so a recent total is reused instead of being counted again.
    */
   public final synchronized void addListener(EventListener listener) {
      boolean emptyBefore = listeners.isEmpty();
      listeners.add(listener);
      if (emptyBefore) {
         startWorker();
      } else {
         long now;
         long elapsedIdle;
         if (this.idleSince > 0
               && (elapsedIdle = (now = System.currentTimeMillis()) - this.idleSince) > 5000) {
            startWorker();
         }
      }
   }

   public final synchronized void removeListener(EventListener listener) {
      listeners.remove(listener);
      if (listeners.isEmpty()) {
         markIdle();
      }
   }

   private synchronized void clearListeners() {
      listeners.clear();
      markIdle();
   }

   /**
    * Moves 0 to running by starting the thread, or idle to running by waking it; running and
    * stopped are left as they are. Callers hold the lock, which notifyAll requires.
    */
   private void startWorker() {
      switch (state) {
      case 0:
         state = 1;
         worker.start();
         break;

      case 2:
         state = 1;
         notifyAll();
         break;
      }
   }

   /**
    * Only running becomes idle, so a stopped calculator stays stopped.
    */
   private void markIdle() {
      switch (state) {
      case 1:
         state = 2;
         break;
      }
   }

   private void resetSize() {
      cachedSize = 0L;
      totalSize = 0L;
      currentSize = 0L;
      notifyProgress(currentSize, true);
      markIdle();
   }

   /**
    * The worker checks state under the lock on each outer loop and waits while idle. Going idle
    * mid-pass keeps recordIds and recordIndex, so waking resumes where it stopped; a finished pass
    * clears recordIds so the next pass starts afresh. Every batchSize records (10 by default) it
    * reports progress and sleeps for sleepMillis (500 ms by default).
    */
   public final void run() {
      RecordStoreCache sizeCache = (RecordStoreCache) CacheManager.getOrCreateCache(4);
      int[] recordIds = null;
      int recordIndex = 0;

      while (true) {
         synchronized (this) {
            if (state == 3) {
               break;
            }

            if (state == 2) {
               try {
                  idleSince = System.currentTimeMillis();
                  wait();
               } catch (InterruptedException ignored) {
               }

               idleSince = 0L;
               continue;
            }
         }

         if (recordIds == null) {
            recordIds = sizeSource.getIds();
            recordIndex = 0;
            currentSize = sizeCache.getTotalSize();
            notifyProgress(currentSize, false);
         }

         while (recordIndex < recordIds.length && state == 1) {
            if (batchSize > 0 && recordIndex > 0 && recordIndex % batchSize == 0) {
               notifyProgress(currentSize, false);

               if (sleepMillis > 0) {
                  StringUtils.sleep(sleepMillis);
               }
            }

            // An exception from one record is swallowed, and the pass moves on to the next record.
            try {
               currentSize += measureEntry(recordIds[recordIndex]);
            } catch (Exception ignored) {
               if (!FileUtil.exists2(rootPath)) {
                  // Directory deleted, reset calculator
                  resetSize();
               }
            }

            recordIndex++;
         }

         if (recordIndex == recordIds.length) {
            notifyProgress(currentSize, false);
            HttpResponseCache httpCache = (HttpResponseCache) CacheManager.getOrCreateCache(3);
            currentSize += httpCache.getCurrentSize();

            Timed timedCache;
            if ((timedCache = (Timed) CacheManager.getOrCreateCache(15)) != null) {
               notifyProgress(currentSize, false);
               currentSize += timedCache.getTimestamp();
            }

            notifyProgress(currentSize, true);

            synchronized (this) {
               if (state != 3) {
                  state = 2;
               }

               recordIds = null;
            }
         }
      }

      sizeSource = null;
   }

   /**
    * A record is counted only when a music root exists, the record is not abstract, its name
    * starts with rootPath and its file exists. Otherwise it counts as 0.
    */
   private long measureEntry(int recordId) {
      String musicRoot = StorageUtil.getMusicRoot();

      if (musicRoot == null) {
         return 0L;
      }

      MemberInfo record;

      if ((record = sizeSource.getTrack(recordId, true)).isAbstract()) {
         return 0L;
      }

      String fullPath = record.getLabel();
      if (!record.nameStartsWith(rootPath)) {
         return 0L;
      }

      if (!FileUtil.exists2(fullPath)) {
         return 0L;
      }

      long entries = 0;
      return entries = sizeSource.cacheFileSize(record);
   }

   /**
    * A stored value of -1 is reported as 0.
    */
   public final long getCachedSize() {
      long cachedSize;

      if ((cachedSize = this.cachedSize) == -1L) {
         cachedSize = 0L;
      }

      return cachedSize;
   }

   /**
    * Wakes a waiting worker so it sees state 3 and exits. getInstance will then build a fresh
    * instance.
    */
   private synchronized void close() {
      state = 3;
      notifyAll();
      worker = null;
      clearListeners();
      clearInstance();
   }

   private static void clearInstance() {
      instance = null;
   }

   public final void onNotification(String name, Object message, Object source) {
      close();
   }
}
