/*
 * Fills a cover browser with promo entries from the PromoManager in slot 19. refreshItems shows
 * the primary list while its time is still ahead and the secondary list otherwise. Each item
 * becomes an Entry, and the title falls back to localized text when the list's own is empty.
 * setRunning refreshes only outside store mode and only when the store's version has passed the
 * last one shown.
 */
package unnamed;

public class StoreListScreen extends LibraryBrowser {
   public AppConfig settings;
   public CoverFlowMenu browser;
   /**
    * The version last shown; -1 lets the first version above it trigger a refresh.
    */
   public int lastCount = -1;
   public PromoManager store;
   /**
    * Read from "mode.store", defaulting to true; while true, setRunning never refreshes.
    */
   public boolean storeMode = false;

   public StoreListScreen(String name) {
      super(name);
      this.store = (PromoManager)CacheManager.getOrCreateCache(19);
      this.settings = AppConfig.getInstance();
      this.storeMode = this.settings.getBoolean("mode.store", true);
   }

   public final void refreshItems() {
      ConnectionGroup promos;
      if ((promos = this.store.getCachedPromos()) == null) {
         this.browser.setHidden(true);
      } else {
         this.browser.setHidden(false);
         long now = System.currentTimeMillis();
         boolean hasTokens = false;
         boolean useSecondary = false;
         ObjectVector items = promos.primary;
         Object current = null;
         long expiry = 0L;
         if (!items.isEmpty()) {
            // When the primary list is empty, expiry stays 0, so the check below always falls to
            // the secondary list.
            expiry = promos.timestamp;
         }

         // the primary list is only shown until its time has passed
         if (expiry <= now) {
            items = promos.secondary;
            useSecondary = true;
         }

         // An empty chosen list leaves the old items and lastCount as they were, so a later
         // setRunning tries again.
         if (!items.isEmpty()) {
            this.lastCount = this.store.getVersion();
            this.browser.clearItems();

            for(int index = 0; index < items.count; ++index) {
               ConnectionInfo info;
               StoreListScreen.Entry entry;
               (entry = new StoreListScreen.Entry()).topText = (info = (ConnectionInfo)items.get(index)).password;
               entry.bottomText = info.token;
               entry.cover = Bitmap.load(info.address, info.port, info.timeout, 1);
               entry.data = info.userName;
               this.browser.addItem(entry);
               // The bottom label is shown only when no entry has a token.
               hasTokens |= StringUtils.isNotEmpty(entry.bottomText);
            }

            String title;
            // The secondary list titles with its tag or text 63, and the primary list with its
            // name or text 62.
            if (useSecondary) {
               if (!StringUtils.isNotEmpty(title = promos.tag)) {
                  title = LocaleManager.getTextSafe(63);
               }
            } else if (!StringUtils.isNotEmpty(title = promos.name)) {
               title = LocaleManager.getTextSafe(62);
            }

            this.browser.setTitle(title);
            this.browser.setAction("com.altarel.mobile.ui.browser.goto");
            this.browser.setHidden(false);
            this.browser.setBottomLabelVisible(!hasTokens);
         }
      }
   }

   public void bind(AppConfig config) {
      this.storeMode = config.getBoolean("mode.store", true);
      super.bind(config);
   }

   public void setRunning(boolean running) {
      // Failures go to onError, so super.setRunning still runs.
      if (running && !this.storeMode && this.browser != null && this.store.getVersion() > this.lastCount) {
         try {
            this.refreshItems();
         } catch (Exception eException) {
            GameMidlet.getInstance().onError(eException);
         }
      }

      super.setRunning(running);
   }

   /**
    * One browser item built by refreshItems from a promo ConnectionInfo.
    */
   public static class Entry {
      public String topText;
      public String bottomText;
      public Bitmap cover;
      public Object data;
   }
}
