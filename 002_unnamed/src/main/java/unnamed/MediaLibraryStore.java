/*
 * Keeps a media library of tracks, artists, albums, genres and playlists in a record cache, with
 * secondary indexes that map ids, name hashes and other track fields to lists of record ids. The
 * constructor opens the shared string table, reads table and index ids from two arrays and
 * registers one cache slot per table. Most public methods then take the recordCache monitor, read
 * records through getOrInsertRecord with a fixed prototype per table, and fill a track's artist,
 * album and genre names from the ids the track holds. Name lookups hash the text and match the
 * name field, creating a record when asked. beginBatch and endBatch bracket bulk work, and
 * beginChange uses them to drop albums, genres and artists that have no tracks left.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public final class MediaLibraryStore extends RecordStoreBase {

   /**
    * Static, so every instance shares one table; each constructor call replaces it through
    * openLibrary.
    */
   private static StringIdTable library;
   private int trackTable;
   private int artistTable;
   private int albumTable;
   private int genreTable;
   private int playlistTable;
   /**
    * Despite its name, this index is keyed by album id: it is registered on track field 3, and
    * fetchAlbumTracks and countAlbumEntries look it up with album.id.
    */
   private int trackByArtistIndex;
   private int trackByAlbumIndex;
   private int trackByGenreIndex;
   private int trackTitleIndex;
   private int playlistTrackIndex;
   private int trackIdIndex;
   private int artistNameIndex;
   private int albumNameIndex;
   private int genreNameIndex;
   private int playHistoryIndex;
   private final RecordStoreCache recordFactory;
   private final RecordCache recordCache;
   /**
    * Set by beginBatch and cleared by endBatch; beginChange reads it to tell whether it must end
    * the batch itself.
    */
   private boolean batchMode;

   public MediaLibraryStore(int storeId, int[] tableIds, int[] indexIds, boolean load) {
      // Every id starts at -1, so an id the arrays fail to set keeps an invalid value.
      this.trackTable = this.artistTable = this.albumTable = this.genreTable = this.playlistTable = this.trackByArtistIndex = this.trackByAlbumIndex = this.trackByGenreIndex = this.trackTitleIndex = this.playlistTrackIndex = this.trackIdIndex = this.artistNameIndex = this.albumNameIndex = this.genreNameIndex = this.playHistoryIndex = -1;
      RecordCache cache = null;

      try {
         openLibrary(storeId, load);
         this.setTableIds(tableIds);
         this.setTrackIndexes(indexIds);
         // The same factory backs the RecordCache built next; if anything later in this block
         // throws, the catch below shuts that cache down.
         this.recordFactory = (RecordStoreCache)CacheManager.getOrCreateCache(4);
         cache = new RecordCache(this.recordFactory);
         // A missing or unparsable "db.cache.factor" leaves the factor at 1.0. The track slot gets
         // twice the factor, so "0.5" gives tracks 1.0 and the other tables 0.5.
         float cacheFactor = 1.0F;
         String factorText = AppConfig.getInstance().getString("db.cache.factor");
         if (factorText != null) {
            try {
               cacheFactor = Float.parseFloat(factorText);
            } catch (NumberFormatException e) {
            }
         }

         ItemSpec playlists;
         (playlists = new ItemSpec("Playlists", this.playlistTable, (int[])null, (int[])null, (boolean[])null, (boolean[])null, storeId, new PersistentRecord(), cacheFactor)).index = 600;
         cache.registerSlot(playlists, load);
         // Each int in the first array is a track field feeding the index at the same position, so
         // field 3 feeds trackByArtistIndex and field 7 feeds trackTitleIndex. Among the track
         // indexes, only the title index is flagged true in the last array. The name indexes of
         // Artist, Album and Genre are flagged true too, and these are the indexes that findRecord
         // later searches by string hash.
         cache.registerSlot(new ItemSpec("Track", this.trackTable, new int[]{3, 5, 4, 2, 6, 7, 8}, new int[]{this.trackByArtistIndex, this.trackIdIndex, this.trackByAlbumIndex, this.trackByGenreIndex, this.playlistTrackIndex, this.trackTitleIndex, this.playHistoryIndex}, new boolean[]{false, false, false, false, false, false, false}, new boolean[]{false, false, false, false, false, true, false}, storeId, defaultSorter, 2.0F * cacheFactor), load);
         cache.registerSlot(new ItemSpec("Artist", this.artistTable, new int[]{1}, new int[]{this.artistNameIndex}, new boolean[]{false}, new boolean[]{true}, storeId, defaultQuery, cacheFactor), load);
         cache.registerSlot(new ItemSpec("Album", this.albumTable, new int[]{1}, new int[]{this.albumNameIndex}, new boolean[]{false}, new boolean[]{true}, storeId, defaultFilter, cacheFactor), load);
         cache.registerSlot(new ItemSpec("Genre", this.genreTable, new int[]{1}, new int[]{this.genreNameIndex}, new boolean[]{false}, new boolean[]{true}, storeId, defaultSerializer, cacheFactor), load);
         // lock and recordCache are the same object, so resolveNames, which synchronizes on lock,
         // shares the monitor with every method that synchronizes on recordCache.
         this.lock = this.recordCache = cache;
         // Only data loaded from storage is checked; a store built without load starts with empty
         // tables.
         if (load) {
            this.verifyIntegrity();
         }

      } catch (RuntimeException e) {
         // cache is still null if the failure came from reading the id arrays or from the factory,
         // so there is nothing to shut down.
         if (cache != null) {
            cache.shutdown();
         }

         throw e;
      }
   }

   private static void openLibrary(int storeId, boolean load) {
      // The table is replaced even when load is false, so a new store starts from an empty string
      // table.
      library = new StringIdTable("MediaLib", storeId);
      if (load) {
         library.load();
      }

   }

   /**
    * Reads the first ten entries in a fixed order; a shorter array throws
    * ArrayIndexOutOfBoundsException, which the constructor rethrows.
    */
   private void setTrackIndexes(int[] ids) {
      this.trackByArtistIndex = ids[0];
      this.trackByAlbumIndex = ids[1];
      this.trackByGenreIndex = ids[2];
      this.trackTitleIndex = ids[3];
      this.playlistTrackIndex = ids[4];
      this.trackIdIndex = ids[5];
      this.artistNameIndex = ids[6];
      this.albumNameIndex = ids[7];
      this.genreNameIndex = ids[8];
      this.playHistoryIndex = ids[9];
   }

   /**
    * Reads the first five entries in a fixed order: track, artist, album, genre, playlist.
    */
   private void setTableIds(int[] ids) {
      this.trackTable = ids[0];
      this.artistTable = ids[1];
      this.albumTable = ids[2];
      this.genreTable = ids[3];
      this.playlistTable = ids[4];
   }

   /**
    * A type of -1 matches every playlist. Each playlist returned has its state reset to 0 on the
    * cached object itself, not on a copy made here.
    */
   public final ObjectVector listPlaylists(int type) {
      ObjectVector result = new ObjectVector();
      synchronized(this.recordCache) {
         ObjectVector all = this.recordCache.getRecords(this.playlistTable, defaultRange);

         for(int i = 0; i < all.count; ++i) {
            PersistentRecord playlist;
            if ((playlist = (PersistentRecord)all.get(i)).type == type || type == -1) {
               playlist.state = 0;
               result.add(playlist);
            }
         }
      }

      return result;
   }

   /**
    * Returns the first playlist of the given type whose key equals name exactly; name must not be
    * null.
    */
   public final PersistentRecord findPlaylist(int type, String name) {
      ObjectVector playlists = this.listPlaylists(type);

      for(int i = 0; i < playlists.count; ++i) {
         PersistentRecord playlist = (PersistentRecord)playlists.get(i);
         if (name.equals(playlist.key)) {
            return playlist;
         }
      }

      return null;
   }

   public final void deletePlaylist(PersistentRecord playlist) {
      try {
         synchronized(this.recordCache) {
            // A RecordStoreException from the removal becomes ErrorCodeException 60006.
            this.recordCache.removeRecord(this.playlistTable, playlist.id);
            // The shared newCount goes down by one for each deletion, but a negative value is left
            // unchanged.
            if (newCount >= 0) {
               --newCount;
            }
         }
      } catch (RecordStoreException e) {
         throw new ErrorCodeException(60006);
      }
   }

   /**
    * A new playlist is inserted; an existing one is updated in place.
    */
   public final void savePlaylist(PersistentRecord playlist, boolean isNew) {
      this.putRecord(this.playlistTable, playlist, !isNew);
   }

   public final boolean hasNext() {
      // Reports the cache's cancellation flag.
      return this.recordCache.isCancelled();
   }

   private void putRecord(int table, RecordEntry2 record, boolean update) {
      synchronized(this.recordCache) {
         if (update) {
            this.recordCache.updateRecord(table, record);
         } else {
            this.recordCache.insertRecord(table, record);
         }

      }
   }

   public final TrackContainer getAlbum(String name, boolean create) {
      return (TrackContainer)this.findOrCreate(name, this.albumNameIndex, this.albumTable, create, defaultFilter);
   }

   /**
    * Uses position as the key in the playlist-track index and takes the first track stored under
    * it. Names are not filled here, so url gets prefixA only if an earlier call already set it on
    * the cached track. Both fields are written on the cached album record.
    */
   public final TrackContainer getTrackForPlaylistPosition(int position) {
      synchronized(this.recordCache) {
         IntList trackIds = (IntList)this.recordCache.getRecordList(this.playlistTrackIndex).getValue2(position);
         if (trackIds == null || trackIds.isEmpty()) {
            return null;
         }

         MemberInfo track = this.getTrack(trackIds.get(0), true);
         int albumId = track.typeIndex;
         TrackContainer album;
         if ((album = (TrackContainer)this.recordCache.getOrInsertRecord(this.albumTable, albumId, defaultFilter)) == null) {
            return null;
         }

         album.position = position;
         album.url = track.prefixA;
         return album;
      }
   }

   public final TrackContainer getAlbumById(int albumId) {
      synchronized(this.recordCache) {
         return (TrackContainer)this.recordCache.getOrInsertRecord(this.albumTable, albumId, defaultFilter);
      }
   }

   public final void removeRecord(int trackId) {
      synchronized(this.recordCache) {
         // Throws ErrorCodeException 60006 when the id index still holds entries under trackId;
         // otherwise it returns without changing anything.
         if (this.recordCache.hasRecords(this.trackIdIndex, trackId)) {
            throw new ErrorCodeException(60006);
         }
      }
   }

   // Each count is the number of keys of the track index keyed by that id: trackByAlbumIndex is
   // keyed by genre id, trackByArtistIndex by album id and trackByGenreIndex by artist id.
   public final int countGenreTracks() {
      synchronized(this.recordCache) {
         return this.recordCache.getRecordCount(this.trackByAlbumIndex);
      }
   }

   public final int countAlbumTracks() {
      synchronized(this.recordCache) {
         return this.recordCache.getRecordCount(this.trackByArtistIndex);
      }
   }

   public final int countAllTracks() {
      synchronized(this.recordCache) {
         // Counts records held in the track table's slot, not entries in any index.
         return this.recordCache.getSlotCount(this.trackTable);
      }
   }

   public final int countArtistTracks() {
      synchronized(this.recordCache) {
         return this.recordCache.getRecordCount(this.trackByGenreIndex);
      }
   }

   public final CellFactory getArtist(int artistId) {
      synchronized(this.recordCache) {
         return (CellFactory)this.recordCache.getOrInsertRecord(this.artistTable, artistId, defaultQuery);
      }
   }

   public final CopyableNode getGenre(int genreId) {
      synchronized(this.recordCache) {
         return (CopyableNode)this.recordCache.getOrInsertRecord(this.genreTable, genreId, defaultSerializer);
      }
   }

   public final PersistentRecord getPlaylist(int playlistId) {
      synchronized(this.recordCache) {
         return (PersistentRecord)this.recordCache.getOrInsertRecord(this.playlistTable, playlistId, defaultRange);
      }
   }

   /**
    * With skipNames false, all three names are filled before the record state is cached; with
    * skipNames true, the names stay as they are in the cached track.
    */
   public final MemberInfo getTrack(int trackId, boolean skipNames) {
      MemberInfo track;
      synchronized(this.recordCache) {
         track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
         if (!skipNames) {
            this.fillNames(track, true, true, true);
         }

         this.cacheRecordState(track);
      }

      return track;
   }

   public final MemberInfo findTrackById(int id) {
      MemberInfo track = null;
      synchronized(this.recordCache) {
         int trackId;
         // The id index maps an id to a list of track ids; only the first one is used, and a
         // missing or empty list gives null.
         if ((trackId = this.firstIndexOf(id, this.trackIdIndex)) >= 0) {
            track = this.getTrack(trackId, false);
         }
      }

      return track;
   }

   public final int getTrackIndex(int id) {
      return this.firstIndexOf(id, this.trackIdIndex);
   }

   /**
    * Returns the first id listed under key in the given index, or -1 when the key has no list or
    * an empty one.
    */
   private int firstIndexOf(int key, int index) {
      synchronized(this.recordCache) {
         IntList ids;
         if ((ids = (IntList)this.recordCache.getRecordList(index).getValue2(key)) == null || ids.isEmpty()) {
            return -1;
         }

         return ids.get(0);
      }
   }

   public final void resolveNames(MemberInfo track, boolean artist, boolean album, boolean genre) {
      synchronized(this.lock) {
         // A track with a negative id is left as it is.
         if (track.id >= 0) {
            this.fillNames(track, artist, album, genre);
         }

      }
   }

   /**
    * Fills only the names that are still null, each from the record whose id the track holds:
    * ownerIndex for the artist, typeIndex for the album, extraIndex for the genre. Callers must
    * already hold the recordCache monitor.
    */
   private void fillNames(MemberInfo track, boolean artist, boolean album, boolean genre) {
      if (artist && track.prefixA == null) {
         int artistId = track.ownerIndex;
         track.prefixA = this.recordCache.getOrInsertRecord(this.artistTable, artistId, defaultQuery).key;
      }

      if (album && track.prefixB == null) {
         int albumId = track.typeIndex;
         track.prefixB = this.recordCache.getOrInsertRecord(this.albumTable, albumId, defaultFilter).key;
      }

      if (genre && track.extraData == null) {
         int genreId = track.extraIndex;
         track.extraData = this.recordCache.getOrInsertRecord(this.genreTable, genreId, defaultSerializer).key;
      }

   }

   public final CellFactory getArtistByName(String name, boolean create) {
      return (CellFactory)this.findOrCreate(name, this.artistNameIndex, this.artistTable, create, defaultQuery);
   }

   /**
    * The trimmed text gives both the hash used as the index key and the value compared on field 1,
    * which is the field the name indexes were registered on. For example, " Rock " becomes "Rock"
    * and is looked up under "Rock".hashCode(). With create set and no match, a copy of the
    * prototype keyed "Rock" is inserted and returned.
    */
   private BinaryRecord findOrCreate(String name, int nameIndex, int table, boolean create, RecordEntry2 prototype) {
      String trimmed = name.trim();
      int hash = trimmed.hashCode();
      RecordMatcher matcher = new RecordMatcher(trimmed, 1, true, prototype);
      synchronized(this.recordCache) {
         BinaryRecord found;
         if ((found = (BinaryRecord)this.recordCache.findRecord(nameIndex, table, matcher, hash, prototype)) == null && create) {
            BinaryRecord created = (BinaryRecord)prototype.copy();
            created.key = trimmed;
            this.recordCache.insertRecord(table, created);
            return created;
         }

         return found;
      }
   }

   public final CopyableNode getGenreByName(String name, boolean create) {
      return (CopyableNode)this.findOrCreate(name, this.genreNameIndex, this.genreTable, create, defaultSerializer);
   }

   public final void fetchAlbumTracks(TrackContainer album) {
      // State 0 means not loaded, 1 loading and 3 loaded; any state other than 0 returns at once,
      // so a second call does no work.
      if (album.state != 0) {
         return;
      }

      album.state = 1;
      synchronized(this.recordCache) {
         try {
            IntList trackIds = (IntList)this.recordCache.getRecordList(this.trackByArtistIndex).getValue2(album.id);

            // A track that is already a child is skipped, so running this again after a
            // cancellation adds only the missing tracks.
            for(int i = 0; i < trackIds.size; ++i) {
               // If cancelled, the state goes back to 0 so that a later call loads the album again.
               if (this.recordCache.isCancelled()) {
                  album.state = 0;
                  return;
               }

               int trackId = trackIds.get(i);
               if (album.findChildById(trackId) == null) {
                  MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
                  // An album with no position takes the slot of the first track added to it.
                  if (album.getPosition() == -1) {
                     album.position = track.slot;
                  }

                  if (!album.isUrlMissing()) {
                     track.prefixB = album.key;
                  }

                  this.fillNames(track, true, true, true);
                  album.addChild(track);
               }
            }
         } catch (Exception e) {
         }
      }

      this.rebuildContainer(album);
      album.state = 3;
   }

   /**
    * Takes no lock of its own; records come back in cache order unless sort is set.
    */
   private ObjectVector listAndCollect(int table, RecordEntry2 prototype, boolean sort) {
      ObjectVector records = this.recordCache.getRecords(table, prototype);
      if (sort) {
         sortByName(records);
      }

      return records;
   }

   public final ObjectVector listPending() {
      return this.listAndCollect(this.artistTable, defaultQuery, true);
   }

   public final ObjectVector listNames() {
      return this.listAndCollect(this.genreTable, defaultSerializer, true);
   }

   public final String getGenreLabel(CopyableNode genre) {
      String label = null;
      synchronized(this.recordCache) {
         // This index is keyed by genre id; returns the first genre name that fills in, scanning
         // the genre's tracks in list order.
         IntList trackIds = (IntList)this.recordCache.getRecordList(this.trackByAlbumIndex).getValue2(genre.id);

         for(int i = 0; i < trackIds.size; ++i) {
            int trackId = trackIds.get(i);
            MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
            this.fillNames(track, false, false, true);
            String genreName;
            if ((genreName = track.extraData) != null) {
               label = genreName;
               break;
            }
         }

         return label;
      }
   }

   public final MemberInfo findTrackByTitle(String title) {
      // The title is canonicalized before hashing, and field 7 is the field the title index was
      // registered on, so both sides compare the same form.
      String normalized = UrlUtil.canonicalize(title);
      int hash = normalized.hashCode();
      RecordMatcher matcher = new RecordMatcher(normalized, 7, true, defaultSorter);
      RecordEntry2 found;
      synchronized(this.recordCache) {
         found = this.recordCache.findRecord(this.trackTitleIndex, this.trackTable, matcher, hash, defaultSorter);
      }

      return (MemberInfo)found;
   }

   /**
    * Loads in three passes: tracks in ascending id order, then each distinct artist, album and
    * genre id once in ascending order. The final loop builds the result in the caller's order. For
    * input [9,3,9], tracks 3 and 9 are loaded and the result holds track 9, track 3 and track 9
    * again, all from the one map.
    */
   public final ObjectVector loadTracksWithNames(IntList trackIds) {
      ObjectVector result = new ObjectVector(trackIds.size);
      IntHashSet artistIdSet = new IntHashSet();
      IntHashSet albumIdSet = new IntHashSet();
      IntHashSet genreIdSet = new IntHashSet();
      IntHashMap tracksById = new IntHashMap();
      IntHashMap artistsById = new IntHashMap();
      IntHashMap albumsById = new IntHashMap();
      IntHashMap genresById = new IntHashMap();
      IntList sortedTrackIds;
      // The sort works on a copy, so the caller's list keeps its order for the final loop.
      Sorter.sortIntList(sortedTrackIds = trackIds.copy());
      int i;
      synchronized(this.recordCache) {
         for(int j = 0; j < sortedTrackIds.size; ++j) {
            int trackId = sortedTrackIds.get(j);
            MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
            this.cacheRecordState(track);
            tracksById.put(trackId, track);
            artistIdSet.add(track.ownerIndex);
            albumIdSet.add(track.typeIndex);
            genreIdSet.add(track.extraIndex);
         }

         IntList artistIds;
         (artistIds = new IntList()).addAll(artistIdSet.elements());
         Sorter.sortIntList(artistIds);

         for(int j = 0; j < artistIds.size; ++j) {
            int artistId = artistIds.get(j);
            artistsById.put(artistId, (CellFactory)this.recordCache.getOrInsertRecord(this.artistTable, artistId, defaultQuery));
         }

         IntList albumIds;
         (albumIds = new IntList()).addAll(albumIdSet.elements());
         Sorter.sortIntList(albumIds);

         for(int j = 0; j < albumIds.size; ++j) {
            int albumId = albumIds.get(j);
            albumsById.put(albumId, (TrackContainer)this.recordCache.getOrInsertRecord(this.albumTable, albumId, defaultFilter));
         }

         IntList genreIds;
         (genreIds = new IntList()).addAll(genreIdSet.elements());
         Sorter.sortIntList(genreIds);

         for(int j = 0; j < genreIds.size; ++j) {
            int genreId = genreIds.get(j);
            genresById.put(genreId, (CopyableNode)this.recordCache.getOrInsertRecord(this.genreTable, genreId, defaultSerializer));
         }

         i = 0;
      }

      // Runs after the monitor is released and reads only the maps filled above.
      for(; i < trackIds.size; ++i) {
         MemberInfo track = (MemberInfo)tracksById.getValue2(trackIds.get(i));
         int artistId = track.ownerIndex;
         int albumId = track.typeIndex;
         int genreId = track.extraIndex;
         RecordEntry2 artist = (CellFactory)artistsById.getValue2(artistId);
         RecordEntry2 album = (TrackContainer)albumsById.getValue2(albumId);
         RecordEntry2 genre = (CopyableNode)genresById.getValue2(genreId);
         track.prefixA = artist.key;
         track.prefixB = album.key;
         track.extraData = genre.key;
         result.add(track);
      }

      return result;
   }

   /**
    * Ejects the track, artist, album and genre slots, but not the playlist slot; endBatch frees
    * the same four slots.
    */
   public final void beginBatch() {
      synchronized(this.recordCache) {
         this.batchMode = true;
         this.recordCache.ejectSlot(this.trackTable);
         this.recordCache.ejectSlot(this.artistTable);
         this.recordCache.ejectSlot(this.albumTable);
         this.recordCache.ejectSlot(this.genreTable);
      }
   }

   public final void endBatch() {
      synchronized(this.recordCache) {
         this.batchMode = false;
         this.recordCache.freeSlot(this.trackTable);
         this.recordCache.freeSlot(this.artistTable);
         this.recordCache.freeSlot(this.albumTable);
         this.recordCache.freeSlot(this.genreTable);
      }
   }

   public final void updateTrack(MemberInfo track, boolean flag) {
      synchronized(this.recordCache) {
         // Loads the stored copy without names; the abstract flag is set on both it and the
         // caller's object, but only the stored copy is written back.
         MemberInfo stored = this.getTrack(track.id, true);
         if (!flag) {
            // Only a false flag stamps the current time as createdTime.
            stored.createdTime = System.currentTimeMillis();
         }

         stored.setAbstract(flag);
         track.setAbstract(flag);
         this.cacheRecordState(track);
         this.putRecord(this.trackTable, stored, true);
         if (flag) {
            this.releasePending(track);
         }
      }

      // The event fires after the monitor is released.
      this.fireEvent(300, track, Flag.ON);
   }

   private int countEntries(int index, int key) {
      synchronized(this.recordCache) {
         IntList ids;
         // A key with no list counts as 0.
         if ((ids = (IntList)this.recordCache.getRecordList(index).getValue2(key)) == null) {
            return 0;
         }

         return ids.size;
      }
   }

   /**
    * Returns every track whose ownerIndex is not -1, with prefixA set to its artist name, sorted
    * by name. Artist names are looked up once per artist, in ascending artist id order.
    */
   public final ObjectVector listDeleted() {
      IntHashMap tracksByArtist = new IntHashMap();
      ObjectVector result;
      synchronized(this.recordCache) {
         ObjectVector allTracks = this.recordCache.getRecords(this.trackTable, defaultSorter);
         result = new ObjectVector(allTracks.count);

         for(int i = 0; i < allTracks.count; ++i) {
            MemberInfo track;
            int artistId;
            if ((artistId = (track = (MemberInfo)allTracks.get(i)).ownerIndex) != -1) {
               ObjectVector group;
               if ((group = (ObjectVector)tracksByArtist.getValue2(artistId)) == null) {
                  group = new ObjectVector();
                  tracksByArtist.put(artistId, group);
               }

               group.add(track);
               this.cacheRecordState(track);
               result.add(track);
            }
         }

         int artistCount = tracksByArtist.count;
         IntList artistIds;
         (artistIds = new IntList(artistCount)).addAll(tracksByArtist.newCursor());
         Sorter.sortIntList(artistIds);

         for(int i = 0; i < artistCount; ++i) {
            // On cancellation the vector comes back unsorted, and tracks of artists not yet
            // reached keep their old prefixA.
            if (this.recordCache.isCancelled()) {
               return result;
            }

            int artistId = artistIds.get(i);
            String artistName = ((CellFactory)this.recordCache.getOrInsertRecord(this.artistTable, artistId, defaultQuery)).key;
            ObjectVector group = (ObjectVector)tracksByArtist.getValue2(artistId);

            for(int j = 0; j < group.count; ++j) {
               ((MemberInfo)group.get(j)).prefixA = artistName;
            }
         }
      }

      sortByName(result);
      return result;
   }

   public final int countEntriesFor(int key) {
      // Counts the track ids stored under key in the playlist-track index, or 0 if there are none.
      return this.countEntries(this.playlistTrackIndex, key);
   }

   // Removes records whose track list became empty and drops them from the name index.
   private void pruneEmptyLists(int table, int trackIndex, int nameIndex) throws RecordStoreException {
      synchronized(this.recordCache) {
         IntHashMap trackLists = this.recordCache.getRecordList(trackIndex);
         IntHashMap nameLists = this.recordCache.getRecordList(nameIndex);
         IntEnumeration cursor = trackLists.newCursor();

         while(cursor.hasMoreElements()) {
            int recordId = cursor.nextIndex();
            IntList trackIds;
            if ((trackIds = (IntList)trackLists.getValue2(recordId)).isEmpty()) {
               // The entry is removed through the cursor before the record is deleted, so the loop
               // continues over the same map without breaking.
               cursor.remove();
               this.recordCache.removeRecord(table, recordId);
               // The name index is keyed by name hash, not record id, so every hash bucket is
               // scanned to remove recordId, and any bucket left empty is dropped.
               IntEnumeration nameCursor = nameLists.newCursor();

               while(nameCursor.hasMoreElements()) {
                  int nameId = nameCursor.nextIndex();
                  IntList recordIds;
                  (recordIds = (IntList)nameLists.getValue2(nameId)).remove2(recordId);
                  if (recordIds.isEmpty()) {
                     nameCursor.remove();
                  }
               }
            }
         }

      }
   }

   public final ObjectVector listAlbumsByGenre(CopyableNode genre) {
      ObjectVector albums;
      // The genre-keyed index gives the genre's tracks, and field 3 yields their album ids. Each
      // album then has its tracks loaded and defaults applied.
      int albumCount = (albums = this.collectByKey(genre, this.trackByAlbumIndex, this.albumTable, 3, defaultFilter)).count;

      for(int i = 0; i < albumCount; ++i) {
         TrackContainer album = (TrackContainer)albums.get(i);
         this.fetchAlbumTracks(album);
         this.applyContainerDefaults(album, true, false);
      }

      return albums;
   }

   public final void setChecked(boolean flag) {
      synchronized(this.recordCache) {
         // Shuts the cache down and saves the shared string table; flag does not change what
         // happens.
         this.recordCache.shutdown();
         library.save();
      }
   }

   private ObjectVector collectByKey(BinaryRecord owner, int index, int table, int field, RecordEntry2 prototype) {
      ObjectVector result;
      synchronized(this.recordCache) {
         IntHashMap lists;
         // An index with no entries at all throws ErrorCodeException 60005 to the caller.
         if ((lists = this.recordCache.getRecordList(index)).isEmpty()) {
            throw new ErrorCodeException(60005);
         }

         try {
            IntList trackIds;
            // This throw is caught just below, so an owner with no tracks gives an empty vector,
            // not an error.
            if ((trackIds = (IntList)lists.getValue2(owner.id)) == null || trackIds.isEmpty()) {
               throw new ErrorCodeException(60005);
            }

            // Keys are collected in a Hashtable, so each related record appears once. For example,
            // tracks in albums 2, 2 and 5 give two albums.
            Hashtable byKey = new Hashtable();

            for(int i = 0; i < trackIds.size; ++i) {
               this.recordCache.isCancelled();
               int trackId = trackIds.get(i);
               MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
               Integer key = (Integer)track.getField(field);
               if (!byKey.containsKey(key)) {
                  byKey.put(key, (BinaryRecord)this.recordCache.getOrInsertRecord(table, key.intValue(), prototype));
               }
            }

            (result = new ObjectVector(byKey.size())).addEnumeration(byKey.elements());
         } catch (Exception e) {
            result = new ObjectVector(0);
         }
      }

      sortByName(result);
      return result;
   }

   public final TrackContainer getAlbumOfTrack(MemberInfo track) {
      return this.getAlbumById(track.typeIndex);
   }

   /**
    * Returns the position field of the first listed track of the genre whose position is 0 or
    * more, or -1 if none has one.
    */
   public final int getFirstTrackIdForGenre(CopyableNode genre) {
      int result = -1;
      synchronized(this.recordCache) {
         IntList trackIds = (IntList)this.recordCache.getRecordList(this.trackByAlbumIndex).getValue2(genre.id);

         for(int i = 0; i < trackIds.size; ++i) {
            int trackId = trackIds.get(i);
            MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
            int position;
            if ((position = track.position) >= 0) {
               result = position;
               break;
            }
         }

         return result;
      }
   }

   /**
    * The stored record is found under the id returned by record.getSize(). An update is applied
    * only when the long read from record is not greater than time. For example, 500 against 400
    * returns with nothing written, and a time of -1 goes ahead only when that value is -1 or less.
    */
   private void applyRecordUpdate(ByteChannel record, int table, long time, RecordEntry2 prototype) {
      int recordId = record.getSize();
      synchronized(this.recordCache) {
         ByteChannel stored = (ByteChannel)this.recordCache.getOrInsertRecord(table, recordId, prototype);
         byte value = record.nextByte();
         long previousTime;
         if ((previousTime = record.nextLong()) > time) {
            return;
         }

         // A time of -1 leaves the stored copy's position unchanged, but record.seek below still
         // receives it.
         if (time != -1L) {
            stored.seek(time);
         }

         stored.pushByte(value);
         record.seek(time);
         // Only the track table casts record to MemberInfo and touches the play-history index and
         // the recency list.
         if (table == this.trackTable) {
            MemberInfo track;
            if ((track = (MemberInfo)record).isInterface()) {
               // Both branches act on key -2 of the play-history index, the same key
               // getAllIdsSorted reads.
               if (value != -1) {
                  this.recordCache.setIntValue(this.playHistoryIndex, -2, recordId);
               } else if (value == -1) {
                  this.recordCache.setIntField(this.playHistoryIndex, -2, recordId);
               }
            }

            track.modifiedTime = time;
            this.updateRecencyList(track, 10512, time, 40, value >= 4);
         }

         this.putRecord(table, (RecordEntry2)stored, true);
      }
   }

   public final void touchAlbum(TrackContainer album, long time) {
      this.applyRecordUpdate(album, this.albumTable, time, defaultFilter);
   }

   public final void touchTrack(MemberInfo track, long time) {
      this.applyRecordUpdate(track, this.trackTable, time, defaultSorter);
   }

   public final ObjectVector listTracksByArtist(CellFactory artist) {
      // The artist-keyed index supplies the artist's tracks, and field 3 turns them into distinct
      // albums, so the vector holds albums.
      return this.collectByKey(artist, this.trackByGenreIndex, this.albumTable, 3, defaultFilter);
   }

   /**
    * Each track gets all three names filled before it is added; the caller must hold the monitor.
    */
   private void appendTracks(ObjectVector target, IntList trackIds) {
      target.ensureCapacity(target.count + trackIds.size);

      for(int i = 0; i < trackIds.size; ++i) {
         this.recordCache.isCancelled();
         int trackId = trackIds.get(i);
         MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
         this.fillNames(track, true, true, true);
         target.add(track);
      }

   }

   private ObjectVector loadTracksForGenre(int genreId) {
      ObjectVector result = new ObjectVector();
      synchronized(this.recordCache) {
         try {
            IntList trackIds;
            // A genre with no list gives an empty vector. An exception inside appendTracks keeps
            // the tracks added so far, and they are still sorted.
            if ((trackIds = (IntList)this.recordCache.getRecordList(this.trackByAlbumIndex).getValue2(genreId)) == null) {
               return result;
            }

            this.appendTracks(result, trackIds);
         } catch (Exception e) {
         }
      }

      sortByName(result);
      return result;
   }

   public final ObjectVector getTracksOfGenre(CopyableNode genre) {
      return this.loadTracksForGenre(genre.id);
   }

   public final ObjectVector getArtistsOfGenre(CopyableNode genre) {
      return this.collectByKey(genre, this.trackByAlbumIndex, this.artistTable, 2, defaultQuery);
   }

   public final ObjectVector getTracksForGenreId(int key) {
      ObjectVector result = new ObjectVector();
      synchronized(this.recordCache) {
         try {
            IntList trackIds;
            // Looked up in trackByGenreIndex, which is keyed by artist id, so key is an artist id.
            if ((trackIds = (IntList)this.recordCache.getRecordList(this.trackByGenreIndex).getValue2(key)) == null) {
               return result;
            }

            this.appendTracks(result, trackIds);
         } catch (Exception e) {
         }
      }

      sortByName(result);
      return result;
   }

   /**
    * Returns the sourceIndex of the first listed track of the artist whose sourceIndex is 0 or
    * more, or -1 if none has one.
    */
   public final int getFirstTrackIdForArtist(CellFactory artist) {
      int result = -1;
      synchronized(this.recordCache) {
         IntList trackIds = (IntList)this.recordCache.getRecordList(this.trackByGenreIndex).getValue2(artist.id);

         for(int i = 0; i < trackIds.size; ++i) {
            int trackId = trackIds.get(i);
            MemberInfo track = (MemberInfo)this.recordCache.getOrInsertRecord(this.trackTable, trackId, defaultSorter);
            int sourceIndex;
            if ((sourceIndex = track.sourceIndex) >= 0) {
               result = sourceIndex;
               break;
            }
         }

         return result;
      }
   }

   /**
    * Sums the sizes of every list in the index, skipping null lists, so a track listed once gives
    * one.
    */
   private int countAllIn(int index) {
      int total;
      synchronized(this.recordCache) {
         int sum = 0;
         Enumeration lists = this.recordCache.getRecordList(index).elements();

         while(lists.hasMoreElements()) {
            IntList ids;
            if ((ids = (IntList)lists.nextElement()) != null) {
               sum += ids.size;
            }
         }

         total = sum;
      }

      return total;
   }

   // Each index has to cover every stored record; any mismatch means the library is corrupt.
   private void verifyIntegrity() {
      synchronized(this.recordCache) {
         boolean corrupt = false;
         // With 10 tracks and 3 albums, the album-keyed index must list 10 ids in total, spread
         // over exactly 3 keys. Genres are not checked.
         int trackCount = this.recordCache.getSlotCount(this.trackTable);
         int albumCount = this.recordCache.getSlotCount(this.albumTable);
         int artistCount = this.recordCache.getSlotCount(this.artistTable);
         if (this.countAllIn(this.trackTitleIndex) != trackCount) {
            corrupt = true;
         }

         if (this.countAllIn(this.trackByArtistIndex) != trackCount) {
            corrupt = true;
         }

         if (this.countAllIn(this.trackByGenreIndex) != trackCount) {
            corrupt = true;
         }

         if (this.recordCache.getRecordList(this.trackByArtistIndex).count != albumCount) {
            corrupt = true;
         }

         if (this.recordCache.getRecordList(this.trackByGenreIndex).count != artistCount) {
            corrupt = true;
         }

         if (albumCount > trackCount) {
            corrupt = true;
         }

         if (artistCount > trackCount) {
            corrupt = true;
         }

         // All checks run before a single throw, so one mismatch is enough.
         if (corrupt) {
            throw new ErrorCodeException(60005);
         }
      }
   }

   public final int[] getIds() {
      int[] ids;
      synchronized(this.recordCache) {
         ids = this.recordCache.getIndices(this.trackTable);
      }

      return ids;
   }

   public final int[] getAllIdsSorted() {
      synchronized(this.recordCache) {
         IntHashMap history;
         // Returns the ids stored under key -2 of the play-history index in stored order, or an
         // empty array when the index or key has nothing.
         if ((history = this.recordCache.getRecordList(this.playHistoryIndex)) == null) {
            return StringUtils.EMPTY_INTS;
         }

         IntList ids;
         if ((ids = (IntList)history.getValue2(-2)) == null) {
            return StringUtils.EMPTY_INTS;
         }

         return ids.toArray();
      }
   }

   public static int getSchemaVersion() {
      return 5;
   }

   public final void clear() {
      synchronized(this.recordCache) {
         // Clears this instance's caches and resets the shared counters: changeCount goes up and
         // newCount goes to 0. The string table is cleared only if one was opened.
         this.booleanCache.clear();
         ++changeCount;
         newCount = 0;
         this.recordCache.clear();
         if (library != null) {
            library.clear();
         }

      }
   }

   public final void closeStore() {
      if (this.recordCache != null) {
         synchronized(this.recordCache) {
            this.recordCache.compact();
         }

      }
   }

   public final ObjectVector listAllIds() {
      // Returns every album with url set to the artist name of its first listed track, sorted by
      // key. Tracks and then artists are loaded in ascending id order. For example, albums whose
      // first tracks are 8 and 3 load track 3 before track 8.
      ObjectVector albums = this.listAndCollect(this.albumTable, defaultFilter, false);
      Hashtable firstTrackByAlbum = new Hashtable();
      IntHashMap artistByTrack = new IntHashMap();
      IntHashMap artistNames = new IntHashMap();
      Hashtable tracksById = new Hashtable();
      int i;
      synchronized(this.recordCache) {
         IntList firstTrackIds = new IntList(albums.count);

         for(int j = 0; j < albums.count; ++j) {
            TrackContainer album;
            int albumId = (album = (TrackContainer)albums.get(j)).id;
            // Every album is expected to have a list in the album-keyed index; only its first
            // track id is used.
            int trackId = ((IntList)this.recordCache.getRecordList(this.trackByArtistIndex).getValue2(albumId)).get(0);
            firstTrackIds.add(trackId);
            firstTrackByAlbum.put(album, new Integer(trackId));
         }

         Sorter.sortIntList(firstTrackIds);
         IntList artistIds = new IntList();

         for(int j = 0; j < firstTrackIds.size; ++j) {
            int trackId = firstTrackIds.get(j);
            // Two albums sharing a first track load it only once.
            if (!artistByTrack.containsKey(trackId)) {
               MemberInfo track = this.getTrack(trackId, true);
               tracksById.put(new Integer(trackId), track);
               int artistId = track.ownerIndex;
               artistByTrack.put(trackId, new Integer(artistId));
               artistIds.add(artistId);
            }
         }

         Sorter.sortIntList(artistIds);

         for(int j = 0; j < artistIds.size; ++j) {
            int artistId = artistIds.get(j);
            artistNames.put(artistId, this.getArtist(artistId).key);
         }

         i = 0;
      }

      for(; i < albums.count; ++i) {
         TrackContainer album = (TrackContainer)albums.get(i);
         int trackId = (Integer)firstTrackByAlbum.get(album);
         // Sets url on the cached album records themselves.
         album.url = (String)artistNames.getValue2((Integer)artistByTrack.getValue2(trackId));
         tracksById.get(new Integer(trackId));
      }

      sortByKey(albums);
      return albums;
   }

   public final int countAlbumEntries(TrackContainer album) {
      synchronized(this.recordCache) {
         IntList trackIds;
         // An album with no list counts as 0.
         if ((trackIds = (IntList)this.recordCache.getRecordList(this.trackByArtistIndex).getValue2(album.id)) == null) {
            return 0;
         }

         return trackIds.size;
      }
   }

   public final StringIdTable getLibrary() {
      return library;
   }

   public final void storeTrack(MemberInfo track, boolean update) {
      this.putRecord(this.trackTable, track, update);
      this.cacheRecordState(track);
      // An update also refreshes the track in its cache slot.
      if (update) {
         this.recordCache.updateSlot(this.trackTable, track);
      }

   }

   public final void beginChange() {
      // When a batch is already running, it stays open after pruning, so callers between
      // beginBatch and endBatch keep batch mode.
      boolean wasBatch = this.batchMode;

      try {
         this.beginBatch();
         // Each call pairs a table with the index keyed by that table's id and with its name
         // index: albums, then genres, then artists.
         this.pruneEmptyLists(this.albumTable, this.trackByArtistIndex, this.albumNameIndex);
         this.pruneEmptyLists(this.genreTable, this.trackByAlbumIndex, this.genreNameIndex);
         this.pruneEmptyLists(this.artistTable, this.trackByGenreIndex, this.artistNameIndex);
      } catch (RecordStoreException e) {
         throw new ErrorCodeException(60006);
      } finally {
         if (!wasBatch) {
            this.endBatch();
         }

      }

   }

   public final void removeTrack(MemberInfo track, boolean prune) throws RecordStoreException {
      int trackId = track.id;
      // The track is flushed and its id recorded under key -2 of the play-history index before any
      // pruning.
      this.recordCache.flushSlot(this.trackTable, track);
      this.recordCache.setIntValue(this.playHistoryIndex, -2, trackId);
      if (prune) {
         // Pruning runs before the track record itself is removed.
         this.beginChange();
         this.recordCache.removeRecord(this.trackTable, trackId);
         this.recordCache.clearRecordRefs();
      }

   }

   public final boolean hasTrack(String title) {
      return this.findTrackByTitle(title) != null;
   }

   public final TrackContainer getOrCreateAlbum(String name, int artistId) {
      synchronized(this.recordCache) {
         // Unlike findOrCreate, the name is not trimmed, so the hash and the equals check use it
         // exactly as given.
         int hash = name.hashCode();
         IntList albumIds;
         IntList artistTrackIds;
         // Continues only when the name hash has albums and the artist-keyed index has tracks for
         // artistId.
         if ((albumIds = (IntList)this.recordCache.getRecordList(this.albumNameIndex).getValue2(hash)) != null && !albumIds.isEmpty() && (artistTrackIds = (IntList)this.recordCache.getRecordList(this.trackByGenreIndex).getValue2(artistId)) != null && !artistTrackIds.isEmpty()) {
            IntHashMap albumTracks = this.recordCache.getRecordList(this.trackByArtistIndex);

            for(int i = 0; i < albumIds.size; ++i) {
               int albumId = albumIds.get(i);
               TrackContainer album;
               // An album matches only if it has this exact name and shares at least one track
               // with the artist. For example, two artists with an album called "Live" each get
               // their own album.
               if ((album = (TrackContainer)this.recordCache.getOrInsertRecord(this.albumTable, albumId, defaultFilter)).key.equals(name)) {
                  IntList trackIds = (IntList)albumTracks.getValue2(albumId);

                  for(int j = 0; j < trackIds.size; ++j) {
                     if (artistTrackIds.contains(trackIds.get(j))) {
                        return album;
                     }
                  }
               }
            }
         }
      }

      // With no match, a new album with this key is inserted and returned.
      TrackContainer created = new TrackContainer();
      created.key = name;
      this.recordCache.insertRecord(this.albumTable, created);
      return created;
   }
}
