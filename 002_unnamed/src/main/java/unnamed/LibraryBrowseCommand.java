/*
 * Builds the rows of one local library view, chosen by mode, and handles the play actions those
 * rows send back. onEnter fills the FilterableListScreen from cache 2 through one add method per
 * mode, then shows it under a localized title. Modes that read objectId use -1 unless setTitle2
 * has parsed an oid first. Shuffle rows and all-tracks rows name this command, so matchesValue
 * gets their actions and calls playShuffle or playTrack, which drive the play queue in cache 5.
 * addAllTrackList stores trackList, which playTrack later indexes.
 */
package unnamed;

/**
 * Lists the local music library by artists, albums, genres, tracks and playlists.
 */
public final class LibraryBrowseCommand extends LibraryBrowser {
    /**
     * Values of mode, fixed at construction; onEnter and playShuffle switch on them, and a value
     * outside 0 to 9 adds no rows and leaves the title null.
     */
    public static final int ARTISTS = 0;
    public static final int ARTIST_ALBUMS = 1;
    public static final int ARTIST_TRACKS = 2;
    public static final int TRACKS = 3;
    public static final int GENRES = 4;
    public static final int GENRE_ARTISTS = 5;
    public static final int GENRE_TRACKS = 6;
    public static final int GENRE_SHUFFLE = 7;
    public static final int ALL_TRACKS = 8;
    public static final int PLAYLISTS = 9;
    /**
     * Id of the artist or genre this view shows, set by setTitle2 and -1 until then.
     */
    private int objectId;
    private int mode;
    /**
     * Handler given to every track row created by this command.
     */
    private Menu host;
    /**
     * Assigned only in addAllTrackList; playTrack reads items from it by index, so the play-track
     * action relies on that view having been built first.
     */
    private DownloadList trackList;

    public LibraryBrowseCommand(String title, int mode, Menu host) {
        super(title);
        this.mode = mode;
        objectId = -1;
        this.host = host;
    }

    /**
     * Returns the URL of the album list of the artist with the given id.
     */
    public static String artistAlbumsUrl(int oid) {
        return "rn1://localLib/artistAlbums&oid=" + oid;
    }

    public static String artistTracksUrl(int oid) {
        return "rn1://localLib/artistTracks&oid=" + oid;
    }

    private static String genreArtistsUrl(int oid) {
        return "rn1://localLib/genreArtists&oid=" + oid;
    }

    private static String genreAlbumsUrl(int oid) {
        return "rn1://localLib/genreAlbums&oid=" + oid;
    }

    public static String genreTracksUrl(int oid) {
        return "rn1://localLib/genreTracks&oid=" + oid;
    }

    public final void setTitle2(String url) {
        // Passes -1 as the default to getIntParameter, so a URL like "...&oid=12" sets objectId to
        // 12.
        objectId = UrlUtil.getIntParameter(url, "oid", -1);
    }

    public final void onEnter() {
        FilterableListScreen screen = getMenuBar();
        // Every add method below queries this record-store cache for artists, albums, genres,
        // tracks or playlists.
        RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        int strId = -1;
        // Each case fills the screen and picks a string id for the title; strId stays -1 for an
        // unknown mode.
        switch (mode) {
        case ARTISTS:
            addArtists(screen, cache);
            strId = 326;
            break;

        case ARTIST_ALBUMS:
            addArtistAlbums(screen, cache, objectId);
            strId = 327;
            break;

        case ARTIST_TRACKS:
            addArtistTracks(screen, cache, objectId);
            strId = 328;
            break;

        case TRACKS:
            addAllTracks(screen, cache);
            strId = 327;
            break;

        case GENRES:
            addGenres(screen, cache);
            strId = 329;
            break;

        case GENRE_ARTISTS:
            // This mode is filled by addGenreAlbums, which lists the genre's artists after a link
            // to the genre's albums.
            addGenreAlbums(screen, cache, objectId);
            strId = 326;
            break;

        case GENRE_TRACKS:
            addGenreTracks(screen, cache, objectId);
            strId = 327;
            break;

        case GENRE_SHUFFLE:
            addGenreShuffle(screen, cache, objectId);
            strId = 328;
            break;

        case ALL_TRACKS:
            addAllTrackList(screen, cache);
            strId = 328;
            break;

        case PLAYLISTS:
            addPlaylists(screen, cache);
            strId = 330;
            break;
        }

        String title = null;
        if (strId != -1) {
            title = LocaleManager.getTextSafe(strId);
        }
        showFilter(title, null, null);
    }

