/*
 * Builds the screen that edits the single mobile playlist. Mode 0 lists the records from the
 * library cache's listDeleted and marks those already in the playlist. Mode 1 lists the playlist's
 * own tracks below a remove-all row. Checking and unchecking rows records ids in pendingSelection,
 * which exists only while the screen runs. The confirm command adds or removes every pending id,
 * saves the playlist once and refreshes the host. Before removing, it clears the play queue if the
 * queue holds this playlist. Action strings are compared by reference, so they must be the same
 * literal instances the items were built with.
 */
package unnamed;

import java.util.Enumeration;

public final class PlaylistTrackCommand extends LibraryBrowser {
   // 0 adds tracks to the playlist, any other value removes them
   private int mode;
   private IntHashSet selectedTracks;
   private IntHashSet pendingSelection;

   public PlaylistTrackCommand(String title, int mode) {
      super(title);
      this.mode = mode;
   }

   public final void setTitle2(String title) {
   }

   public final void onEnter() {
      FilterableListScreen screen = this.getMenuBar();
      RecordStoreBase library = (RecordStoreBase)CacheManager.getOrCreateCache(2);
      switch(this.mode) {
      // Modes other than 0 and 1 build no rows, while showFilter is called with nulls in every
      // mode.
      case 0:
         this.addSelectedTracks(screen, library);
         this.navigateToIndex(46);
         this.setLocked(true);
         this.setActive(true);
         break;
      case 1:
         this.removeAllTracks(screen);
         String header = LocaleManager.getTextSafe(114).toUpperCase();
         this.navigate(header, true);
         this.setLocked(true);
         this.setActive(true);
      }

      this.showFilter(null, null, null);
   }

   public final void onLoad() {
      // Commands are rebuilt on each load: a confirm item whose action depends on mode, and a back
      // item that names the browser back action and has no matcher.
      this.clearCommands();
      MenuItem confirmItem = new MenuItem(LocaleManager.getTextSafe(371), 4, 0, (String)null, this);
      if (this.mode == 0) {
         confirmItem.action = "com.altarel.mozart.playlist.addtracks";
      } else {
         confirmItem.action = "com.altarel.mozart.playlist.removetracks";
      }

      this.addCommand(confirmItem);
      MenuItem backItem = new MenuItem(LocaleManager.getTextSafe(88), 0, 0, "com.altarel.mobile.ui.browser.back", (KeyValueMatcher)null);
      this.addCommand(backItem);
      if (BrowserPage.isButtonsEnabled()) {
         confirmItem.setFlagsRaw(17);
         backItem.setFlagsRaw(17);
      }

   }

   private void addSelectedTracks(FilterableListScreen screen, RecordStoreBase library) {
      PersistentRecord playlist = LibraryBrowser.getOrCreateMobilePlaylist();
      ObjectVector tracks = library.listDeleted();
      // Ids already in the playlist; their rows start checked and are disabled by
      // matchesKey.
      this.selectedTracks = selectionFrom(playlist);
      this.addTrackItems(screen, tracks.elements());
   }

   private void removeAllTracks(FilterableListScreen screen) {
      PersistentRecord playlist = LibraryBrowser.getOrCreateMobilePlaylist();
      // The remove-all row comes first, then a separator, then one row per playlist track;
      // selectedTracks is null here, so no row starts checked and matchesKey enables every row.
      screen.addIconItem("delete", 113, "com.altarel.mozart.playlist.removealltracks", this);
      this.selectedTracks = null;
      screen.addSeparator();
      this.addTrackItems(screen, playlist.elements());
   }

   private int addTrackItems(FilterableListScreen screen, Enumeration tracks) {
      int count = 0;

      while(tracks.hasMoreElements()) {
         MemberInfo track = (MemberInfo)tracks.nextElement();
         String title = track.key;
         String subtitle = track.prefixA;
         int id = track.id;
         // Each row gets its title from the track's key through buildTitle, takes prefixA as its
         // subtitle and keeps the track id in priority.
         String label = LibraryBrowser.buildTitle(title, (String)null, 2);
         TitledItem item = screen.addTextItem(null, label, "com.altarel.mozart.playlist.selecttrack", this);
         item.setSwapped(true);
         item.setSubtitleText(subtitle);
         item.priority = id;
         if (this.selectedTracks != null && this.selectedTracks.contains(id)) {
            item.setState(1);
         }

         ++count;
      }

      return count;
   }

