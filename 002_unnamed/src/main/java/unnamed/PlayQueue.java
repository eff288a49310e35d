/*
 * Plays a DownloadList through a MediaPlayer obtained lazily from CacheManager. A position indexes
 * the list directly, or through the permutation in order when shuffling or keeping a queue.
 * startPlayback asks the engine to prepare and start the item at that position, then prefetches
 * the next one. Navigation methods move the position past editable items, and engine events in
 * onEvent save finished tracks, auto-advance or route error codes to handleError. State is guarded
 * by this object's monitor, and several methods send listener events only after leaving their
 * synchronized block.
 */
package unnamed;

import java.util.Random;

public final class PlayQueue implements Renderable, EventListener {
   /**
    * The list being played. It is null after clearQueue and replaced only when playQueue adopts a
    * new list.
    */
   private DownloadList queue;
   /**
    * 0 for an ordinary list, 1 when the list's first item has type 1, and 2 when started as
    * remote. Mode 1 stops wrap-around in both directions and makes playQueue drop the order.
    */
   private int playMode = 0;
   private int queueSize;
   /**
    * Indexes order when order is non-null, otherwise the list itself; it is -1 when the queue is
    * empty.
    */
   private int position;
   /**
    * A permutation of list indexes built by buildOrder; null means the list plays in its own
    * order.
    */
   private int[] order;
   /**
    * True when the last start was automatic. Errors then skip ahead instead of stopping, and retry
    * resumes in the same mode.
    */
   private boolean advancing;
   /**
    * Counts automatic skips over failing items. It is reset by any manual start and by event 604.
    */
   private int retryCount;
   private boolean playing;
   public boolean repeat;
   private boolean shuffle;
   private Random random;
   private final ListenerList listeners = new ListenerList();
   private MediaPlayer engine;
   private DownloadManager downloads;
   private RecordStoreBase trackStore;
   private Request listener;
   /**
    * The item last handed to the engine. Asking to start it again does nothing until stopPlayback,
    * handleError or event 601 clears this field.
    */
   private Labeled lastStarted;
   /**
    * Set while a track-playback request from notifyError is pending, so that only one request is
    * made at a time.
    */
   private boolean handlingError;
   /**
    * resolveAlias returns this item for any item with the same index. It is set by
    * resolveSubstitute when an item has no alternate.
    */
   private Labeled substitute;
   /**
    * When set, a newly adopted queue gets an order even without shuffle. It is cleared when
    * skipNext runs out of items or when setShuffle reports a change.
    */
   private boolean keepQueue;

   /**
    * Restores the persisted shuffle and repeat flags. With no queue yet, setShuffle builds no
    * order.
    */
   public PlayQueue() {
      AppConfig config;
      this.setShuffle((config = AppConfig.getInstance()).getBoolean("player.shuffle.status", false));
      this.setRepeat(config.getBoolean("player.repeat.status", false));
   }

   /**
    * Writes shuffle and repeat back to AppConfig, then detaches from the engine and drops every
    * listener. A later getEngine call fetches and registers the engine again.
    */
   public final synchronized void setChecked(boolean checked) {
      AppConfig config;
      (config = AppConfig.getInstance()).putBoolean("player.shuffle.status", this.shuffle);
      config.putBoolean("player.repeat.status", this.repeat);
      this.listener = null;
      if (this.engine != null) {
         this.engine.removeListener(this);
         this.engine = null;
      }

      this.listeners.clear();
   }

   public final synchronized Request getListener() {
      return this.listener;
   }

   public final synchronized void setListener(Request listener) {
      this.listener = listener;
   }

   /**
    * Fetched from CacheManager on first use and then cached; getTrackStore follows the same
    * pattern.
    */
   private DownloadManager getDownloads() {
      if (this.downloads == null) {
         this.downloads = (DownloadManager)CacheManager.getOrCreateCache(0);
      }

      return this.downloads;
   }