    private void addArtists(FilterableListScreen screen, RecordStoreBase cache) {
        // Each pending cell becomes a link to that artist's album list, built from the cell id and
        // labelled through buildTitle.
        ObjectVector cells = cache.listPending();
        int count = cells.count;
        navigateToIndex(55);
        for (int i = 0; i < count; ++i) {
            CellFactory cell = (CellFactory) cells.get(i);
            String label = buildTitle(cell.key, null, 3);
            screen.addLink(artistAlbumsUrl(cell.id), (String) null, label);
        }
    }

    private void addArtistAlbums(FilterableListScreen screen, RecordStoreBase cache, int oid) {
        // Looks up the artist by oid, then its albums; a link to all of the artist's tracks comes
        // first, then one row per album showing its track count.
        CellFactory cell = cache.getArtist(oid);
        ObjectVector albums = cache.listTracksByArtist(cell);
        int count = albums.count;
        navigateToIndex(48);
        navigate(cell.key, true);
        screen.addLinkWithIcon(artistTracksUrl(oid), "all_artists", 332);
        for (int i=0; i < count; ++i) {
            TrackContainer album = (TrackContainer) albums.get(i);
            String title = album.key;
            addTrackItem(screen, album, title, ITEM_FORMAT_TRACKS);
        }
        // The server link and its separator are added only when trackListUrl finds a first track
        // id for the artist.
        String url = trackListUrl(cache, cell);
        if (StringUtils.isNotEmpty(url)) {
            screen.addSeparator();
            screen.addLinkWithIcon(url, (String) null, 202);
        }
    }

    private void addArtistTracks(FilterableListScreen screen, RecordStoreBase cache, int oid) {
        CellFactory cell = cache.getArtist(oid);
        ObjectVector tracks = cache.getRecordsForQuery(cell);
        int count = tracks.count;
        navigate(cell.key, true);
        // This row has no URL; setCommand and setAction route its selection to matchesValue here,
        // which calls playShuffle.
        FormItem item = screen.addLinkWithIcon(null, "shuffle_play_all", 72);
        item.setCommand(this);
        item.setAction("com.altarel.mozart.play.shuffle.tracks");
        screen.addSeparator();
        for (int i=0; i < count; ++i) {
            MemberInfo track = (MemberInfo) tracks.get(i);
            // Each row opens the artist's track list at this track's id; the byte 3 is passed to
            // createItem as given.
            String url = TrackListScreen.buildTrackListUrl("artist", oid, track.id);
            ToggleButton button = createItem(screen, track, url, (byte) 3);
            button.setHandler(host);
        }
        String url = trackListUrl(cache, cell);
        if (StringUtils.isNotEmpty(url)) {
            screen.addSeparator();
            screen.addLinkWithIcon(url, (String) null, 202);
        }        
    }

    public final boolean matchesValue(String name, Actionable item) {
        boolean handled = true;
        // action names are compared by reference
        if ("com.altarel.mozart.play.shuffle.tracks" == name) {
            playShuffle();
        } else if ("com.altarel.mozart.tracklist.play.track" == name) {
            playTrack(item.getKind());
        } else {
            // pass the action to the parent
            handled = super.matchesValue(name, item);
        }
        return handled;
    }

