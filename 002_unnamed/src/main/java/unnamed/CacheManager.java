/*
 * Holds one platform-specific CacheManager and a fixed table of 22 lazily created cache stores,
 * each guarded by its own lock object. install must run first: it sets the platform and allocates
 * both arrays, and every other static member reads them. The getOrCreateCache methods build a
 * missing entry through the platform's createCacheStore under that slot's lock. flushAll closes
 * every slot and then resets ContentRegistry. Two factory helpers give an in-memory store and an
 * optional store backed by the device PIM API.
 */
package unnamed;

public abstract class CacheManager {
   private static CacheManager platform;
   private static Object[] locks;
   private static Toggle[] caches;

   public static void install(CacheManager instance) {
      platform = instance;
      // Both arrays are replaced, so calling install again drops every cache created before it; a
      // slot index must lie in 0..21.
      caches = new Toggle[22];
      locks = new Object[22];

      for(int i = 0; i < locks.length; ++i) {
         locks[i] = new Object();
      }

   }

   public static CacheManager getInstance() {
      return platform;
   }

   /**
    * Creation happens inside the slot's lock, so two threads asking for the same empty slot get
    * one shared instance.
    */
   public static Toggle getOrCreateCache(int index) {
      synchronized(locks[index]) {
         if (caches[index] == null) {
            caches[index] = platform.createCache(index);
         }

         return caches[index];
      }
   }

   /**
    * Reads the slot without the lock and without creating anything, so it returns null for a slot
    * not yet built.
    */
   public static Toggle peekCache(int index) {
      return caches[index];
   }

   public static Toggle getOrCreateCache(int index, boolean writeEnabled) {
      synchronized(locks[index]) {
         if (caches[index] == null) {
            caches[index] = platform.createCacheStore(index, writeEnabled);
         }

         return caches[index];
      }
   }

   public static long currentTime() {
      return platform.getClock();
   }

   public static void flushPlatform(boolean support) {
      if (platform != null) {
         platform.flushAll(support);
      }

   }

   public void onInit() {
   }

   public final Toggle createCache(int cacheID) {
      return this.createCacheStore(cacheID, true);
   }

   public abstract Toggle createCacheStore(int index, boolean writeEnabled);

   public long getClock() {
      return 0L;
   }

   /**
    * Closes slots 0 to 21 one by one, then resets ContentRegistry.
    */
   public void flushAll(boolean support) {
      for(int i = 0; i < 22; ++i) {
         closeCache(i, support);
      }

      ContentRegistry.reset();
   }

   public static void closeCache(int index, boolean support) {
      // A RuntimeException from setChecked is swallowed so the slot is still cleared and the flush
      // loop moves on to the next index.
      if (caches[index] != null) {
         try {
            caches[index].setChecked(support);
         } catch (RuntimeException ignored) {
         }

         caches[index] = null;
      }

   }

   public static Object getLock(int index) {
      return locks[index];
   }

   public static Toggle createMemoryCache() {
      return new BluetoothKeyListener();
   }

   /**
    * Returns null unless the microedition.pim.version system property is set and the PIM classes
    * and PimContactReader all load and instantiate; any Throwable on that path also yields null.
    */
   public static Toggle createPimCache() {
      Toggle pim = null;
      String pimProperty = System.getProperty("microedition.pim.version");
      if (pimProperty != null) {
         try {
            Class.forName("javax.microedition.pim.PIM");
            Class.forName("javax.microedition.pim.Contact");
            Class impl = Class.forName("unnamed.PimContactReader");
            pim = (Toggle)impl.newInstance();
         } catch (Throwable ignored) {
         }
      }

      return pim;
   }
}