   private RecordStoreBase getTrackStore() {
      if (this.trackStore == null) {
         this.trackStore = (RecordStoreBase)CacheManager.getOrCreateCache(2);
      }

      return this.trackStore;
   }

   /**
    * Registers this queue as the engine's listener and source resolver when the engine is fetched,
    * so registration is not repeated while the field is set.
    */
   private MediaPlayer getEngine() {
      if (this.engine == null) {
         MediaPlayer player;
         (player = (MediaPlayer)CacheManager.getOrCreateCache(6)).addListener(this);
         player.setSourceResolver(this);
         this.engine = player;
      }

      return this.engine;
   }

   public final void addListener(EventListener eventListener) {
      this.listeners.add(eventListener);
   }

   public final void removeListener(EventListener eventListener) {
      this.listeners.remove(eventListener);
   }

   public final void play(DownloadList newQueue, int index, boolean remote) {
      this.playQueue(newQueue, index, remote, false);
   }

   /**
    * Chooses the play mode, then either jumps within the current queue or adopts newQueue, clamps
    * the position, and rebuilds the order if the list changed. A one-item prelisten list that is
    * already in the queue only moves the position. Because that index points straight into the
    * list, mode 1 then drops the order. Event 1203 for the new current item is sent outside the
    * lock.
    */
   public final void playQueue(DownloadList newQueue, int index, boolean remote, boolean keepQueue) {
      Labeled current = null;
      synchronized(this) {
         boolean changed = newQueue != this.queue;
         int existing = -1;
         if (this.isPrelisten(newQueue)) {
            this.playMode = 1;
            existing = this.findIndex(newQueue);
         } else if (remote) {
            this.playMode = 2;
         } else {
            this.playMode = 0;
         }

         if (newQueue.size() > 0) {
            if (existing != -1) {
               this.position = existing;
            } else {
               this.position = Math.max(0, index);
               this.queueSize = newQueue.size();
               this.queue = newQueue;
               this.keepQueue = keepQueue;
            }

            this.queueSize = this.queue.size();
            // Clamps indexes past the end: index 9 on a four-item list gives position 3.
            this.position = Math.min(this.queueSize - 1, this.position);
            if (changed) {
               if (!this.shuffle && !keepQueue || this.playMode == 1) {
                  this.order = null;
               } else {
                  // The chosen item goes first in the new order, so position 0 plays it. Example:
                  // with five items and index 3, the order starts with 3.
                  this.buildOrder(Math.min(index, this.position), false);
                  this.position = 0;
               }
            }

            current = this.getCurrentItem();
         } else {
            // An empty list keeps the previous queue reference but marks the queue as empty.
            this.position = -1;
            this.queueSize = 0;
         }

         this.clearErrorPending();
      }

      if (current != null) {
         this.listeners.dispatch(1203, Flag.ON, current, this, 17);
      }

   }

   public final synchronized DownloadList getQueue() {
      return this.queue;
   }

   /**
    * Stops playback first, while the current item can still be reported in event 1202.
    */
   public final synchronized void clearQueue() {
      this.stopPlayback();
      this.queueSize = 0;
      this.position = -1;
      this.queue = null;
      this.retryCount = 0;
   }

   /**
    * Acts only while a track-playback request is pending. Passing !advancing as manual keeps the
    * earlier start mode.
    */
   public final synchronized void retry(boolean resume) {
      if (this.handlingError) {
         if (resume) {
            this.resumePlayback(!this.advancing);
         } else {
            this.stopPlayback();
         }

         this.clearErrorPending();
      }
   }