    /**
     * Keeps the two actions handled in matchesValue always enabled; names are compared by
     * reference like there.
     */
    public final boolean matchesKey(String name, Actionable item) {
        boolean handled = true;
        if (name == "com.altarel.mozart.play.shuffle.tracks"
                || name == "com.altarel.mozart.tracklist.play.track") {
            item.setEnabled(true);
        } else {
            handled = super.matchesKey(name, item);
        }
        return handled;
    }

    /**
     * Plays the track at the specified index of the track list and shows the Now Playing
     * screen.
     */
    private void playTrack(int index) {
        // A null music root leads to the storage dialog instead of playback.
        if (StorageUtil.getMusicRoot() != null) {
            PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
            Labeled current = trackList.get(index);
            // The queue is restarted at index when it holds a different list or a different track
            // is selected; reselecting the current track in the same list leaves playback alone.
            boolean trackChanged = !current.equals(player.getCurrentItem());
            if (trackList != player.getQueue() || trackChanged) {
                player.play(trackList, index, false);
            }
            if (null != super.host) {
                super.host.refresh();
            }
            // Playback is resumed only for a changed track, so selecting the current track again
            // just opens Now Playing.
            if (trackChanged) {
                player.resumePlayback(true);
            }
            // navigate to Now Playing screen
            super.host.openUrl("rn1://localLib/nowPlaying");

        } else {
            // no music storage available
            StorageAwareScreen screen = (StorageAwareScreen) GameMidlet.getInstance();
            screen.showStorageDialog();
        }
    }

