/*
 * Creates the stores and services that CacheManager keeps in numbered slots. computeLayout runs in
 * onInit and compares the device's file handle limit with twice each store's version. It then
 * picks a layout that resolveMode turns into modes for slots 0 and 2 and that slot 4 receives
 * directly. It also sums free space over slots 3, 4 and 0, closes a fixed set of slots before the
 * base flush, and passes the owner to the channel manager in slot 13.
 */
package unnamed;

public final class ModuleFactory extends CacheManager {
   /**
    * Holds 0 before onInit runs, and holds 0, 1 or 2 after it.
    */
   private int layoutState = 0;
   private Messenger owner;

   public final void onInit() {
      this.computeLayout();
   }

   // 1 when the handle limit is below the library store's share, 2 when it also falls short of the codec store's
   private void computeLayout() {
      int maxHandles = RingtoneUtil.getMaxFileHandles();
      int total = 0;
      total += MediaLibraryStore.getSchemaVersion() * 2;
      // Both bounds hold the same value. With schema 3 and store 4 the library share is 6 and the
      // total is 14; a limit of 5 gives 1, 10 gives 2, and 20 gives 0.
      int libraryLimit = total;
      int codecStart = total;
      total += DownloadManager.getStoreVersion() * 2;
      if (maxHandles < libraryLimit) {
         this.layoutState = 1;
      } else if (maxHandles >= codecStart && maxHandles < total) {
         this.layoutState = 2;
      } else {
         this.layoutState = 0;
      }
   }

   /**
    * Each index builds a fresh object; indexes not listed return null.
    */
   public final Toggle createCacheStore(int index, boolean active) {
      switch(index) {
      case 0:
         DownloadManager codecFactory = new DownloadManager(this.resolveMode(0), 7, 9, active);
         return codecFactory;
      case 1:
         ConnectionManager cacheLink = new ConnectionManager();
         return cacheLink;
      case 2:
         MediaLibraryStore libraryStore = new MediaLibraryStore(this.resolveMode(2), IndexOrders.getFirstOrder(), IndexOrders.getSecondOrder(), active);
         return libraryStore;
      case 3:
         HttpResponseCache responseCache = new HttpResponseCache();
         return responseCache;
      case 4:
         RecordStoreCache recordCache = new RecordStoreCache(active, this.layoutState);
         return recordCache;
      case 5:
         PlayQueue link = new PlayQueue();
         return link;
      case 6:
         MediaPlayer playerAdapter = new MediaPlayer();
         return playerAdapter;
      case 7:
      case 8:
      case 9:
      case 12:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      default:
         return null;
      case 10:
         return createMemoryCache();
      case 11:
         return new TaskRunner();
      case 13:
         ChannelManager channelManager;
         (channelManager = new ChannelManager()).eventSink = this.owner;
         return channelManager;
      case 14:
         RingtoneStore state = new RingtoneStore();
         return state;
      case 19:
         return new PromoManager();
      case 21:
         return createPimCache();
      }
   }

   /**
    * Layout 0 gives mode 0 and layout 1 gives mode 1 everywhere, while layout 2 gives mode 1 only
    * to slot 2.
    */
   private int resolveMode(int index) {
      if (this.layoutState == 0) {
         return 0;
      } else if (this.layoutState != 1) {
         return index != 2 ? 0 : 1;
      } else {
         return 1;
      }
   }

   public final long getClock() {
      long total = 0L;
      // getOrCreateCache fills these slots if they are empty, so the sum can create stores.
      total += ((HttpResponseCache)CacheManager.getOrCreateCache(3)).getAvailableSpace();
      total += ((RecordStoreCache)CacheManager.getOrCreateCache(4)).getFreeSpace();
      total += ((DownloadManager)CacheManager.getOrCreateCache(0)).getPendingBytes();
      return total;
   }

   public final void flushAll(boolean force) {
      CacheManager.closeCache(0, force);
      CacheManager.closeCache(1, force);
      CacheManager.closeCache(5, force);
      CacheManager.closeCache(3, force);
      CacheManager.closeCache(4, force);
      CacheManager.closeCache(6, force);
      super.flushAll(force);
   }

   public final void setOwner(Messenger newOwner) {
      this.owner = newOwner;
      // The owner field is set before the lock, so a manager created afterwards picks it up in
      // createCacheStore, and one that already exists is updated here.
      synchronized(CacheManager.getLock(13)) {
         ChannelManager channelManager;
         if ((channelManager = (ChannelManager)CacheManager.peekCache(13)) != null) {
            channelManager.eventSink = newOwner;
         }

      }
   }
}