   /**
    * Records only mode-0 tracks. Store errors are ignored, so event handling continues.
    */
   private void saveTrack(Labeled item) {
      if (item instanceof MemberInfo && item.getMode() == 0) {
         try {
            this.getTrackStore().touchRecord((MemberInfo)item);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Maps the getItemType code to a config key; type 5 and any unlisted type use the local key.
    * For a type 2 or 5 item whose label is a file URL with an extension, a per-extension key is
    * read first. Example: a type 2 file URL ending in .mp3 tries player.type.oma.mp3, then
    * player.type.oma, and defaults to 0.
    */
   private int getItemPreference(Labeled item) {
      int type;
      String key;
      switch(type = getItemType(item)) {
      default:
         key = "player.type.local";
         break;
      case 1:
         key = "player.type.prelisten";
         break;
      case 2:
         key = "player.type.oma";
         break;
      case 3:
         key = "player.type.localradea";
         break;
      case 4:
         key = "player.type.remoteradea";
         break;
      case 6:
         key = "player.type.remote";
      }

      int preference = -1;
      AppConfig config = AppConfig.getInstance();
      String label;
      String extension;
      // a per-extension setting takes precedence over the per-type one
      if ((type == 2 || type == 5) && UrlUtil.isFileUrl(label = item.getLabel()) && StringUtils.isNotEmpty(extension = UrlUtil.fileExtension(label))) {
         preference = config.getInt(key + "." + extension, -1);
      }

      if (preference == -1) {
         preference = config.getInt(key, 0);
      }

      return preference;
   }

   public final void resumePlayback(boolean manual) {
      this.startPlayback(manual, 0L);
   }

   /**
    * Starts the current item unless there is none, it is already started, or the download manager
    * holds it. The manual flag resets retryCount, and advancing stores its opposite for
    * handleError and retry. A successful start sends event 1201 and then prefetches the next item,
    * both outside the lock.
    */
   public final void startPlayback(boolean manual, long offset) {
      Labeled started = null;
      synchronized(this) {
         if (manual) {
            this.retryCount = 0;
         }

         this.advancing = !manual;
         Labeled item;
         if ((item = this.getCurrentItem()) == null) {
            return;
         }

         Exception error = null;

         try {
            // playing is set before the checks, so the already-started return just below leaves it
            // true.
            this.playing = true;
            if (item == this.lastStarted) {
               return;
            }

            int type = getItemType(item);
            // Items held by the download manager are not streamed, except types 1 and 4. Playback
            // is stopped instead, and no start event is sent.
            if (this.isCached(item) && type != 1 && type != 4) {
               this.stopPlayback();
               return;
            }

            this.startEngine(item, offset);
            this.lastStarted = item;
            started = item;
         } catch (ErrorCodeException e) {
            // Only code 60005 reaches the caller; every other failure goes to handleError with the
            // fault's own code, or code 2.
            if (e.errorCode == 60005) {
               throw e;
            }

            error = e;
         } catch (Exception e) {
            error = e;
         }

         if (error != null) {
            this.playing = false;
            int errorCode = 2;
            if (error instanceof RuntimeFault) {
               errorCode = ((RuntimeFault)error).getErrorCode();
            }

            this.handleError(errorCode);
         }
      }

      if (started != null) {
         this.listeners.dispatch(1201, Flag.ON, started, this, 17);
         this.prefetchNext();
      }

   }

   /**
    * Prepares the following item in the engine without starting it. Passing false to getNextIndex
    * avoids a reshuffle when the next step would wrap.
    */
   private synchronized void prefetchNext() {
      if (this.hasNext()) {
         int next = this.getNextIndex(false);
         Labeled item = this.queue.get(this.order != null ? this.order[next] : next);
         Labeled resolved = this.resolveSubstitute(item);
         int preference = this.getItemPreference(resolved);
         this.getEngine().prepareRequest(preference, item, getLengthMillis(resolved));
      }

   }

   /**
    * The preference and length come from the resolved item, but the engine is given the original
    * item. A seek is requested only for a positive offset.
    */
   private void startEngine(Labeled item, long offset) {
      MediaPlayer player = this.getEngine();
      Labeled resolved = this.resolveSubstitute(item);
      player.prepareRequest(this.getItemPreference(resolved), item, getLengthMillis(resolved));
      player.start();
      if (offset > 0L) {
         player.requestSeek(offset);
      }

   }

   /**
    * Uses the result of findAlternate when there is one and clears substitute. Otherwise the item
    * itself is used and remembered as substitute.
    */
   private Labeled resolveSubstitute(Labeled item) {
      Labeled resolved;
      if ((resolved = this.findAlternate(item)) != null) {
         this.substitute = null;
      } else {
         resolved = item;
         this.substitute = item;
      }

      return resolved;
   }

   /**
    * sortKey is read as seconds, so 215 gives 215000 ms. Zero, negative and Long.MAX_VALUE values
    * give Long.MAX_VALUE.
    */
   private static long getLengthMillis(Labeled item) {
      if (item instanceof AlbumInfo) {
         AlbumInfo album = (AlbumInfo)item;
         long seconds;
         return (seconds = album.sortKey) < Long.MAX_VALUE && seconds > 0L ? seconds * 1000L : Long.MAX_VALUE;
      } else {
         return Long.MAX_VALUE;
      }
   }

   /**
    * Only a track whose position is not -1 and which the download manager finds under that key
    * counts as cached.
    */
   private boolean isCached(Labeled item) {
      DownloadManager manager;
      if (item instanceof MemberInfo) {
         int trackPosition = ((MemberInfo)item).position;
         if ((manager = this.getDownloads()) == null) {
            return false;
         } else {
            return trackPosition != -1 && manager.findByKey(trackPosition) != null;
         }
      } else {
         return false;
      }
   }

   /**
    * Also checks the live list size, so a list that shrank below the cached size gives null
    * instead of failing.
    */
   public final synchronized Labeled getCurrentItem() {
      int index;
      return (index = this.getCurrentIndex()) >= 0 && this.queue.size() > index ? this.queue.get(index) : null;
   }

   /**
    * Maps position through order. Example: with order [3,0,2,1], position 1 gives list index 0.
    */
   public final synchronized int getCurrentIndex() {
      return this.queueSize > 0 ? (this.order != null ? this.order[this.position] : this.position) : -1;
   }

   public final synchronized int getPosition() {
      return this.queueSize == 0 ? -1 : this.position;
   }

   /**
    * Before the first item, this wraps to the last only when repeat is on, shuffle is off and the
    * mode is not prelisten; otherwise it stays at 0.
    */
   private int getPreviousIndex() {
      int previous;
      if ((previous = this.position - 1) < 0) {
         previous = this.playMode != 1 ? (this.repeat && !this.shuffle ? this.queueSize - 1 : 0) : 0;
      }

      return previous;
   }

   /**
    * At the last position, another item follows only when repeat is on and the mode is not
    * prelisten.
    */
   public final synchronized boolean hasNext() {
      if (this.queueSize > 0) {
         if (this.position + 1 >= this.queueSize) {
            if (this.playMode == 1) {
               return false;
            }

            if (!this.repeat) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Example with four items at position 3: repeat gives 0, otherwise 3. When wrap is set, a
    * repeat wrap also reshuffles through checkRepeatable.
    */
   private int getNextIndex(boolean wrap) {
      int next;
      if ((next = this.position + 1) >= this.queueSize) {
         if (this.repeat) {
            next = 0;
            if (wrap) {
               this.checkRepeatable();
            }
         } else {
            --next;
         }
      }

      return next;
   }

   /**
    * When nothing follows, playback stops and keepQueue is cleared.
    */
   public final synchronized boolean skipNext(boolean manual) {
      boolean moved;
      if (moved = this.moveNext()) {
         this.startPlayback(manual, 0L);
      } else {
         this.stopPlayback();
         this.keepQueue = false;
      }

      return moved;
   }

   /**
    * Keeps advancing while the landing item is editable, for at most queueSize steps. A queue of
    * only editable items therefore stops on one of them instead of looping.
    */
   private synchronized boolean moveNext() {
      boolean moved;
      if (this.queueSize > 0) {
         int attempts = 0;

         do {
            if (moved = this.hasNext()) {
               this.position = this.getNextIndex(true);
            }

            ++attempts;
         } while(moved && attempts < this.queueSize && this.getCurrentItem().isEditable());

         return moved;
      } else {
         return false;
      }
   }

   /**
    * In engine state 1 or 2, this skips and plays. In any other state, it stops, moves, and only
    * announces the new item with event 1204.
    */
   public final boolean playNextImmediately() {
      int state;
      if ((state = this.getEngine().getState()) != 2 && state != 1) {
         this.stopPlayback();
         if (this.moveNext()) {
            this.listeners.dispatch(1204, Flag.ON, this.getCurrentItem(), this, 17);
            return true;
         } else {
            return false;
         }
      } else {
         return this.skipNext(true);
      }
   }

   public final synchronized boolean isPlaying() {
      return this.playing;
   }

   /**
    * When not playing, this does nothing and sends no event 1202. Otherwise the event carries the
    * current item and is sent outside the lock.
    */
   public final void stopPlayback() {
      Labeled current = null;
      int size;
      synchronized(this) {
         if (!this.playing) {
            return;
         }

         this.lastStarted = null;
         this.playing = false;
         this.getEngine().stop();
         if ((size = this.queueSize) > 0) {
            current = this.getCurrentItem();
         }
      }

      if (size > 0) {
         this.listeners.dispatch(1202, Flag.ON, current, this, 17);
      }

   }

   /**
    * Matches getPreviousIndex: at the start, stepping back is possible only when repeat is on,
    * shuffle is off and the mode is not prelisten.
    */
   public final synchronized boolean hasPrevious() {
      if (this.queueSize > 0) {
         if (this.position <= 0) {
            if (this.playMode == 1) {
               return false;
            }

            if (!this.repeat || this.shuffle) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final synchronized boolean skipPrevious(boolean manual) {
      boolean moved = false;
      if (this.queueSize > 0) {
         moved = this.movePrevious();
      }

      if (moved) {
         this.startPlayback(manual, 0L);
      }

      return moved;
   }

   private boolean movePrevious() {
      int attempts = 0;

      boolean moved;
      do {
         if (moved = this.hasPrevious()) {
            this.position = this.getPreviousIndex();
         }

         ++attempts;
      } while(moved && attempts < this.queueSize && this.getCurrentItem().isEditable());

      return moved;
   }

   /**
    * The backward form of playNextImmediately. In state 1 or 2 it plays the previous item;
    * otherwise it stops, moves, and sends event 1205 after leaving the lock.
    */
   public final boolean playPrevious() {
      boolean moved;
      Labeled current = null;
      synchronized(this) {
         int state;
         if ((state = this.getEngine().getState()) == 2 || state == 1) {
            return this.skipPrevious(true);
         }

         this.stopPlayback();
         if (moved = this.movePrevious()) {
            current = this.getCurrentItem();
         }
      }

      if (moved) {
         this.listeners.dispatch(1205, Flag.ON, current, this, 17);
      }

      return moved;
   }

   /**
    * getNextIndex calls this only with repeat on. Under shuffle, each wrap gets a fresh order with
    * no fixed first item.
    */
   private void checkRepeatable() {
      if (!this.repeat) {
         throw new IllegalStateException();
      } else {
         if (this.shuffle) {
            this.buildOrder(-1, false);
         }

      }
   }

   public final synchronized int getQueueSize() {
      return this.queueSize;
   }

   /**
    * Code 11 restarts the current item as a manual start. While advancing, failing items are
    * skipped until retryCount reaches 2 * (queueSize - 1), so a three-item queue allows four
    * skips. Otherwise playback stops and the code selects the error. Code 1 gives 29990 when a
    * retry address is set and the track has a position, otherwise 29900. Code 2 checks DRM
    * support. Under code 3, only unprotected tracks report an error.
    */
   private void handleError(int errorCode) {
      if (errorCode == 11) {
         this.resumePlayback(true);
         return;
      }

      this.lastStarted = null;
      RuntimeFault error = null;
      Labeled item = this.getCurrentItem();
      int trackPosition = -1;
      boolean protectedTrack = false;
      boolean dcf = false;
      boolean odf = false;
      boolean retryAvailable = false;
      boolean offered = false;
      MemberInfo track = null;
      if (item instanceof MemberInfo) {
         MemberInfo current;
         track = current = (MemberInfo)item;
         if (protectedTrack = current.isAnnotationOrVolatile()) {
            dcf = current.isVolatile();
            odf = current.isAnnotation();
         }

         trackPosition = current.position;
         String retryAddress = AppConfig.getInstance().getString("server.retry.download.address");
         retryAvailable = current.position != -1 && StringUtils.isNotEmpty(retryAddress);
      }

      // while advancing automatically, skip over failing items a limited number of times
      if (this.advancing && this.retryCount < 2 * (this.queueSize - 1)) {
         ++this.retryCount;
         this.skipNext(false);
         // Code 4 also asks the listener to queue the track for playback.
         if (errorCode == 4) {
            this.notifyError(track);
         }

         return;
      }

      this.stopPlayback();
      switch(errorCode) {
      case 1:
         if (retryAvailable) {
            error = new DetailedException(29990, item);
            break;
         }

         error = new DetailedException(29900, item);
         break;
      case 2:
         {
            error = null;
            AppConfig config = AppConfig.getInstance();
            boolean dcfSupported = config.getBoolean("drm.support.dcf", false);
            boolean odfSupported = config.getBoolean("drm.support.odf", false);
            if (dcf && !dcfSupported || odf && !odfSupported) {
               // track is non-null here because dcf and odf are set only for tracks. A details
               // page is offered instead of an error when the store can open the track's label.
               if (this.listener != null && trackPosition > 0 && isInStore(track.getLabel())) {
                  this.listener.openTrackDetails(track);
                  offered = true;
                  break;
               }

               error = new DetailedException(29992, "Cannot play DRM track in Java", item);
            }

            if (error == null) {
               error = new DetailedException(29999, item);
            }

            break;
         }
      case 3:
         // Protected tracks under code 3 report no error here and go to the native player
         // instead.
         if (!protectedTrack) {
            error = new DetailedException(29999, item);
         }
         break;
      default:
         error = new DetailedException(29999, "Unknown player error", item);
      }

      // When a details page was offered or no listener is set, nothing is reported. The numeric
      // code becomes the error's only detail.
      if (!offered && this.listener != null) {
         if (error != null) {
            error.errorDetails = new String[]{Integer.toString(errorCode)};
            this.listener.reportError(error);
            return;
         }

         if (protectedTrack) {
            this.listener.openTrackPage(track);
         }
      }

   }

   private static boolean isInStore(String url) {
      DeviceProfile profile;
      return (profile = (DeviceProfile)CacheManager.getOrCreateCache(10)).canOpenUrl(url);
   }

   /**
    * Returns 0 when store mode is off (it defaults to on), 1 when the device profile can open the
    * URL, and 2 otherwise.
    */
   public final int getStoreMode(String url) {
      AppConfig config;
      if (!(config = AppConfig.getInstance()).getBoolean("mode.store", true)) {
         return 0;
      } else {
         return isInStore(url) ? 1 : 2;
      }
   }

   private boolean isPrelisten(DownloadList list) {
      int type;
      return list.size() > 0 && (type = getItemType(list.get(0))) == 1;
   }

   /**
    * Searches only for a single-item list, comparing by equals over the current queue. The first
    * match wins; otherwise the result is -1.
    */
   private int findIndex(DownloadList list) {
      int found = -1;
      if (list.size() == 1 && this.queueSize > 0) {
         Labeled wanted = list.get(0);

         for(int index = 0; index < this.queueSize; ++index) {
            Labeled candidate;
            if ((candidate = this.queue.get(index)).equals(wanted)) {
               found = index;
               break;
            }
         }
      }

      return found;
   }

   /**
    * Event 601 records the finished item and clears lastStarted so the item can start again. Event
    * 604 resets the retry budget and advances automatically. Event 613 carries an error code for
    * handleError.
    */
   public final synchronized void onEvent(int eventId, Flag type, Object data, Object source) {
      switch(eventId) {
      case 601:
         Labeled current = this.getCurrentItem();
         this.saveTrack(current);
         this.lastStarted = null;
         break;
      case 604:
         this.retryCount = 0;
         this.skipNext(false);
         break;
      case 605:
         ((Long)data).longValue();
         break;
      case 613:
         this.handleError(((Integer)data).intValue());
      }

   }

   public final synchronized int getPlayMode() {
      return this.playMode;
   }

   public final synchronized boolean isRepeat() {
      return this.repeat;
   }

   /**
    * Event 1207 is sent only on an actual change, after the lock is released.
    */
   public final void setRepeat(boolean repeat) {
      boolean changed;
      synchronized(this) {
         changed = repeat != this.repeat;
         this.repeat = repeat;
      }

      if (changed) {
         this.listeners.dispatch(1207, Flag.ON, (Object)null, this, 17);
      }

   }

   public final synchronized boolean hasAutoContinue() {
      return !this.shuffle && !this.keepQueue ? false : true;
   }

   /**
    * A call counts as a change unless both shuffle and keepQueue already equal the argument, so
    * setShuffle(false) with keepQueue set still clears keepQueue. Turning shuffle on puts the
    * current item first in a new order. Turning it off converts position back to a list index:
    * order [2,0,1] at position 1 becomes position 0.
    */
   public final void setShuffle(boolean shuffle) {
      boolean changed;
      synchronized(this) {
         if (changed = !(shuffle == this.shuffle && shuffle == this.keepQueue)) {
            this.keepQueue = false;
            this.shuffle = shuffle;
            if (shuffle) {
               this.buildOrder(this.getCurrentIndex(), false);
               this.position = 0;
            } else if (this.order != null) {
               this.position = this.position >= 0 ? this.order[this.position] : -1;
               this.order = null;
            }
         }
      }

      if (changed) {
         this.listeners.dispatch(1206, Flag.ON, (Object)null, this, 17);
      }

   }

   /**
    * Builds a permutation of 0 to queueSize-1. With keepPrefix, indexes up to fixedIndex keep
    * their places and only the rest are shuffled. Without it, fixedIndex moves to the front and
    * all others are shuffled, and -1 fixes nothing. Example: five items with fixedIndex 2 give 2
    * followed by a shuffle of 0, 1, 3 and 4.
    */
   private synchronized int[] buildOrder(int fixedIndex, boolean keepPrefix) {
      if (this.queueSize > 0) {
         IntList indices = new IntList(this.queueSize);
         int count;
         int index;
         if (keepPrefix) {
            for(index = fixedIndex + 1; index < this.queueSize; ++index) {
               indices.add(index);
            }

            count = this.queueSize - fixedIndex - 1;
         } else {
            for(index = 0; index < this.queueSize; ++index) {
               if (fixedIndex != index) {
                  indices.add(index);
               }
            }

            count = this.queueSize - 1;
         }

         if (count > 1) {
            this.shuffleOrder(indices);
         }

         if (fixedIndex != -1) {
            if (keepPrefix) {
               for(index = 0; index <= fixedIndex; ++index) {
                  indices.insert(index, index);
               }
            } else {
               indices.insert(0, fixedIndex);
            }
         }

         this.order = indices.toArray();
      } else {
         this.order = null;
      }

      return this.order;
   }

   private synchronized void shuffleOrder(IntList indices) {
      int size = indices.size;
      if (this.random == null) {
         this.random = new Random();
      }

      indices.shuffle(this.random, Math.min(4, size));
      boolean ascending = true;

      for(int index = 1; index < size; ++index) {
         if (indices.get(index - 1) >= indices.get(index)) {
            ascending = false;
            break;
         }
      }

      // make sure the shuffled order never stays fully ascending
      if (ascending) {
         // Swapping the ends breaks the ascending run: 0, 1, 2 becomes 2, 1, 0.
         int last = indices.get(indices.size - 1);
         indices.set(size - 1, indices.get(0));
         indices.set(0, last);
      }

   }

   private void clearErrorPending() {
      this.handlingError = false;
   }

   /**
    * Stops playback and asks the listener to queue the track, once until the flag is cleared. If
    * that throws, the flag is cleared at once, so a later error can try again.
    */
   private void notifyError(MemberInfo track) {
      if (this.listener != null && !this.handlingError) {
         this.handlingError = true;

         try {
            this.stopPlayback();
            this.listener.queueTrackPlayback(track);
         } catch (Exception e) {
            this.clearErrorPending();
         }
      }

   }

   /**
    * Produces the type codes for getItemPreference. Mode-0 tracks give 3 when native, 2 when
    * annotation or volatile, and 5 otherwise. Mode 1 gives 1, mode 2 gives 4 for native tracks and
    * 6 otherwise, and other modes give 5.
    */
   private static int getItemType(Labeled item) {
      switch(item.getMode()) {
      case 0:
         if (item instanceof MemberInfo) {
            MemberInfo track;
            if ((track = (MemberInfo)item).isNative()) {
               return 3;
            } else {
               return track.isAnnotationOrVolatile() ? 2 : 5;
            }
         } else {
            return !(item instanceof RecordEntry) && item instanceof ItemRecord && item.getMode() != 0 ? 1 : 5;
         }
      case 1:
         return 1;
      case 2:
         if (item instanceof MemberInfo) {
            MemberInfo track;
            if ((track = (MemberInfo)item).isNative()) {
               return 4;
            }
         }

         return 6;
      default:
         return 5;
      }
   }

   public final String getItemName(Object item) {
      Labeled resolved;
      return (resolved = this.resolveAlias((Labeled)item)).getLabel();
   }

   private Labeled resolveAlias(Labeled item) {
      Labeled resolved = item;
      if (this.substitute != null && item.getIndex() == this.substitute.getIndex() && item.getIndex() != -1) {
         resolved = this.substitute;
      }

      return resolved;
   }

   /**
    * Opens a stream for the resolved item's label, or returns null when MediaStreamConnection
    * cannot handle it. Native tracks throw code 29999, as do non-track items with an empty label.
    * The second constructor argument is true only for RecordEntry items.
    */
   public final ByteSourceStream getSource(Object item) {
      Labeled resolved;
      if ((resolved = this.resolveAlias((Labeled)item)) instanceof MemberInfo) {
         MemberInfo track = (MemberInfo)resolved;
         if (!track.isNative()) {
            String label;
            if (!MediaStreamConnection.canHandle(label = track.getLabel())) {
               return null;
            } else if (StringUtils.isNotEmpty(label)) {
               return new MediaStreamConnection(label, false);
            } else {
               throw new DetailedException(29999, "", track);
            }
         } else {
            throw new DetailedException(29999, "", track);
         }
      } else {
         String label;
         if (!StringUtils.isNotEmpty(label = resolved.getLabel())) {
            throw new DetailedException(29999, "", resolved);
         } else {
            return !MediaStreamConnection.canHandle(label) ? null : new MediaStreamConnection(label, resolved instanceof RecordEntry);
         }
      }
   }

   /**
    * Returns null for non-tracks and for tracks whose mode is not 2. For a mode-2 track, it
    * returns the stored copy of kind 0 when that copy is native or resolvable, and otherwise the
    * item itself.
    */
   private Labeled findAlternate(Labeled item) {
      if (!(item instanceof MemberInfo)) {
         return null;
      } else if (item.getMode() != 2) {
         return null;
      } else {
         int index;
         MemberInfo stored;
         // prefer a locally stored copy of a remote track when one is usable
         if ((index = item.getIndex()) != -1 && (stored = this.getTrackStore().findTrackById(index)) != null && stored.kind == 0 && (stored.isNative() || stored.isResolvable())) {
            return stored;
         } else {
            return item;
         }
      }
   }
}