    /**
     * Shuffle-plays the tracks of the current artist or genre and shows the Now Playing screen.
     */
    private void playShuffle() {
        if (StorageUtil.getMusicRoot() != null) {
            RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);
            PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
            DownloadList list = null;
            // Only addArtistTracks and addGenreShuffle create the shuffle action row, so these two
            // modes are the ones that reach here from it.
            switch (mode) {
            case ARTIST_TRACKS:
                list = resolveContent("artist", objectId, cache);
                break;

            case GENRE_SHUFFLE:
                list = resolveContent("genre", objectId, cache);
                break;

            default:
            }
            // Queues the resolved list and resumes playback before switching to Now Playing.
            player.playQueue(list, -1, false, true);
            player.resumePlayback(true);
            // navigate to Now Playing screen
            super.host.openUrl("rn1://localLib/nowPlaying");

        } else {
            // no music storage available
            ((StorageAwareScreen)GameMidlet.getInstance()).showStorageDialog();
        }
    }

    private void addAllTracks(FilterableListScreen screen, RecordStoreBase cache) {
        navigateToIndex(48);
        // In TRACKS mode the rows are albums from listAllIds, each with its getUrl text as the
        // second line.
        ObjectVector albums = cache.listAllIds();
        int count = albums.count;
        for (int i=0; i < count; ++i) {
            TrackContainer album = (TrackContainer) albums.get(i);
            String title = album.key;
            album.getUrl();
            addTrackItem(screen, album, title, ITEM_FORMAT_ALBUM);
        }
    }

    private void addTrackItem(FilterableListScreen screen, TrackContainer container, String title, byte flags) {
        // The row shows the container's artwork as a square of iconSize in a one-cell grid and
        // links to the album page by the container id.
        int size = LibraryBrowser.iconSize;
        LayoutGrid icons = new LayoutGrid(0);
        icons.setCell(container.getArtwork(size, size), 0);
        DualLabelRow item = screen.addBrowserItemWithRef(AlbumPage.buildOidUrl(container.id), icons,
                buildTitle(title, null, 4));
        // The album bit is tested first, so flags with both bits give only the getUrl line; with
        // ITEM_FORMAT_TRACKS, an album of 12 items gets string 317 formatted with "12".
        if ((flags & ITEM_FORMAT_ALBUM) != 0) {
            String row2 = buildTitle(container.getUrl(), null, 3);
            item.setSecondaryText(row2);

        } else if ((flags & ITEM_FORMAT_TRACKS) != 0) {
            int count = container.size();
            String index = LocaleManager.getFormattedText(317, String.valueOf(count));
            item.setSecondaryText(index);
        }
    }

    private void addGenres(FilterableListScreen screen, RecordStoreBase cache) {
        // Each genre becomes a link built by genreArtistsUrl from its id.
        ObjectVector genres = cache.listNames();
        int i = 0;
        int count = genres.count;
        navigateToIndex(355);
        for (i=0; i < count; ++i) {
            CopyableNode genre = (CopyableNode) genres.get(i);
            String title = buildTitle(genre.key, null, 199);
            screen.addLink(genreArtistsUrl(genre.id), (String) null, title);
        }
    }

    private void addGenreAlbums(FilterableListScreen screen, RecordStoreBase cache, int oid) {
        CopyableNode genre = cache.getGenre(oid);
        ObjectVector cells = cache.getArtistsOfGenre(genre);
        int i = 0;
        int count = cells.count;
        // The title is string 193 formatted with the genre name, and a link to the genre's albums
        // precedes the artist rows.
        String title = LocaleManager.getFormattedText(193, genre.key);
        navigate(title, true);
        screen.addLinkWithIcon(genreAlbumsUrl(oid), null, 333);
        for (i=0; i < count; ++i) {
            CellFactory cell = (CellFactory) cells.get(i);
            title = buildTitle(cell.key, null, 4);
            screen.addLink(artistAlbumsUrl(cell.id), (String) null, title);
        }
        // genreListUrl makes no id check, so this link appears whenever ServerUrls returns a
        // non-empty string.
        String url = genreListUrl(cache, genre);
        if (StringUtils.isNotEmpty(url)) {
            screen.addSeparator();
            screen.addLinkWithIcon(url, (String) null, 192);
        }
    }

    private void addGenreTracks(FilterableListScreen screen, RecordStoreBase cache, int oid) {
        CopyableNode genre = cache.getGenre(oid);
        // Lists the genre's albums, each with its getUrl line, after a link to all of the genre's
        // tracks.
        ObjectVector albums = cache.listAlbumsByGenre(genre);
        int i = 0;
        int count = albums.count;
        String title = LocaleManager.getFormattedText(194, genre.key);
        navigate(title, true);
        screen.addLinkWithIcon(genreTracksUrl(oid), null, 332);
        for (i=0; i < count; ++i) {
            TrackContainer album = (TrackContainer) albums.get(i);
            title = album.key;
            album.getUrl();
            addTrackItem(screen, album, title, ITEM_FORMAT_ALBUM);
        }
        String url = genreListUrl(cache, genre);
        if (StringUtils.isNotEmpty(url)) {
            screen.addSeparator();
            screen.addLinkWithIcon(url, (String) null, 192);
        }
    }

    private void addGenreShuffle(FilterableListScreen screen, RecordStoreBase cache, int oid) {
        CopyableNode genre = cache.getGenre(oid);
        // Same layout as addArtistTracks but for a genre: a shuffle row wired to this command,
        // then one row per track using the genre track-list URL and byte 5.
        ObjectVector shuffle = cache.getTracksOfGenre(genre);
        int count = shuffle.count;
        String title = LocaleManager.getFormattedText(195, genre.key);
        navigate(title, true);
        FormItem item = screen.addLinkWithIcon(null, "shuffle_play_all", 72);
        item.setCommand(this);
        item.setAction("com.altarel.mozart.play.shuffle.tracks");
        screen.addSeparator();
        for (int i=0; i < count; ++i) {
            MemberInfo track = (MemberInfo) shuffle.get(i);
            String url = TrackListScreen.buildTrackListUrl("genre", oid, track.id);
            ToggleButton button = createItem(screen, track, url, (byte) 5);
            button.setHandler(host);
        }
        String url = genreListUrl(cache, genre);
        if (StringUtils.isNotEmpty(url)) {
            screen.addSeparator();
            screen.addLinkWithIcon(url, (String) null, 192);
        }
    }

    private void addAllTrackList(FilterableListScreen screen, RecordStoreBase cache) {
        // Keeps the resolved list in trackList, so the loop index i of each row is also that
        // track's position in trackList when playTrack reads it.
        this.trackList = resolveContent("allTracks", /* id */-1, cache);
        int size = trackList.size();
        navigateToIndex(46);
        // Here the shuffle row is a plain link to a fixed URL rather than an action handled by
        // this command.
        screen.addLinkWithIcon("rn1://localLib/shufflePlayAll", "shuffle_play_all", 72);
        screen.addSeparator();
        for (int i=0; i < size; ++i) {
            MemberInfo track = (MemberInfo) trackList.get(i);
            String url = TrackListScreen.buildTrackListUrl("allTracks", /* id */-1, track.id);
            ToggleButton button = createItem(screen, track, url, (byte) 5);
            // With this command attached, selecting a row reaches matchesValue, which turns the
            // action into playTrack.
            button.setAction("com.altarel.mozart.tracklist.play.track");
            button.setCommand(this);
            // The row's priority holds its index in trackList, and matchesValue passes it
            // back through getKind to playTrack.
            button.priority = i;
            button.setHandler(host);
        }
    }

    private void addPlaylists(FilterableListScreen screen, RecordStoreBase cache) {
        navigateToIndex(45);
        // The built-in mobile playlist always gets the first link; its label is string 345 when it
        // is empty and 114 otherwise.
        PersistentRecord mobile = LibraryBrowser.getOrCreateMobilePlaylist();
        int textId;
        if (mobile.size() == 0) {
            textId = 345;
        } else {
            textId = 114;
        }
        screen.addLinkWithIcon("rn1://localLib/playlist&builtin=mobile", null, textId);
        screen.addSeparator();
        ObjectVector playlists = cache.listAllRecords();
        int size = playlists.count;
        final int mobileId = mobile.id;
        int count = 0;
        // Other playlists are listed only if non-empty and not the mobile one; count gates the
        // separator, so five playlists, one of them mobile and two empty, give two links and a
        // separator.
        for (int i=0; i < size; ++i) {
            PersistentRecord playlist = (PersistentRecord) playlists.get(i);
            if (playlist.id != mobileId && playlist.size() > 0) {
                int id = playlist.id;
                String url = PlaylistCommand.playlistUrl(id);
                String title = playlist.key;
                screen.addLink(url, (String) null, title);
                ++count;
            }
        }
        if (count > 0) {
            screen.addSeparator();
        }
        // The rating-based auto playlist depends on the rating.support setting; the play and add
        // auto playlists are always offered.
        if (supportsRating()) {
            screen.addLinkWithIcon("rn1://localLib/playlist&auto=rate", null, 150);
        }
        screen.addLinkWithIcon("rn1://localLib/playlist&auto=play", null, 121);
        screen.addLinkWithIcon("rn1://localLib/playlist&auto=add", null, 120);
    }

    /**
     * Returns null for a cell that the cache cannot index, that is when getFirstTrackIdForArtist is negative.
     */
    private static String trackListUrl(RecordStoreBase cache, CellFactory cell) {
        // Id 0 still yields a URL; only negative ids give null.
        int id = cache.getFirstTrackIdForArtist(cell);
        return (id >= 0 ? ServerUrls.getArtistUrl(id) : null);
    }

    private static String genreListUrl(RecordStoreBase cache, CopyableNode genre) {
        String name = cache.getGenreLabel(genre);
        int id = cache.getFirstTrackIdForGenre(genre);
        return ServerUrls.getGenreUrl(id, name);
    }

    // addTrackItem flags: 1 adds the artist line, 2 adds the track count line
    private static final byte ITEM_FORMAT_ALBUM = 0x1;
    private static final byte ITEM_FORMAT_TRACKS = 0x2;

    /**
     * Passes false as the default, so rating stays off unless the setting says otherwise.
     */
    public static boolean supportsRating() {
        boolean enabled = AppConfig.getInstance().getBoolean("rating.support", false);
        return enabled;
    }

}
