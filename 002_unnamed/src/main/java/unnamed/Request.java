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

public final class Request extends BaseScreen implements RequestHandler, EventListener, Committable {

   private Messenger host;
   private MozartMidlet midlet;
   private PlayerController player;
   private boolean awaitingPlayback;
   private StallTimer stallTimer;
   private boolean suppressed;
   private long lastPosition;
   private final Vector deepLinkSchemes = new Vector(); // Vector<String>
   private String pendingDeepLink;
   public Playlist lastTrack;
   public int lastIndex = -1;
   public int changeCounter;

   public Request(final MainScreen mainScreen, final MozartMidlet midlet) {
      mainScreen.libraryModel = this;
      host = mainScreen;
      host.addRequestHandler(this, "rn1:"); //$NON-NLS-1$

      this.midlet = midlet; // needed to clear caches when recovering the library

      player = (PlayerController)ServiceLocator.getOrCreateCache(5);
      player.setListener(this);
      player.addListener(this);
      MediaPlayerAdapter playerAdapter = (MediaPlayerAdapter)ServiceLocator.getOrCreateCache(6);
      playerAdapter.addListener(this);
      final DcfResolver library = (DcfResolver)ServiceLocator.getOrCreateCache(2);
      if (library != null) {
         // Listen for mobile.ui.willTerminate to write the "Now Playing" record
         EventBus.getInstance().addListener(this, "mobile.ui.willTerminate");

         // Listen to library changes
         library.addListener(this);

         // Restore saved Now Playing queue after a cold start
         final Playlist resumeQueue = loadLastPlayed(library);
         if (resumeQueue != null) {
            player.play(lastTrack, lastIndex, false);
         }
      }
   }

   // RequestHandler implementation

   public boolean accept(Messenger messenger, ActionKey action) throws DetailedException {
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
      final LibraryService service = (LibraryService)ServiceLocator.getOrCreateCache(11);
      service.start2(false, loginText, new HomepageListener());
   }

   private void handleRefreshLibrary(final String action) {
      final LibraryService service = (LibraryService)ServiceLocator.getOrCreateCache(11);
      int separatorIndex = action.indexOf('|');
      String loginText = null;
      if (separatorIndex >= 0) {
         loginText = action.substring(separatorIndex + 1);
      }
      service.start2(false, loginText, new UpdateLibraryListener());
   }

   private void handleRecover(final String action) {
      // Clear all caches
      if (midlet != null) {
         midlet.clearCaches();
      }
      // Recover library
      final LibraryCache cache = (LibraryCache)ServiceLocator.getOrCreateCache(19);
      cache.clear();
      // Clear the "Now Playing" list
      resetLastPlayed();
      // Restart the library synchronizer
      final LibraryService service = (LibraryService)ServiceLocator.getOrCreateCache(11);
      int separatorIndex = action.indexOf('|');
      String loginText = null;
      if (separatorIndex >= 0) {
         loginText = action.substring(separatorIndex + 1);
      }
      service.start2(true, loginText, new UpdateErrorListener());
   }

   private void handleLaunchNativePlayer(final String action) throws DetailedException {
      final DcfResolver library = (DcfResolver)ServiceLocator.getOrCreateCache(2);
      // Stop own player
      PlayerController player = (PlayerController)ServiceLocator.peekCache(5);
      if (player != null) {
         player.stopPlayback();
      }
      // Get IDs
      String trackId = PathUtil.getParameter(action, "trackid");
      String playlistId = PathUtil.getParameter(action, "playlistid");
      String albumId = PathUtil.getParameter(action, "albumid");
      final DisplaySettings display = (DisplaySettings)ServiceLocator.getOrCreateCache(10);
      if (StringUtil.isNotEmpty(trackId) || StringUtil.isNotEmpty(playlistId) || StringUtil.isNotEmpty(albumId)) {
         if (StringUtil.isNotEmpty(trackId)) {
            launchTrackById(trackId, library, display);
         } else if (StringUtil.isNotEmpty(albumId)) {
            launchAlbumById(albumId, library, display);
         } else if (StringUtil.isNotEmpty(playlistId)) {
            launchPlaylistById(playlistId, library, display);
         }
      } else if (!display.isFullscreenCapable()) {
         throw new DetailedException(29999, "Cannot launch native player", null);
      }
   }