   private static IntHashSet selectionFrom(PersistentRecord playlist) {
      // Collects every playlist track id, so addTrackItems and matchesKey can test whether a track
      // is already in the playlist.
      int size = playlist.size();
      IntHashSet ids = new IntHashSet(size, -1);

      for(int i = 0; i < size; ++i) {
         MemberInfo track = playlist.elementAt(i);
         ids.add(track.id);
      }

      return ids;
   }

   public final void setRunning(boolean running) {
      super.setRunning(running);
      if (running) {
         // A new set on each run drops checks made during an earlier visit.
         this.pendingSelection = new IntHashSet(8, -1);
      } else {
         this.pendingSelection = null;
      }

   }

   public final boolean matchesKey(String action, Actionable item) {
      // The three commit actions always stay enabled, and the check is by reference with != and
      // ==.
      if ("com.altarel.mozart.playlist.removetracks" != action && "com.altarel.mozart.playlist.removealltracks" != action && "com.altarel.mozart.playlist.addtracks" != action) {
         if ("com.altarel.mozart.playlist.selecttrack" == action) {
            // A select row is disabled when its kind is already in selectedTracks, and in remove
            // mode selectedTracks is null, so every row stays enabled.
            item.setEnabled(this.selectedTracks == null || !this.selectedTracks.contains(item.getKind()));
            return true;
         } else {
            return super.matchesKey(action, item);
         }
      } else {
         item.setEnabled(true);
         return true;
      }
   }

   public final boolean matchesValue(String action, Actionable item) {
      // Handles the four playlist actions and returns true, and passes any other action to the
      // superclass.
      if ("com.altarel.mozart.playlist.removetracks" == action) {
         this.removeSelected();
      } else if ("com.altarel.mozart.playlist.removealltracks" == action) {
         this.removeAll();
      } else if ("com.altarel.mozart.playlist.addtracks" == action) {
         this.addSelected();
      } else {
         if ("com.altarel.mozart.playlist.selecttrack" != action) {
            return super.matchesValue(action, item);
         }

         this.toggleTrack(item);
      }

      return true;
   }

   private void toggleTrack(Actionable item) {
      int id = item.getKind();
      int state = ((TitledItem)item).getState();
      // State 1 adds the id and any other state removes it, so the set follows each row's final
      // check state.
      if (state == 1) {
         this.pendingSelection.add(id);
      } else {
         this.pendingSelection.remove3(id);
      }

   }

   private void addSelected() {
      RecordStoreBase library = (RecordStoreBase)CacheManager.getOrCreateCache(2);
      IntEnumeration ids = this.pendingSelection.elements();
      PersistentRecord playlist = LibraryBrowser.getOrCreateMobilePlaylist();

      // Each pending id is looked up in the library and appended, then the playlist is saved once
      // and the host refreshed.
      while(ids.hasMoreElements()) {
         int id = ids.nextIndex();
         MemberInfo track = library.getTrack(id, true);
         playlist.addItem(track);
      }

      library.savePlaylist(playlist, false);
      host.refresh();
   }

   private void removeSelected() {
      RecordStoreBase library = (RecordStoreBase)CacheManager.getOrCreateCache(2);
      IntEnumeration ids = this.pendingSelection.elements();
      PlayQueue player = (PlayQueue)CacheManager.getOrCreateCache(5);
      PersistentRecord playlist = LibraryBrowser.getOrCreateMobilePlaylist();
      // If the play queue holds this playlist, it is cleared before any track is removed.
      if (playlist.equals(player.getQueue())) {
         player.clearQueue();
      }

      while(ids.hasMoreElements()) {
         int id = ids.nextIndex();
         MemberInfo track = library.getTrack(id, true);
         playlist.removeItem(track);
      }

      library.savePlaylist(playlist, false);
      host.refresh();
   }

   private void removeAll() {
      RecordStoreBase library = (RecordStoreBase)CacheManager.getOrCreateCache(2);
      PlayQueue player = (PlayQueue)CacheManager.getOrCreateCache(5);
      PersistentRecord playlist = LibraryBrowser.getOrCreateMobilePlaylist();
      if (playlist.equals(player.getQueue())) {
         player.clearQueue();
      }

      // Empties the playlist, then saves and refreshes as the other actions do.
      playlist.clearItems();
      library.savePlaylist(playlist, false);
      host.refresh();
   }
}
