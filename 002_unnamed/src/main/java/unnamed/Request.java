package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Request extends Component implements EventFilter, EventListener, Committable {

   /**
    * Messenger that receives the startup signals, page navigation and every URL this class opens.
    */
   private Messenger host;
   private MozartMidlet midlet;
   private PlayQueue player;
   /**
    * Set by PlayTrackTask just before it opens the track URL; event 400 acts only while this is
    * true, and then clears it.
    */
   private boolean awaitingPlayback;
   /**
    * Non-null while a track request is pending, so a second PlayTrackTask returns without doing
    * anything. Event 400 clears it, and so does the timer callback through resetPlaybackState.
    */
   private TimedEntry stallTimer;
   /**
    * When true, the pending event 400 calls retry with false whatever the event flag says;
    * PlayTrackTask clears it and the stall timer sets it.
    */
   private boolean suppressed;
   /**
    * Media time within the saved queue: -1 after a reset, 0 when the queue or index changes, and
    * updated from the media player while the saved queue plays.
    */
   private long lastPosition;
   /**
    * URL schemes that resolveIncomingLink strips from custom-scheme links, tried in the order
    * handleFetchDeepLinks added them.
    */
   private final Vector deepLinkSchemes = new Vector(); // Vector<String>
   /**
    * Last link reported by the content registry at startup; handleProcessDeepLinks consumes it
    * exactly once.
    */
   private String pendingDeepLink;
   /**
    * Saved "Now Playing" queue and its index, where -1 means none; changeCounter rises on every
    * change or reset.
    */
   public DownloadList lastTrack;
   public int lastIndex = -1;
   public int changeCounter;

   public Request(final MainScreen mainScreen, final MozartMidlet midlet) {
      mainScreen.libraryModel = this;
      host = mainScreen;
      // Registers this object as the filter for actions that start with "rn1:", which is how
      // accept receives them.
      host.addFilter(this, "rn1:"); //$NON-NLS-1$

      this.midlet = midlet; // needed to clear caches when recovering the library

      // The play queue reports to this object both through setListener and through addListener.
      player = (PlayQueue)CacheManager.getOrCreateCache(5);
      player.setListener(this);
      player.addListener(this);
      MediaPlayer playerAdapter = (MediaPlayer)CacheManager.getOrCreateCache(6);
      playerAdapter.addListener(this);
      final MediaLibraryStore library = (MediaLibraryStore)CacheManager.getOrCreateCache(2);
      // Without a library store there is no restore and no save on termination, because neither
      // listener is registered.
      if (library != null) {
         // Listen for mobile.ui.willTerminate to write the "Now Playing" record
         EventBus.getInstance().addListener(this, "mobile.ui.willTerminate");

         // Listen to library changes
         library.addListener(this);

         // Restore saved Now Playing queue after a cold start
         final DownloadList resumeQueue = loadLastPlayed(library);
         // loadLastPlayed has already stored the restored list and its index through
         // setLastPlayed. That is why play takes lastTrack and lastIndex rather than the returned
         // list.
         if (resumeQueue != null) {
            player.play(lastTrack, lastIndex, false);
         }
      }
   }

   // RequestHandler implementation

   public boolean accept(Messenger messenger, ActionKey action) throws DetailedException {
      // Actions that carry a "|" payload or a query are matched by prefix, and parameterless ones
      // by exact equality. Returns true once a handler has run and false for any other action.
      final String type = action.key;
      if (type.startsWith("rn1://localLib/setupNewPhone")) { //$NON-NLS-1$
         handleSetupNewPhone(type);
      } else if (type.startsWith("rn1://localLib/refreshLibrary")) { //$NON-NLS-1$
         handleRefreshLibrary(type);
      } else if (type.startsWith("rn1://localLib/recover")) { //$NON-NLS-1$
         handleRecover(type);
      } else if (type.startsWith("rn1://localLib/launchNativePlayer")) { //$NON-NLS-1$
         handleLaunchNativePlayer(type);
      } else if ("rn1://localLib/fetchStartupDeepLinks".equals(type)) { //$NON-NLS-1$
         handleFetchDeepLinks();
      } else if ("rn1://localLib/processStartupDeepLinks".equals(type)) { //$NON-NLS-1$
         handleProcessDeepLinks();
      } else if ("rn1://localLib/resumeLastPlayed".equals(type)) { //$NON-NLS-1$
         resumeLastPlayed();
      } else {
         return false;
      }
      return true;
   }

   private void handleSetupNewPhone(final String action) {
      String loginText = null;
      final int separatorIndex = action.indexOf('|');
      if (separatorIndex >= 0) {
         loginText = action.substring(separatorIndex + 1);
      }
      final TaskRunner service = (TaskRunner)CacheManager.getOrCreateCache(11);
      service.start2(false, loginText, new HomepageListener());
   }

   /**
    * Same payload parsing as setup; UpdateLibraryListener shows the progress form and, at the end,
    * the result dialog.
    */
   private void handleRefreshLibrary(final String action) {
      final TaskRunner service = (TaskRunner)CacheManager.getOrCreateCache(11);
      int separatorIndex = action.indexOf('|');
      String loginText = null;
      if (separatorIndex >= 0) {
         loginText = action.substring(separatorIndex + 1);
      }
      service.start2(false, loginText, new UpdateLibraryListener());
   }

   /**
    * Order of steps: midlet caches, then the cache-19 store, then the saved Now Playing state and
    * its record store, and only then a synchronizer restart with true as the first argument.
    */
   private void handleRecover(final String action) {
      // Clear all caches
      if (midlet != null) {
         midlet.clearCaches();
      }
      // Recover library
      final PromoManager cache = (PromoManager)CacheManager.getOrCreateCache(19);
      cache.clear();
      // Clear the "Now Playing" list
      resetLastPlayed();
      // Restart the library synchronizer
      final TaskRunner service = (TaskRunner)CacheManager.getOrCreateCache(11);
      int separatorIndex = action.indexOf('|');
      String loginText = null;
      if (separatorIndex >= 0) {
         loginText = action.substring(separatorIndex + 1);
      }
      service.start2(true, loginText, new UpdateErrorListener());
   }

   /**
    * Stops the in-app player first. Track id wins over album id, and album id over playlist id.
    * With no id at all, it throws 29999 only when the display is not fullscreen capable; otherwise
    * nothing happens.
    */
   private void handleLaunchNativePlayer(final String action) throws DetailedException {
      final MediaLibraryStore library = (MediaLibraryStore)CacheManager.getOrCreateCache(2);
      // Stop own player
      PlayQueue player = (PlayQueue)CacheManager.peekCache(5);
      if (player != null) {
         player.stopPlayback();
      }
      // Get IDs
      String trackId = UrlUtil.getParameter(action, "trackid");
      String playlistId = UrlUtil.getParameter(action, "playlistid");
      String albumId = UrlUtil.getParameter(action, "albumid");
      final DeviceProfile display = (DeviceProfile)CacheManager.getOrCreateCache(10);
      if (StringUtils.isNotEmpty(trackId) || StringUtils.isNotEmpty(playlistId) || StringUtils.isNotEmpty(albumId)) {
         if (StringUtils.isNotEmpty(trackId)) {
            launchTrackById(trackId, library, display);
         } else if (StringUtils.isNotEmpty(albumId)) {
            launchAlbumById(albumId, library, display);
         } else if (StringUtils.isNotEmpty(playlistId)) {
            launchPlaylistById(playlistId, library, display);
         }
      } else if (!display.isFullscreenCapable()) {
         throw new DetailedException(29999, "Cannot launch native player", null);
      }
   }

   /**
    * A non-numeric id returns silently. The first track is launched only when the soft keys are
    * not visible.
    */
   private void launchPlaylistById(final String playlistId, final MediaLibraryStore library, final DeviceProfile display) throws DetailedException {
      int id = 0;
      try {
         id = Integer.parseInt(playlistId);
      } catch (NumberFormatException e) {
         return;
      }
      final PersistentRecord playlist = library.findRecordById(id);
      if (!display.isSoftKeysVisible()) {
         launchFirstTrack(library, playlist, display);
      }
   }

   /**
    * Only element 0 is used. Its position value becomes the id string that launchTrackById parses
    * and looks up; an empty list does nothing.
    */
   private void launchFirstTrack(final MediaLibraryStore library, final DownloadList playlist, final DeviceProfile display) throws DetailedException {
      if (playlist.size() > 0) {
         final MemberInfo track = (MemberInfo)playlist.get(0);
         launchTrackById(String.valueOf(track.position), library, display);
      }
   }

   /**
    * A non-numeric id returns silently; the first album track is launched only when the display is
    * not auto-rotating.
    */
   private void launchAlbumById(final String albumId, final MediaLibraryStore library, final DeviceProfile display) throws DetailedException {
      int id = 0;
      try {
         id = Integer.parseInt(albumId);
      } catch (NumberFormatException e) {
         return;
      }
      final TrackContainer album = library.getAlbumById(id);
      if (!display.isAutoRotating()) {
         launchFirstTrack(library, album, display);
      }
   }

   /**
    * Any exception from parsing the id, the library lookup or getLabel leaves url null, and the
    * method returns silently. A refused openUrl throws 29992 and carries the track.
    */
   private static void launchTrackById(final String idString, final MediaLibraryStore library, final DeviceProfile display) throws DetailedException {
      int playpos = 0;
      MemberInfo track = null;
      String url = null;
      try {
         playpos = Integer.parseInt(idString);
         track = library.findTrackById(playpos);
         url = track.getLabel();
      } catch (final Exception e) {
         url = null;
      }
      if (url != null) {
         if (!display.openUrl(url)) {
            throw new DetailedException(29992, "Cannot launch native player", track);
         }
      }
   }

   /**
    * Clears the midlet ready flag before showing the dialog. Button index 0 runs r, or opens the
    * startupActionDone URL when r is null; any other index exits the application.
    */
   public static void showStartupPrompt(final Messenger messenger, final Runnable r) {
      final GameMidlet midlet = GameMidlet.getInstance();
      midlet.ready = false;
      final DialogForm popup = UiFactory.createDialog(4);
      popup.setTitle(LocaleManager.getTextSafe(309));
      popup.appendMessage(LocaleManager.getTextSafe(229));
      popup.addButton(LocaleManager.getTextSafe(87), 4, 0);
      popup.addButton(LocaleManager.getTextSafe(86), 1, 1);
      popup.callback = new DialogCommandListener() {
         public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
            dialog.dismiss();
            if (buttonIndex == 0) {
               if (r == null) {
                  messenger.openUrl("rn1://startupActionDone"); //$NON-NLS-1$
               } else {
                  r.run();
               }
            } else {
               GameMidlet.getInstance().handleExit();
            }
         }
      };
      popup.showLater();
   }

   // Deep-link handling

   private void handleFetchDeepLinks() {
      // Add the default URL schemes
      final GameMidlet midlet = GameMidlet.getInstance();
      // The scheme from the application property is added first when it is non-empty, then the
      // fixed default scheme.
      final String urlScheme = midlet.getAppProperty("Deep-Link-URL-Scheme");
      if (StringUtils.isNotEmpty(urlScheme)) {
         deepLinkSchemes.addElement(urlScheme);
      }
      deepLinkSchemes.addElement("realstore");

      // Register for the files and URLs
      final ContentRegistry base = ContentRegistry.getInstance();
      // A null result means no handlers are registered yet, so they are registered below. A
      // non-empty result holds the links this launch arrived with.
      ObjectVector result = base.getHandler(this);
      final AppConfig config = AppConfig.getInstance();
      boolean firstTime = config.getBoolean("first.time", true);
      if (result != null && !result.isEmpty()) {
         // On the first run only the prompt appears, and the method returns before opening
         // startupActionDone. The prompt's accept button opens it instead, since r is null.
         if (firstTime) {
            // If this is the first time, prompt the user only and do not navigate!
            showStartupPrompt(host, null);
            return;
         }
         // If this is not the first time, process the link but do not prompt the user!
         pendingDeepLink = (String)result.get(result.size() - 1);
         GameMidlet.getInstance().ready = true;
      }
      // Registration happens only for a null result; an empty non-null result skips both branches
      // and goes straight to the ready signal.
      if (result == null) {
         final ObjectVector urlList = new ObjectVector(); // ObjectList<String>
         urlList.add("application/x-realstore");
         urlList.add("realstore:");
         // A property scheme "myapp" adds "application/x-myapp" and "myapp:". It is skipped when
         // it equals the default, which is already listed.
         if (StringUtils.isNotEmpty(urlScheme) && !urlScheme.equals("realstore")) {
            final String contentType = "application/x-" + urlScheme;
            urlList.add(contentType);
            final String schemeUrl = urlScheme + ':';
            urlList.add(schemeUrl);
         }

         final String extension = midlet.getAppProperty("Deep-Link-File-Extension");
         final ObjectVector extList = new ObjectVector(); // ObjectList<String>
         extList.add(".vdm");
         // The property holds the extension without its dot: "abc" adds ".abc".
         if (StringUtils.isNotEmpty(extension) && !extension.equals("vdm")) {
            final String additionalExtension = '.' + extension;
            extList.add(additionalExtension);
         }
         // Registers the midlet class for the URL types and file patterns, with one "open" action
         // and a label for each of the two languages.
         base.registerHandlers(//
               GameMidlet.getInstance().getClass().getName(),
               StringUtils.toStringArray(urlList), // urls
               StringUtils.toStringArray(extList), // filePatterns
               new String[] { "open" }, // actions
               new String[] { "en", "de" }, // languages
               new String[][] { new String[] { "open" }, new String[] { "\u00f6ffnen" } }); // labels
      }

      // Signal readiness to process the link
      host.openUrl("rn1://startupActionDone"); //$NON-NLS-1$
   }

   /**
    * Navigates to the pending link with hideSplash TRUE only when the midlet is ready and a link
    * is pending; otherwise it goes to the homepage with null. The link is cleared either way, and
    * handler registration follows navigation.
    */
   private void handleProcessDeepLinks() {
      final GameMidlet midlet = GameMidlet.getInstance();
      String defaultUrl = "rn1://gotoHomepage";
      Boolean hideSplash = null;
      if (midlet.ready && pendingDeepLink != null) {
         defaultUrl = pendingDeepLink;
         hideSplash = Boolean.TRUE;
      }
      pendingDeepLink = null;
      host.navigate(defaultUrl, hideSplash, 0);
      // Register for the handling of deep-links
      ContentRegistry.getInstance().register(this, host);
      // Go on
      host.openUrl("rn1://startupActionDone");
   }

   // Now Playing

   public void openTrackPage(final MemberInfo track) {
      final String url = ServerUrls.getNativePlayerUrl(track.position);
      host.openUrl(url);
   }

   /**
    * Wraps the track in a PlayTrackTask and hands it to the midlet to run on the UI thread.
    */
   public void queueTrackPlayback(final MemberInfo track) {
      final PlayTrackTask playback = new PlayTrackTask(this, track);
      final GameMidlet midlet = GameMidlet.getInstance();
      midlet.runOnUi(playback);
   }

   /**
    * Called from the stall timer. Setting suppressed makes a later event 400 retry with false, and
    * clearing the timer lets the next PlayTrackTask proceed; awaitingPlayback stays set.
    */
   private void resetPlaybackState() {
      suppressed = true;
      stallTimer = null;
   }

   public void openTrackDetails(final MemberInfo track) {
      final String url = ServerUrls.getPlaybackErrorUrl(track.slot, track.position);
      host.openUrl(url);
   }

   public void reportError(final Exception e) {
      final GameMidlet midlet = GameMidlet.getInstance();
      midlet.onError(e);
   }

   // EventListener

   public void onEvent(final int event, final Flag flag, final Object obj1, final Object obj2) {
      // delete is set again inside the case, so its initial value matters only to cases that never
      // read it.
      boolean delete = false;
      switch (event) {
         case 302 :
            // Delete saved Now Playing if the original playlist and index are destroyed
            delete = false;
            try {
               // Compares the saved entry at lastIndex with obj1. Any throwable from the lookup,
               // such as a bad index or a null entry, counts as a match and drops the saved state.
               delete = lastTrack != null && lastTrack.get(lastIndex).equals(obj1);
            } catch (Throwable e) {
               delete = true;
            }
            if (delete) {
               // Clear player queue before resetting lastTrack
               if (player.getQueueSize() > 0 && player.getQueue() == lastTrack && player.getCurrentIndex() == lastIndex) {
                  player.clearQueue();
               }
               // Reset Now Playing
               resetLastPlayed();
               notifyLastPlayedChanged();
            }
            break;
         case 1201 :
            resumeFromPlayer(player);
            break;
         case 400 :
            // Acts only for a request that PlayTrackTask has marked. It retries with true only
            // when the flag is on and suppression is off, clears the pending state, and returns.
            if (awaitingPlayback) {
               final boolean sup = suppressed;
               final PlayQueue controller = (PlayQueue)CacheManager.getOrCreateCache(5);
               controller.retry(flag.isOn() && !sup);
               awaitingPlayback = false;
               stallTimer = null;
               return;
            }
            break;
         case 602 :
         case 605 :
            // Remember the media time while the saved queue is playing
            if (player.getQueue() == lastTrack) {
               final MediaPlayer audio = (MediaPlayer)obj2;
               lastPosition = audio.getMediaTime();
            }
            break;
         default :
            break;
      }
   }

   /**
    * Tracks only play mode 0 and queues whose first element is a MemberInfo. The position is
    * zeroed before setLastPlayed when the list or index differs, so a new track does not resume at
    * the old time.
    */
   private void resumeFromPlayer(final PlayQueue player) {
      if (player.getPlayMode() == 0) {
         final DownloadList playlist = player.getQueue();
         if (playlist.size() > 0 && playlist.get(0) instanceof MemberInfo) {
            final int index = player.getCurrentIndex();
            // Reset stored position if track changed
            if (playlist != lastTrack || index != lastIndex) {
               lastPosition = 0;
            }
            setLastPlayed(playlist, index);
         }
      }
   }

   // Now Playing storage

   private void resetLastPlayed() {
      // Unlike setLastPlayed, this bumps changeCounter unconditionally and also deletes the stored
      // record; it does not notify listeners itself.
      lastTrack = null;
      lastIndex = -1;
      lastPosition = -1L;
      ++changeCounter;
      deleteLastPlayedStore();
   }

   /**
    * Every exception is swallowed, including the one thrown when the store does not exist.
    */
   public static void deleteLastPlayedStore() {
      try {
         RecordStore.deleteRecordStore("LibraryControllerLastPlayed");
      } catch (Exception e) {
         // Ignore
      }
   }

   /**
    * Record layout: size, lastIndex, lastPosition, one int id per element, then the owner's UTF
    * namespace, int ext id and UTF system name, with null strings written as "". loadLastPlayed
    * reads the fields in exactly this order.
    */
   private void saveLastPlayed(final DownloadList playlist) {
      final ByteStream out = new ByteStream();
      final int size = playlist.size();
      out.writeInt(size);
      out.writeInt(lastIndex);
      out.writeLong(lastPosition);
      for (int i = 0; i < size; ++i) {
         out.writeInt(((MemberInfo)playlist.get(i)).id);
      }
      final String nameSpace = playlist.getOwner().getString(10003);
      final int extId = playlist.getOwner().getInt(10002, -1);
      final String systemName = playlist.getOwner().getString(10001);
      out.writeUTF(nameSpace != null ? nameSpace : "");
      out.writeInt(extId);
      out.writeUTF(systemName != null ? systemName : "");
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("LibraryControllerLastPlayed", true);
         // An empty store gets its first record from writeToRecordStore. Otherwise record 1 is
         // overwritten with the first out.count bytes. Any failure is ignored, and the store is
         // closed in finally.
         if (rs.getNumRecords() <= 0) {
            out.writeToRecordStore(rs);
         } else {
            final byte[] writeBuf = out.toByteArray();
            rs.setRecord(1, writeBuf, 0, out.count);
         }
      } catch (final Exception e) {
         // Trash all and try again next time
      } finally {
         FileUtil.closeRecordStore(rs);
      }
   }

   /**
    * Returns null when the store is missing, the count is not positive, no track resolves, or
    * reading fails; on success it also sets lastPosition, lastTrack and lastIndex.
    */
   private DownloadList loadLastPlayed(final MediaLibraryStore library) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("LibraryControllerLastPlayed", false);
         final byte[] recordBuf = rs.getRecord(1);
         final ByteStream in = new ByteStream(recordBuf);
         final int count = in.readInt();
         if (count <= 0) {
            return null;
         }
         int lastIndex = in.readInt();
         final long lastPosition = in.readLong();
         final int[] positions = new int[count];
         for (int i = 0; i < count; ++i) {
            positions[i] = in.readInt();
         }
         // Sort track ids before accessing the library
         final IntList positionList = new IntList(positions);
         Sorter.sortIntList(positionList);
         final IntHashMap byPosition = new IntHashMap();
         for (int i = 0; i < positionList.size; ++i) {
            try {
               final int position = positionList.get(i);
               final MemberInfo track = library.getTrack(position, false);
               if (track != null) {
                  byPosition.put(position, track);
               }
            } catch (final ErrorCodeException e) {
               // Error 60004 skips just that track; any other code escapes to the outer Throwable
               // catch and abandons the restore.
               if (e.errorCode != 60004) {
                  throw e;
               }
            }
         }
         final ObjectVector tracks = new ObjectVector(count); // ObjectList<Track>
         for (int i = 0; i < count; ++i) {
            final Object value = byPosition.getValue2(positions[i]);
            if (value != null) {
               tracks.add(value);
            } else {
               // Correct playlist index if a record was removed
               if (i < lastIndex) {
                  --lastIndex;
               }
            }
         }
         String nameSpace = null;
         int extId = -1;
         String systemName = null;
         // Records that end after the ids leave these at null and -1.
         try {
            nameSpace = in.readUTF();
            extId = in.readInt();
            systemName = in.readUTF();
         } catch (Throwable e) {
            // Trailing values may be missing
         }
         if (tracks.isEmpty()) {
            return null;
         }
         final DownloadList playlist = ElementList.fromStream(tracks);
         // Owner metadata is restored only for a non-empty namespace; save writes "" for a null
         // one, so those records carry none.
         if (StringUtils.isNotEmpty(nameSpace)) {
            playlist.getOwner().put(10003, nameSpace);
            playlist.getOwner().put(10002, new Integer(extId));
            playlist.getOwner().put(10001, systemName);
         }
         this.lastPosition = lastPosition;
         // Clamp the index to the restored playlist
         if (lastIndex >= playlist.size()) {
            lastIndex = playlist.size() - 1;
            this.lastPosition = 0;
         }
         setLastPlayed(playlist, lastIndex);
         return playlist;
      } catch (EOFException e) {
         deleteLastPlayedStore();
      } catch (Throwable e) {
         // Ignore
      } finally {
         FileUtil.closeRecordStore(rs);
      }
      return null;
   }

   /**
    * The counter and the notification fire only when the list identity or the index changes;
    * reassigning the same pair is silent.
    */
   private void setLastPlayed(final DownloadList lastAlbum, final int index) {
      boolean changed = lastAlbum != lastTrack || index != lastIndex;
      lastTrack = lastAlbum;
      lastIndex = index;
      if (changed) {
         ++changeCounter;
         notifyLastPlayedChanged();
      }
   }

   private void notifyLastPlayedChanged() {
      // The notification runs later on the UI thread and reads lastTrack at that moment, not when
      // it was queued; the runnable itself is passed as the second object.
      GameMidlet.getInstance().runOnUi(new Runnable() {
         public void run() {
            final EventBus dispatcher = EventBus.getInstance();
            dispatcher.notifyListeners("mozart.library.lastPlayedTrackDidChange", lastTrack, this);
         }
      });
   }

   // EventBus

   public void onNotification(final String type, final Object obj1, final Object obj2) {
      // Returns early without a CacheManager instance. The media time is captured only when an
      // adapter exists and the saved list is the player's queue. The state is saved if lastTrack
      // is set, and the store is deleted otherwise.
      if (type == "mobile.ui.willTerminate") {
         final CacheManager locator = CacheManager.getInstance();
         if (locator == null) {
            return;
         }
         final MediaPlayer adapter = (MediaPlayer)CacheManager.peekCache(6);
         if (adapter != null && lastTrack == player.getQueue()) {
            lastPosition = adapter.getMediaTime();
         }
         if (lastTrack != null) {
            saveLastPlayed(lastTrack);
         } else {
            deleteLastPlayedStore();
         }
      }
   }

   /**
    * sameTrack requires both the same list object and the same index. A different queue is loaded
    * first. A stopped player starts at lastPosition. A playing player resumes only when the queue
    * was switched. The Now Playing page opens in every case.
    */
   private void resumeLastPlayed() {
      final boolean playing = player.isPlaying();
      // Check whether the currently held queue is equal to the saved queue
      final boolean sameTrack = player.getCurrentIndex() == lastIndex && player.getQueue() == lastTrack;
      host.setNewSession(true);
      if (!sameTrack) {
         player.play(lastTrack, lastIndex, false);
      }
      if (!playing) {
         player.startPlayback(true, lastPosition);
      } else if (!sameTrack) {
         player.resumePlayback(true);
      }
      host.openUrl("rn1://localLib/nowPlaying");
   }

   // Accessors used by PlayTrackTask

   public static TimedEntry getStallTimer(final Request request) {
      // Static accessors for PlayTrackTask; the setters return the value they were given.
      return request.stallTimer;
   }

   public static boolean setSuppressed(final Request request, final boolean suppressed) {
      request.suppressed = suppressed;
      return suppressed;
   }

   public static TimedEntry setStallTimer(final Request request, final TimedEntry stallTimer) {
      request.stallTimer = stallTimer;
      return stallTimer;
   }

   public static void resetPlayback(final Request request) {
      request.resetPlaybackState();
   }

   public static boolean setAwaitingPlayback(final Request request, final boolean awaitingPlayback) {
      request.awaitingPlayback = awaitingPlayback;
      return awaitingPlayback;
   }

   public static Messenger getHost(final Request request) {
      return request.host;
   }

   /**
    * onSelect builds and shows the progress form, onKey updates it, and onMove dismisses it and
    * reports the outcome; the form's button cancels the running task.
    */
   private final class UpdateLibraryListener implements InputListener, DialogCommandListener {

      /**
       * Null until onSelect runs; the other callbacks use it.
       */
      private ContentPanel progressForm;

      /**
       * startTime is -1 until the first onKey call; lastProgressTime starts at 0, so that first
       * call always updates.
       */
      private long startTime;
      private long lastProgressTime;

      private UpdateLibraryListener() {
         startTime = -1;
      }

      /**
       * The value is the action URL, which is opened after the busy form is shown.
       */
      public void onSelect(final Object value) {
         final String finalAction = (String)value;
         final String title = LocaleManager.getTextSafe(40);
         progressForm = new ContentPanel(1);
         progressForm.setStyle(IdCodec.packToken("updatelibrary-busy-indicator"));
         progressForm.setTitle(title);
         progressForm.addButton(Component.getDisplayHolder().getSoftKeyName(-3), 5, 0);
         progressForm.callback = this;
         progressForm.showLater();
         host.openUrl(finalAction);
      }

      public void onKey(final int done, final int maxLength, final int status) {
         // Initialize progress display on first call
         if (startTime == -1) {
            startTime = System.currentTimeMillis();
         }
         // Compute progress value
         final long currentTime = System.currentTimeMillis();
         final float progress;
         // Updates pass at the start (done 0), at completion (done equals maxLength), or when at
         // least 200 ms have passed since the last update.
         if (done == 0 || done == maxLength || currentTime >= lastProgressTime + 200) {
            // Throttle updates on sub-intervals
            lastProgressTime = currentTime;
            if (done == 0) {
               // With no count, progress ramps linearly to 0.1 over 5000 ms: 2500 ms gives 0.05.
               final long interval = System.currentTimeMillis() - startTime;
               // Without counts, move towards 10% within 5 seconds
               if (interval > 5000) {
                  progress = 0.1F;
               } else {
                  progress = (interval / 5000f) * 0.1F;
               }
            } else {

               String message = done + "/" + maxLength;
               progressForm.setMessage(message);
               if (maxLength != 0) {

                  // Counted progress fills the remaining 90%: 30 of 60 gives 0.1 + 0.5 * 0.9 =
                  // 0.55. A nonzero done with maxLength 0 shows 0.
                  progress = 0.1F + (done / (float)maxLength) * 0.9F;
               } else {
                  progress = 0F;
               }
            }
            // Dispatch on event thread
            final GameMidlet midlet = GameMidlet.getInstance();
            midlet.runOnUi(new Runnable() {
               public void run() {
                  // The computed fraction is applied through setOpacity on the UI thread.
                  progressForm.setOpacity(progress);
               }
            });
         }
      }

      /**
       * On the UI thread it dismisses the form and refreshes the library page counts, then shows
       * the result dialog unless silent.
       */
      public void onMove(final Object result, final int done, final int total, final boolean silent) {
         final GameMidlet midlet = GameMidlet.getInstance();
         midlet.runOnUi(new Runnable() {
            public void run() {
               progressForm.dismiss();
               showMyLibrary();
               if (silent) {
                  return;
               }
               showResultDialog(done, total);
            }
         });
      }

      private void showMyLibrary() {
         // Counts are refreshed only when the current page URL is the my-library page, which is
         // then cast to LibraryScreen.
         BrowserPage page = host.currentPage;
         if (page == null || !"rn1://localLib/myLibrary".equals(page.url)) {
            return;
         }
         final LibraryScreen local = (LibraryScreen)page;
         local.refreshCounts();
      }

      private void showResultDialog(final int operation, final int total) {
         final DialogForm dialog = UiFactory.createDialog(1);
         // If either count is positive, it shows a two-line summary of done and total, each
         // followed by its text; otherwise a single alternate message.
         if (operation > 0 || total > 0) {
            dialog.appendMessage(LocaleManager.getTextSafe(41));
            StringBuffer message = new StringBuffer();
            message.append(operation);
            message.append(" "); //$NON-NLS-1$
            message.append(LocaleManager.getTextSafe(42));
            message.append("\n"); //$NON-NLS-1$
            message.append(total);
            message.append(" "); //$NON-NLS-1$
            message.append(LocaleManager.getTextSafe(37));
            dialog.appendMessage(message.toString());
         } else {
            dialog.appendMessage(LocaleManager.getTextSafe(187));
         }
         dialog.setTitle(LocaleManager.getTextSafe(304));
         dialog.addButton(LocaleManager.getTextSafe(87), 4, 0);
         dialog.show2();
      }

      /**
       * Any button cancels the synchronizer task.
       */
      public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
         final TaskRunner service = (TaskRunner)CacheManager.getOrCreateCache(11);
         service.cancel();
      }
   }

   /**
    * Used by recover: onSelect defers to the midlet with a null value, and onMove refreshes the
    * midlet and opens the result URL.
    */
   private final class UpdateErrorListener implements InputListener, DialogCommandListener {

      public void onSelect(final Object value) {
         final GameMidlet midlet = GameMidlet.getInstance();
         midlet.runLaterWith(null, this);
      }

      public void onKey(final int done, final int maxLength, final int status) {
         // Ignore
      }

      public void onMove(final Object result, final int done, final int total, final boolean silent) {
         final String finalAction = (String)result;
         final GameMidlet midlet = GameMidlet.getInstance();
         midlet.refreshAfterRequest();
         host.openUrl(finalAction);
      }

      public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
         final TaskRunner service = (TaskRunner)CacheManager.getOrCreateCache(11);
         service.cancel();
      }
   }

   private final class HomepageListener implements InputListener, DialogCommandListener {

      /**
       * Hands localized text 105 and this listener to the midlet to run later.
       */
      public void onSelect(final Object value) {
         final String cancelUrl = LocaleManager.getTextSafe(105);
         final GameMidlet midlet = GameMidlet.getInstance();
         midlet.runLaterWith(cancelUrl, this);
      }

      public void onKey(final int done, final int maxLength, final int status) {
         // Ignore
      }

      public void onMove(final Object result, final int done, final int total, final boolean silent) {
         String finalAction = (String)result;
         final GameMidlet midlet = GameMidlet.getInstance();
         midlet.refreshAfterRequest();
         // A null or empty result falls back to the local homepage.
         if (!StringUtils.isNotEmpty(finalAction)) {
            finalAction = "rn1://localLib/homepage"; //$NON-NLS-1$
         }
         host.openUrl(finalAction);
      }

      public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
         final TaskRunner service = (TaskRunner)CacheManager.getOrCreateCache(11);
         service.cancel();
      }
   }

   /**
    * The first matching prefix is rewritten, e.g. "track?id=5" becomes "music/track?id=5".
    */
   private static final String[][] LOOKUP_ALIASES = { //
         { "track?", "music/track?" }, //
         { "album?", "music/album?" }, //
         { "artist?", "music/artist?" } };

   /**
    * Paths must match exactly. A value with ':' after index 1 is returned as a URL; any other
    * value is a configuration key whose value is returned.
    */
   private static final String[][] PATH_ALIASES = { //
         { "home", "homepage.url" }, //
         { "home/music", "rn1://browser/musicstore" }, //
         { "home/rt", "rn1://browser/ringtonestore" }, //
         { "home/rbt", "rn1://browser/ringbacktonestore" }, //
         { "home/wp", "server.wallpaper" }, //
         { "home/games", "server.gamestore" }, //
         { "home/apps", "server.appstore" } };

   /**
    * Always null on the first run. The query parameter is tried first. Only when it does not
    * resolve is the content's first non-blank line tried, and that result is returned even when it
    * is null.
    */
   public String resolveDeepLink(final String urlParam, final Object content) {
      final AppConfig config = AppConfig.getInstance();
      boolean firstTime = config.getBoolean("first.time", true);
      if (firstTime) {
         return null;
      }
      // Awakening the application using the query
      if (urlParam != null) {
         final String resolvedUrl = resolveIncomingLink(config, urlParam);
         if (resolvedUrl != null) {
            return resolvedUrl;
         }
      }
      // Awaking the application using an associated scheme
      if (content != null) {
         final String link = readUrlLine(content);
         if (link != null) {
            return resolveIncomingLink(config, link);
         }
      }
      return null;
   }

   private String resolveIncomingLink(final AppConfig config, final String link) {
      // Only three fixed commands under this prefix are recognised; any other returns null without
      // trying the schemes or the query.
      if (link.startsWith("sprint:")) {
         final String command = link.substring("sprint:".length());
         if (command.equals("URL=0:MM")) {
            return "rn1://localLib/myLibrary";
         }
         if (command.equals("URL=0:HOME")) {
            // When this configuration flag is set, the server homepage URL is returned instead of
            // the in-app music store.
            final boolean store = config.getBoolean("mode.preinstall.nostore", false);
            if (store) {
               return ServerUrls.getHomepageUrl();
            }
            return "rn1://browser/musicstore";
         }
         if (command.equals("URL=0:TS")) {
            return "rn1://localLib/sprintSearch";
         }
         // Ignore all other keys
         return null;
      }
      for (int i = 0; i < deepLinkSchemes.size(); ++i) {
         final String urlScheme = (String)deepLinkSchemes.elementAt(i);
         if (StringUtils.startsWithIgnoreCase(link, urlScheme + ':')) {
            // Deal with custom schemes
            String localUrl = link.substring(urlScheme.length() + 1); // (":" counts as 1 length unit)
            return resolveLink(config, localUrl);
         }
      }
      // Otherwise use the query part of the link
      final int index = link.indexOf('?');
      if (index >= 0) {
         final String localUrl = link.substring(index + 1);
         return resolveLink(config, localUrl);
      }
      return null;
   }

   private String resolveLink(final AppConfig config, String localUrl) {
      if (StringUtils.startsWithIgnoreCase(localUrl, "rn1/")) {
         final String result = "rn1://" + localUrl.substring("rn1/".length());
         return result;
      }
      if (StringUtils.startsWithIgnoreCase(localUrl, "goto/")) {
         final String server = config.getString("server.url");
         if (StringUtils.isNotEmpty(server)) {
            final String result = server + localUrl.substring("goto/".length());
            return result;
         }
         return null;
      }
      for (int i = 0; i < PATH_ALIASES.length; ++i) {
         final String[] pair = PATH_ALIASES[i];
         final String path = pair[0];
         if (localUrl.equals(path)) {
            String key = pair[1];
            // Values containing a scheme are URLs, others are configuration keys
            if (key.indexOf(':') > 1) {
               return key;
            }
            key = config.getString(key);
            return key;
         }
      }
      if (localUrl.startsWith("search/")) {
         localUrl = localUrl.substring("search/".length());
         final String url = resolveDeepLinkTarget(config, localUrl, false);
         return url;
      }
      if (localUrl.startsWith("lookup/")) {
         localUrl = localUrl.substring("lookup/".length());
         final String url = resolveDeepLinkTarget(config, localUrl, true);
         return url;
      }
      return null;
   }

   private static String resolveDeepLinkTarget(final AppConfig config, String localUrl, final boolean lookup) {
      // Augment squeezed query parameter strings
      if (localUrl.indexOf('?') < 0) {
         int index = localUrl.lastIndexOf('/', localUrl.indexOf('='));
         if (index >= 0) {
            localUrl = localUrl.substring(0, index) + '?' + localUrl.substring(index + 1);
         }
      }
      // Augment abbreviations
      for (int i = 0; i < LOOKUP_ALIASES.length; ++i) {
         final String[] pair = LOOKUP_ALIASES[i];
         final String old = pair[0];
         if (localUrl.startsWith(old)) {
            localUrl = pair[1] + localUrl.substring(old.length());
            break;
         }
      }
      // Without a query there are no parameters to substitute, so null is returned.
      final int queryIndex = localUrl.indexOf('?');
      if (queryIndex < 0) {
         return null;
      }
      // The path is split on '/': "music/track" gives type "music" and subtype "track"; three or
      // more parts return null.
      final ObjectVector components = StringUtils.split(localUrl.substring(0, queryIndex), '/'); // ObjectList<String>
      final String type = ((String)components.get(0)).toLowerCase();
      String subType = null;
      switch (components.count) {
         case 1 :
            break;
         case 2 :
            subType = ((String)components.get(1)).toLowerCase();
            break;
         default :
            return null;
      }
      final Hashtable parameters = UrlUtil.parseQuery(localUrl.substring(queryIndex + 1), false); // Hashtable<String,String>
      String prefix = null;
      if (lookup) {
         // Lookup ids take the form "de-123". The dash must be at index 2, and the rest must parse
         // as a non-negative number. When server.country is set, it must start with the two
         // letters, ignoring case. The id parameter is then replaced by the bare number.
         String id = (String)parameters.get("id");
         if (id == null) {
            return null;
         }
         // Expected form: two-letter country code, a dash, then the numeric id
         id = UrlUtil.decode(id);
         int dashIndex = id.indexOf('-');
         if (dashIndex != 2) {
            return null;
         }
         final String cellIdText = id.substring(3);
         int cellId = StringUtils.parseIntOr(cellIdText, -1);
         if (cellId < 0) {
            return null;
         }
         final String countryCode = config.getString("server.country");
         if (StringUtils.isNotEmpty(countryCode)) {
            if (!StringUtils.startsWithIgnoreCase(countryCode, id.substring(0, 2))) {
               return null;
            }
         }
         parameters.put("id", String.valueOf(cellId));
         prefix = "server.url.deeplink.id";
      } else {
         prefix = "server.url.deeplink.search";
      }
      // Patterns go from most to least specific: prefix.type.subtype, prefix.*.subtype,
      // prefix.type, prefix, e.g. "server.url.deeplink.search.music.track" first.
      String pattern = null;
      if (subType != null) {
         pattern = config.getString(prefix + '.' + type + '.' + subType);
         if (!StringUtils.isNotEmpty(pattern)) {
            pattern = config.getString(prefix + ".*." + subType);
         }
      }
      if (!StringUtils.isNotEmpty(pattern)) {
         pattern = config.getString(prefix + '.' + type);
      }
      if (!StringUtils.isNotEmpty(pattern)) {
         pattern = config.getString(prefix);
      }
      if (!StringUtils.isNotEmpty(pattern)) {
         return null;
      }
      // Both lower- and upper-case forms of type and subtype are offered to the pattern;
      // placeholders without a value become "".
      if (subType != null) {
         parameters.put("subtype", subType);
         parameters.put("SUBTYPE", subType.toUpperCase());
      }
      parameters.put("type", type);
      parameters.put("TYPE", type.toUpperCase());
      return UrlUtil.substitute(pattern, parameters, "" /* default */);
   }

   /**
    * Opens the content through the registry and reads it as UTF-8, returning the first line that
    * is non-blank after trimming. A connection that is not an input connection, end of input, or
    * any IO or runtime exception gives null. Reader, stream and connection are closed in finally.
    */
   private static String readUrlLine(final Object url) {
      Connection connection = null;
      BufferedInput inputStream = null;
      InputStreamReader reader = null;
      try {
         final ContentRegistry base = ContentRegistry.getInstance();
         connection = base.openConnection(url);
         if (!(connection instanceof InputConnection)) {
            return null;
         }
         inputStream = new BufferedInput(((InputConnection)connection).openInputStream());
         reader = new InputStreamReader(inputStream, "UTF-8");
         // Return the first non-empty line
         while (true) {
            String next = StringUtils.readLine(reader);
            if (next == null) {
               return null;
            }
            next = next.trim();
            if (StringUtils.isNotEmpty(next)) {
               return next;
            }
         }
      } catch (final IOException e) {
         // Ignore
      } catch (final RuntimeException re) {
         // Ignore
      } finally {
         FileUtil.closeReader(reader);
         FileUtil.closeInput(inputStream);
         FileUtil.closeConnection(connection);
      }
      return null;
   }
}