   private void launchPlaylistById(final String playlistId, final DcfResolver library, final DisplaySettings display) throws DetailedException {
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

   private void launchFirstTrack(final DcfResolver library, final Playlist playlist, final DisplaySettings display) throws DetailedException {
      if (playlist.size() > 0) {
         final Track track = (Track)playlist.get(0);
         launchTrackById(String.valueOf(track.position), library, display);
      }
   }

   private void launchAlbumById(final String albumId, final DcfResolver library, final DisplaySettings display) throws DetailedException {
      int id = 0;
      try {
         id = Integer.parseInt(albumId);
      } catch (NumberFormatException e) {
         return;
      }
      final Album album = library.findAlbumById(id);
      if (!display.isAutoRotating()) {
         launchFirstTrack(library, album, display);
      }
   }

   private static void launchTrackById(final String idString, final DcfResolver library, final DisplaySettings display) throws DetailedException {
      int playpos = 0;
      Track track = null;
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

   public static void showStartupPrompt(final Messenger messenger, final Runnable r) {
      final AppMidlet midlet = AppMidlet.getInstance();
      midlet.ready = false;
      final DialogForm popup = DialogFactory.createDialog(4);
      popup.setTitle(LocaleInfo.getTextSafe(309));
      popup.appendMessage(LocaleInfo.getTextSafe(229));
      popup.addButton(LocaleInfo.getTextSafe(87), 4, 0);
      popup.addButton(LocaleInfo.getTextSafe(86), 1, 1);
      popup.callback = new Command2() {
         public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
            dialog.dismiss();
            if (buttonIndex == 0) {
               if (r == null) {
                  messenger.handleAction("rn1://startupActionDone"); //$NON-NLS-1$
               } else {
                  r.run();
               }
            } else {
               AppMidlet.getInstance().handleExit();
            }
         }
      };
      popup.showLater();
   }

   // Deep-link handling

   private void handleFetchDeepLinks() {
      // Add the default URL schemes
      final AppMidlet midlet = AppMidlet.getInstance();
      final String urlScheme = midlet.getAppProperty("Deep-Link-URL-Scheme");
      if (StringUtil.isNotEmpty(urlScheme)) {
         deepLinkSchemes.addElement(urlScheme);
      }
      deepLinkSchemes.addElement("realstore");

      // Register for the files and URLs
      final Base base = Base.getInstance();
      Result result = base.getHandler(this);
      final AppConfig config = AppConfig.getInstance();
      boolean firstTime = config.getBoolean("first.time", true);
      if (result != null && !result.isEmpty()) {
         if (firstTime) {
            // If this is the first time, prompt the user only and do not navigate!
            showStartupPrompt(host, null);
            return;
         }
         // If this is not the first time, process the link but do not prompt the user!
         pendingDeepLink = (String)result.get(result.size() - 1);
         AppMidlet.getInstance().ready = true;
      }
      if (result == null) {
         final ObjectList urlList = new ObjectList(); // ObjectList<String>
         urlList.add("application/x-realstore");
         urlList.add("realstore:");
         if (StringUtil.isNotEmpty(urlScheme) && !urlScheme.equals("realstore")) {
            final String contentType = "application/x-" + urlScheme;
            urlList.add(contentType);
            final String schemeUrl = urlScheme + ':';
            urlList.add(schemeUrl);
         }

         final String extension = midlet.getAppProperty("Deep-Link-File-Extension");
         final ObjectList extList = new ObjectList(); // ObjectList<String>
         extList.add(".vdm");
         if (StringUtil.isNotEmpty(extension) && !extension.equals("vdm")) {
            final String additionalExtension = '.' + extension;
            extList.add(additionalExtension);
         }
         base.registerHandlers(//
               AppMidlet.getInstance().getClass().getName(),
               StringUtil.toStringArray(urlList), // urls
               StringUtil.toStringArray(extList), // filePatterns
               new String[] { "open" }, // actions
               new String[] { "en", "de" }, // languages
               new String[][] { new String[] { "open" }, new String[] { "\u00f6ffnen" } }); // labels
      }

      // Signal readiness to process the link
      host.handleAction("rn1://startupActionDone"); //$NON-NLS-1$
   }

   private void handleProcessDeepLinks() {
      final AppMidlet midlet = AppMidlet.getInstance();
      String defaultUrl = "rn1://gotoHomepage";
      Boolean hideSplash = null;
      if (midlet.ready && pendingDeepLink != null) {
         defaultUrl = pendingDeepLink;
         hideSplash = Boolean.TRUE;
      }
      pendingDeepLink = null;
      host.loadPage(defaultUrl, hideSplash);
      // Register for the handling of deep-links
      Base.getInstance().register(this, host);
      // Go on
      host.handleAction("rn1://startupActionDone");
   }

   // Now Playing

   public void openTrackPage(final Track track) {
      final String url = ServerUrls.getNativePlayerUrl(track.position);
      host.handleAction(url);
   }

   public void queueTrackPlayback(final Track track) {
      final PlayTrackTask playback = new PlayTrackTask(this, track);
      final AppMidlet midlet = AppMidlet.getInstance();
      midlet.runOnUi(playback);
   }

   private void resetPlaybackState() {
      suppressed = true;
      stallTimer = null;
   }

   public void openTrackDetails(final Track track) {
      final String url = ServerUrls.getPlaybackErrorUrl(track.slot, track.position);
      host.handleAction(url);
   }

   public void reportError(final Exception e) {
      final AppMidlet midlet = AppMidlet.getInstance();
      midlet.onError(e);
   }

   // EventListener

   public void onEvent(final int event, final Flag flag, final Object obj1, final Object obj2) {
      boolean delete = false;
      switch (event) {
         case 302 :
            // Delete saved Now Playing if the original playlist and index are destroyed
            delete = false;
            try {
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
            if (awaitingPlayback) {
               final boolean sup = suppressed;
               final PlayerController controller = (PlayerController)ServiceLocator.getOrCreateCache(5);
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
               final MediaPlayerAdapter audio = (MediaPlayerAdapter)obj2;
               lastPosition = audio.getMediaTime();
            }
            break;
         default :
            break;
      }
   }

   private void resumeFromPlayer(final PlayerController player) {
      if (player.getPlayMode() == 0) {
         final Playlist playlist = player.getQueue();
         if (playlist.size() > 0 && playlist.get(0) instanceof Track) {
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
      lastTrack = null;
      lastIndex = -1;
      lastPosition = -1L;
      ++changeCounter;
      deleteLastPlayedStore();
   }

   public static void deleteLastPlayedStore() {
      try {
         RecordStore.deleteRecordStore("LibraryControllerLastPlayed");
      } catch (Exception e) {
         // Ignore
      }
   }

   private void saveLastPlayed(final Playlist playlist) {
      final DataReader out = new DataReader();
      final int size = playlist.size();
      out.writeInt(size);
      out.writeInt(lastIndex);
      out.writeLong(lastPosition);
      for (int i = 0; i < size; ++i) {
         out.writeInt(((Track)playlist.get(i)).recordId);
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
         if (rs.getNumRecords() <= 0) {
            out.addRecord(rs);
         } else {
            final byte[] writeBuf = out.toByteArray();
            rs.setRecord(1, writeBuf, 0, out.length);
         }
      } catch (final Exception e) {
         // Trash all and try again next time
      } finally {
         FileUtil.closeRecordStore(rs);
      }
   }

   private Playlist loadLastPlayed(final DcfResolver library) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("LibraryControllerLastPlayed", false);
         final byte[] recordBuf = rs.getRecord(1);
         final DataReader in = new DataReader(recordBuf);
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
         ListSorter.sortIntList(positionList);
         final IntHashMap byPosition = new IntHashMap();
         for (int i = 0; i < positionList.size; ++i) {
            try {
               final int position = positionList.get(i);
               final Track track = library.getTrack(position, false);
               if (track != null) {
                  byPosition.put(position, track);
               }
            } catch (final DrmException e) {
               if (e.errorCode != 60004) {
                  throw e;
               }
            }
         }
         final ObjectList tracks = new ObjectList(count); // ObjectList<Track>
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
         final Playlist playlist = ElementList.fromStream(tracks);
         if (StringUtil.isNotEmpty(nameSpace)) {
            playlist.getOwner().set(10003, nameSpace);
            playlist.getOwner().set(10002, new Integer(extId));
            playlist.getOwner().set(10001, systemName);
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

   private void setLastPlayed(final Playlist lastAlbum, final int index) {
      boolean changed = lastAlbum != lastTrack || index != lastIndex;
      lastTrack = lastAlbum;
      lastIndex = index;
      if (changed) {
         ++changeCounter;
         notifyLastPlayedChanged();
      }
   }

   private void notifyLastPlayedChanged() {
      AppMidlet.getInstance().runOnUi(new Runnable() {
         public void run() {
            final EventBus dispatcher = EventBus.getInstance();
            dispatcher.notifyListeners("mozart.library.lastPlayedTrackDidChange", lastTrack, this);
         }
      });
   }

   // EventBus

   public void onNotification(final String type, final Object obj1, final Object obj2) {
      if (type == "mobile.ui.willTerminate") {
         final ServiceLocator locator = ServiceLocator.getInstance();
         if (locator == null) {
            return;
         }
         final MediaPlayerAdapter adapter = (MediaPlayerAdapter)ServiceLocator.peekCache(6);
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

   private void resumeLastPlayed() {
      final boolean playing = player.isPlaying();
      // Check whether the currently held queue is equal to the saved queue
      final boolean sameTrack = player.getCurrentIndex() == lastIndex && player.getQueue() == lastTrack;
      host.resetNavigation();
      if (!sameTrack) {
         player.play(lastTrack, lastIndex, false);
      }
      if (!playing) {
         player.startPlayback(true, lastPosition);
      } else if (!sameTrack) {
         player.resumePlayback(true);
      }
      host.handleAction("rn1://localLib/nowPlaying");
   }

   // Accessors used by PlayTrackTask

   public static StallTimer getStallTimer(final Request request) {
      return request.stallTimer;
   }

   public static boolean setSuppressed(final Request request, final boolean suppressed) {
      request.suppressed = suppressed;
      return suppressed;
   }

   public static StallTimer setStallTimer(final Request request, final StallTimer stallTimer) {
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

   private final class UpdateLibraryListener implements InputListener, Command2 {

      private ProgressForm progressForm;

      private long startTime;
      private long lastProgressTime;

      private UpdateLibraryListener() {
         startTime = -1;
      }

      public void onSelect(final Object value) {
         final String finalAction = (String)value;
         final String title = LocaleInfo.getTextSafe(40);
         progressForm = new ProgressForm(1);
         progressForm.setIndicator(IdCodec.packToken("updatelibrary-busy-indicator"));
         progressForm.setTitle(title);
         progressForm.addButton(BaseScreen.getDisplayHolder().getSoftKeyLabel(-3), 5, 0);
         progressForm.callback = this;
         progressForm.showLater();
         host.handleAction(finalAction);
      }

      public void onKey(final int done, final int maxLength, final int status) {
         // Initialize progress display on first call
         if (startTime == -1) {
            startTime = System.currentTimeMillis();
         }
         // Compute progress value
         final long currentTime = System.currentTimeMillis();
         final float progress;
         if (done == 0 || done == maxLength || currentTime >= lastProgressTime + 200) {
            // Throttle updates on sub-intervals
            lastProgressTime = currentTime;
            if (done == 0) {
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

                  progress = 0.1F + (done / (float)maxLength) * 0.9F;
               } else {
                  progress = 0F;
               }
            }
            // Dispatch on event thread
            final AppMidlet midlet = AppMidlet.getInstance();
            midlet.runOnUi(new Runnable() {
               public void run() {
                  progressForm.setOpacity(progress);
               }
            });
         }
      }

      public void onMove(final Object result, final int done, final int total, final boolean silent) {
         final AppMidlet midlet = AppMidlet.getInstance();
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
         BrowserPage page = host.currentPage;
         if (page == null || !"rn1://localLib/myLibrary".equals(page.url)) {
            return;
         }
         final LibraryScreen local = (LibraryScreen)page;
         local.refreshCounts();
      }

      private void showResultDialog(final int operation, final int total) {
         final DialogForm dialog = DialogFactory.createDialog(1);
         if (operation > 0 || total > 0) {
            dialog.appendMessage(LocaleInfo.getTextSafe(41));
            StringBuffer message = new StringBuffer();
            message.append(operation);
            message.append(" "); //$NON-NLS-1$
            message.append(LocaleInfo.getTextSafe(42));
            message.append("\n"); //$NON-NLS-1$
            message.append(total);
            message.append(" "); //$NON-NLS-1$
            message.append(LocaleInfo.getTextSafe(37));
            dialog.appendMessage(message.toString());
         } else {
            dialog.appendMessage(LocaleInfo.getTextSafe(187));
         }
         dialog.setTitle(LocaleInfo.getTextSafe(304));
         dialog.addButton(LocaleInfo.getTextSafe(87), 4, 0);
         dialog.show2();
      }

      public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
         final LibraryService service = (LibraryService)ServiceLocator.getOrCreateCache(11);
         service.cancel();
      }
   }

   private final class UpdateErrorListener implements InputListener, Command2 {

      public void onSelect(final Object value) {
         final AppMidlet midlet = AppMidlet.getInstance();
         midlet.runLaterWith(null, this);
      }

      public void onKey(final int done, final int maxLength, final int status) {
         // Ignore
      }

      public void onMove(final Object result, final int done, final int total, final boolean silent) {
         final String finalAction = (String)result;
         final AppMidlet midlet = AppMidlet.getInstance();
         midlet.refreshScreens();
         host.handleAction(finalAction);
      }

      public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
         final LibraryService service = (LibraryService)ServiceLocator.getOrCreateCache(11);
         service.cancel();
      }
   }

   private final class HomepageListener implements InputListener, Command2 {

      public void onSelect(final Object value) {
         final String cancelUrl = LocaleInfo.getTextSafe(105);
         final AppMidlet midlet = AppMidlet.getInstance();
         midlet.runLaterWith(cancelUrl, this);
      }

      public void onKey(final int done, final int maxLength, final int status) {
         // Ignore
      }

      public void onMove(final Object result, final int done, final int total, final boolean silent) {
         String finalAction = (String)result;
         final AppMidlet midlet = AppMidlet.getInstance();
         midlet.refreshScreens();
         if (!StringUtil.isNotEmpty(finalAction)) {
            finalAction = "rn1://localLib/homepage"; //$NON-NLS-1$
         }
         host.handleAction(finalAction);
      }

      public void handle(final DialogForm dialog, final int buttonIndex, final Object extra) {
         final LibraryService service = (LibraryService)ServiceLocator.getOrCreateCache(11);
         service.cancel();
      }
   }

   private static final String[][] LOOKUP_ALIASES = { //
         { "track?", "music/track?" }, //
         { "album?", "music/album?" }, //
         { "artist?", "music/artist?" } };

   private static final String[][] PATH_ALIASES = { //
         { "home", "homepage.url" }, //
         { "home/music", "rn1://browser/musicstore" }, //
         { "home/rt", "rn1://browser/ringtonestore" }, //
         { "home/rbt", "rn1://browser/ringbacktonestore" }, //
         { "home/wp", "server.wallpaper" }, //
         { "home/games", "server.gamestore" }, //
         { "home/apps", "server.appstore" } };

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
      if (link.startsWith("sprint:")) {
         final String command = link.substring("sprint:".length());
         if (command.equals("URL=0:MM")) {
            return "rn1://localLib/myLibrary";
         }
         if (command.equals("URL=0:HOME")) {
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
         if (StringUtil.startsWithIgnoreCase(link, urlScheme + ':')) {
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
      if (StringUtil.startsWithIgnoreCase(localUrl, "rn1/")) {
         final String result = "rn1://" + localUrl.substring("rn1/".length());
         return result;
      }
      if (StringUtil.startsWithIgnoreCase(localUrl, "goto/")) {
         final String server = config.getString("server.url");
         if (StringUtil.isNotEmpty(server)) {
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
      final int queryIndex = localUrl.indexOf('?');
      if (queryIndex < 0) {
         return null;
      }
      final ObjectList components = StringUtil.split(localUrl.substring(0, queryIndex), '/'); // ObjectList<String>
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
      final Hashtable parameters = PathUtil.parseQuery(localUrl.substring(queryIndex + 1), false); // Hashtable<String,String>
      String prefix = null;
      if (lookup) {
         String id = (String)parameters.get("id");
         if (id == null) {
            return null;
         }
         // Expected form: two-letter country code, a dash, then the numeric id
         id = PathUtil.decode(id);
         int dashIndex = id.indexOf('-');
         if (dashIndex != 2) {
            return null;
         }
         final String cellIdText = id.substring(3);
         int cellId = StringUtil.parseIntOr(cellIdText, -1);
         if (cellId < 0) {
            return null;
         }
         final String countryCode = config.getString("server.country");
         if (StringUtil.isNotEmpty(countryCode)) {
            if (!StringUtil.startsWithIgnoreCase(countryCode, id.substring(0, 2))) {
               return null;
            }
         }
         parameters.put("id", String.valueOf(cellId));
         prefix = "server.url.deeplink.id";
      } else {
         prefix = "server.url.deeplink.search";
      }
      String pattern = null;
      if (subType != null) {
         pattern = config.getString(prefix + '.' + type + '.' + subType);
         if (!StringUtil.isNotEmpty(pattern)) {
            pattern = config.getString(prefix + ".*." + subType);
         }
      }
      if (!StringUtil.isNotEmpty(pattern)) {
         pattern = config.getString(prefix + '.' + type);
      }
      if (!StringUtil.isNotEmpty(pattern)) {
         pattern = config.getString(prefix);
      }
      if (!StringUtil.isNotEmpty(pattern)) {
         return null;
      }
      if (subType != null) {
         parameters.put("subtype", subType);
         parameters.put("SUBTYPE", subType.toUpperCase());
      }
      parameters.put("type", type);
      parameters.put("TYPE", type.toUpperCase());
      return PathUtil.substitute(pattern, parameters, "" /* default */);
   }

   private static String readUrlLine(final Object url) {
      Connection connection = null;
      BufferedInput inputStream = null;
      InputStreamReader reader = null;
      try {
         final Base base = Base.getInstance();
         connection = base.openConnection(url);
         if (!(connection instanceof InputConnection)) {
            return null;
         }
         inputStream = new BufferedInput(((InputConnection)connection).openInputStream());
         reader = new InputStreamReader(inputStream, "UTF-8");
         // Return the first non-empty line
         while (true) {
            String next = StringUtil.readLine(reader);
            if (next == null) {
               return null;
            }
            next = next.trim();
            if (StringUtil.isNotEmpty(next)) {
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
