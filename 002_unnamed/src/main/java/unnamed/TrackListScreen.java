/*
 * Shows one track in a header of three text rows, a position row and cover art, with footer and
 * header commands to open the track's list or artist page, toggle shuffle or repeat, add the track
 * to a playlist, or delete it. setTitle2 picks the track and its list from the play queue or from
 * url parameters, and setRunning applies them to the header and registers the screen with the
 * queue, download manager and player. Events from those sources are moved to the UI thread by
 * onEvent and applied by onEventMain. A delete goes from the dialog to handle, then playTrack,
 * addTrackToQueue and openTrackInLibrary.
 */
package unnamed;

/**
 * This view shows the following:
 * - Current track art
 * - Current track information
 * - Current track position / play index.
 * - Footer buttons: Track list, Artist, Add to playlist, Shuffle, Repeat,
 *   Delete, Exit, Home.
 * 
 * Header menu items: 
 * - Go To List 
 * - Go To Artist Page 
 * - Add to playlist 
 * - Delete
 */
public final class TrackListScreen extends LibraryBrowser implements DialogCommandListener,
        EventListener {

    /**
     * Action ids shared by the footer items and the header menu. matchesKey and matchesValue
     * compare them with ==, so an action must arrive as this same string instance; an equal but
     * distinct string falls through to the superclass.
     */
    private static final String CMD_TRACK_LIST_FILTER = "com.altarel.mozart.track.view.tracklist";
    private static final String CMD_ARTIST_FILTER = "com.altarel.mozart.track.more.artist";
    private static final String CMD_SHUFFLE_FILTER = "com.altarel.mozart.track.shuffle";
    private static final String CMD_REPEAT_FILTER = "com.altarel.mozart.track.repeat";
    private static final String CMD_PLAYLIST_FILTER = "com.altarel.mozart.track.playlist.addedit";
    private static final String CMD_DELETE_FILTER = "com.altarel.mozart.track.delete";

    /**
     * Shared services, each fetched once in the constructor from CacheManager.getOrCreateCache by
     * a fixed index.
     */
    private final PlayQueue playbackManager;
    private final ChannelManager playlistManager;
    private final DownloadManager cacheManager;
    private final RecordStoreBase libraryManager;
    private final MediaPlayer player;

    /**
     * Built by the first onEnter and null before it. updateHeader uses it without a null check, so
     * onEnter must run before any setCurrentTrack call.
     */
    private Task headerView;

    private MemberInfo currentTrack;
    /**
     * Index of currentTrack inside pendingTrackList, recorded by setCurrentTrack; onEventMain
     * compares it with a new index to pick the animation direction.
     */
    private int currentTrackIndex = -1;
    private DownloadList currentTrackList;
    /**
     * The list last passed to setCurrentTrack. Event 1201 compares it with the live queue by
     * reference, so indexes are compared only within the same list.
     */
    private DownloadList pendingTrackList;

    /**
     * Url of the owning list; a null or empty value disables the track-list command.
     */
    private String listUrl;

    /**
     * -1 means no id. For albums, -1 makes createTrackList build a one-track list and buildListUrl
     * return null.
     */
    private int listId = -1;
    private String listType;
    /**
     * Stored from player.getMediaTime when the screen stops running, reset to 0 whenever the track
     * changes, and handed to startPlayback by seekToCurrentTrack.
     */
    private long savedPosition; // position to resume playback from

    /**
     * Footer artist button; setCurrentTrack sets its flags to 127 or 0 depending on whether an
     * artist url exists.
     */
    private MenuItem artistFooterButton;
    /**
     * Header menu item for the artist page; setCurrentTrack hides it while there is no artist url.
     */
    private CaptionedItem artistButton;

    /**
     * Set from outside. While true, setRunning keeps the stored track instead of taking the
     * queue's current item, and setActivated may restart the stored track and clear the flag.
     */
    public volatile boolean pendingReload;

    public TrackListScreen(String title) {
        super(title);

        this.player = (MediaPlayer) CacheManager
                .getOrCreateCache(6);
        this.playbackManager = (PlayQueue) CacheManager
                .getOrCreateCache(5);
        this.playlistManager = (ChannelManager) CacheManager
                .getOrCreateCache(13);
        this.cacheManager = (DownloadManager) CacheManager
                .getOrCreateCache(0);
        this.libraryManager = (RecordStoreBase) CacheManager
                .getOrCreateCache(2);

        setShown(false);
    }

    public static String buildTrackListUrl(String listType, int id, int itemId) {
        StringBuffer buf = new StringBuffer("rn1://localLib/showTrack?");
        buf.append("tltype=").append(listType);
        buf.append('&');
        buf.append("tlid=").append(id);
        buf.append('&');
        buf.append("oid=").append(itemId);
        return buf.toString();
    }

    /**
     * Sets the track list associated with this screen.
     * 
     * @param url
     *            deserialized url containing parameters pointing to a track
     *            list.
     */
    public final void setTitle2(String url) {
        // A missing or negative oid means the screen follows the play queue; otherwise the track
        // is loaded by id. With the example url above, the else branch runs with listType "album"
        // and listId 12.
        int oid = UrlUtil.getIntParameter(url, "oid", -1);
        if (oid < 0) {
            MemberInfo currentTrack = (MemberInfo) playbackManager
                    .getCurrentItem();
            // The resume position is reset only when the track differs, so reopening the same
            // track keeps where it stopped.
            if (this.currentTrack == null || !this.currentTrack.equals(currentTrack)) {
                this.savedPosition = 0;
                this.libraryManager.resolveNames(currentTrack, true, true, true);
            }

            this.currentTrack = currentTrack;
            this.currentTrackList = playbackManager.getQueue();

            // The type, id and url are read from the queue owner under the same keys that
            // setCurrentTrack reads.
            this.listUrl = currentTrackList.getOwner().getString(10001);
            this.listId = currentTrackList.getOwner().getInt(10002, -1);
            this.listType = currentTrackList.getOwner().getString(10003);
        } else {
            MemberInfo currentTrack = libraryManager.getTrack(oid, false);
            if (this.currentTrack == null || !this.currentTrack.equals(currentTrack)) {
                this.savedPosition = 0;
            }
            this.currentTrack = currentTrack;

            listType = UrlUtil.getParameter(url, "tltype");
            listId = UrlUtil.getIntParameter(url, "tlid", -1);

            // The list url is rebuilt from type and id, so the track-list command opens the list
            // page and not this screen's own url.
            listUrl = buildListUrl(listType, listId);
            currentTrackList = createTrackList(listType, listId, listUrl);
        }
    }

    /**
     * Picks the track source by listType. An unknown type leaves the list null, and null is what
     * the method returns. The list is tagged with the same type, id and url in every case.
     */
    private DownloadList createTrackList(String listType, int listId,
            String listUrl) {
        DownloadList list = null;
        if ("album".equals(listType)) {
            if (listId == -1) {
                list = ElementList.fromElement(currentTrack);
            } else {
                list = libraryManager.getAlbumById(listId);
            }
        } else if ("playlist".equals(listType)) {
            PersistentRecord pl = libraryManager
                    .getPlaylist(listId);
            // Secure-type playlists go through ElementList.copyOf; other playlists are used as
            // returned.
            list = (pl.isSecureType() ? (DownloadList) ElementList.copyOf(pl) : pl);
        } else if ("allTracks".equals(listType)) {
            list = ElementList.fromStream(libraryManager.listDeleted());
        } else if ("genre".equals(listType)) {
            list = ElementList.fromStream(libraryManager
                    .getTracksOfGenre(libraryManager.getGenre(listId)));
        } else if ("artist".equals(listType)) {
            list = ElementList.fromStream(libraryManager
                    .getRecordsForQuery(libraryManager.getArtist(listId)));
        }

        // tag the returned list
        LibraryBrowser.tagContent(list, listType, listId, listUrl);

        return list;
    }

    /**
     * Clears earlier commands first, so a repeated load does not add duplicates. It then adds
     * eight footer commands: six handled by this screen, exit handled by the application instance
     * and home handled by host.
     */
    public final void onLoad() {
        clearCommands();

        MenuItem item;
        item = new MenuItem(LocaleManager.getTextSafe(149),
                7, -90);
        ThemeImages.loadImages(
                "touch/footer_view_tracklist", null, item);
        item.action = CMD_TRACK_LIST_FILTER;
        item.listener = this;
        addCommand(item);

        // The reference is kept so setCurrentTrack can change the button's flags when the artist
        // url appears or disappears.
        item = artistFooterButton = new MenuItem(
                LocaleManager.getTextSafe(202),
                7, -20);
        ThemeImages
                .loadImages(
                        "touch/footer_to_artist_page",
                        null, item);
        item.action = CMD_ARTIST_FILTER;
        item.listener = this;
        addCommand(item);

        item = new MenuItem(LocaleManager.getTextSafe(111),
                7, -60);
        ThemeImages.loadImages("touch/footer_add_playlist",
                null, item);
        item.action = CMD_PLAYLIST_FILTER;
        item.listener = this;
        addCommand(item);

        item = new MenuItem(LocaleManager.getTextSafe(334),
                7, -80);
        ThemeImages.loadImages("touch/footer_shuffle",
                null, item);
        item.action = CMD_SHUFFLE_FILTER;
        item.listener = this;
        addCommand(item);

        item = new MenuItem(LocaleManager.getTextSafe(335),
                7, -70);
        ThemeImages.loadImages("touch/footer_repeat", null,
                item);
        item.action = CMD_REPEAT_FILTER;
        item.listener = this;
        addCommand(item);

        item = new MenuItem(LocaleManager.getTextSafe(36),
                7, -30);
        ThemeImages.loadImages("touch/footer_delete_track",
                null, item);
        item.action = CMD_DELETE_FILTER;
        item.listener = this;
        addCommand(item);

        // The exit item gets a normal image set and an overlay set for the option menu, and its
        // hint repeats its title.
        item = new MenuItem(LocaleManager.getTextSafe(86),
                7, 1, "mobile.ui.exit",
                GameMidlet.getInstance());
        LayoutGrid exitButtons = ThemeImages
                .getImageSetByName("touch/footer_exit");
        LayoutGrid optionMenuExitButton = ThemeImages
                .getImageSetByName("touch/option_menu_exit");
        item.setImages(exitButtons);
        item.setOverlayImages(optionMenuExitButton);
        item.hint = item.getTitle();
        addCommand(item);

        item = new MenuItem(LocaleManager.getTextSafe(65),
                2, -100, "com.altarel.mobile.ui.browser.home", host);
        ThemeImages.loadImages("touch/footer_home", null, item);
        item.hint = item.getTitle();
        addCommand(item);
    }

    /**
     * Only the first call builds the header and navigates; later calls return at once because
     * headerView is set.
     */
    public final void onEnter() {
        if (this.headerView != null) {
            return;
        }

        headerView = createHeaderView(getMenuBar());
        navigate(LocaleManager.getTextSafe(33), false);
    }

    /**
     * The header menu repeats four footer actions: track list, artist, add to playlist and delete.
     * Shuffle and repeat are reachable only from the footer. The task is attached to the menu bar
     * before it is returned.
     */
    private Task createHeaderView(FilterableListScreen menuBar) {
        Task headerView = UiFactory.createTask();
        headerView.setDisplayMode(1);

        Menu menu = UiFactory.createMenu();
        menu.createItem(LocaleManager.getTextSafe(149),
                CMD_TRACK_LIST_FILTER, this);
        this.artistButton = menu.createItem(LocaleManager.getTextSafe(202),
                CMD_ARTIST_FILTER, this);
        menu.createItem(LocaleManager.getTextSafe(111),
                CMD_PLAYLIST_FILTER, this);
        menu.createItem(LocaleManager.getTextSafe(36),
                CMD_DELETE_FILTER, this);
        headerView.setMenu(menu);

        menuBar.addChild(headerView);

        return headerView;
    }

    /**
     * Refreshes a command's enabled state or title. It returns true for the six ids handled here
     * and passes any other id to the superclass.
     */
    public final boolean matchesKey(String id, Actionable item) {
        if (CMD_TRACK_LIST_FILTER == id) {
            item.setEnabled(StringUtils.isNotEmpty(listUrl));
        } else if (CMD_DELETE_FILTER == id) {
            item.setEnabled(currentTrack != null);
        } else if (CMD_ARTIST_FILTER == id) {
            item.setEnabled(StringUtils.isNotEmpty(getArtistUrl()));
        } else if (CMD_SHUFFLE_FILTER == id) {
            updateShuffleItem(item);
        } else if (CMD_REPEAT_FILTER == id) {
            updateRepeatItem(item);
        } else if (CMD_PLAYLIST_FILTER == id) {
            // Enabled when there is a track and either no mobile playlist is found or the playlist
            // lacks that track. For example, a playlist that already holds the track disables the
            // command, so the same track is not added twice.
            PersistentRecord playlist = findMobilePlaylist(false);

            item
                    .setEnabled(currentTrack != null
                            && ((playlist != null && !playlist
                                    .containsItem(currentTrack)) || playlist == null));
        } else {
            return super.matchesKey(id, item);
        }

        return true;
    }

    /**
     * The title switches between two strings by hasAutoContinue, so the label follows the current
     * state. The item stays enabled even when toggleShuffle would ignore the click.
     */
    private void updateShuffleItem(Actionable item) {
        int resId = playbackManager.hasAutoContinue() ? 336
                : 334;
        ((MenuItem) item).setTitle(LocaleManager.getTextSafe(resId));
        item.setEnabled(true);
    }

    /**
     * Same pattern as the shuffle item, keyed on isRepeat.
     */
    private void updateRepeatItem(Actionable item) {
        int resId = playbackManager.isRepeat() ? 337
                : 335;
        ((MenuItem) item).setTitle(LocaleManager.getTextSafe(resId));
        item.setEnabled(true);
    }

    /**
     * Runs the action for a clicked command, with the same == dispatch rule as matchesKey.
     */
    public final boolean matchesValue(String id, Actionable item) {
        if (CMD_TRACK_LIST_FILTER == id) {
            openTrackList();
        } else if (CMD_ARTIST_FILTER == id) {
            openArtistPage();
        } else if (CMD_SHUFFLE_FILTER == id) {
            toggleShuffle();
        } else if (CMD_REPEAT_FILTER == id) {
            toggleRepeat();
        } else if (CMD_DELETE_FILTER == id) {
            confirmDelete();
        } else if (CMD_PLAYLIST_FILTER == id) {
            addToPlaylist();
        } else {
            return super.matchesValue(id, item);
        }

        return true;
    }

    private void openTrackList() {
        host.openUrl(listUrl);
    }

    private void openArtistPage() {
        String artistUrl = getArtistUrl();
        if (StringUtils.isNotEmpty(artistUrl)) {
            host.openUrl(artistUrl);
        }
    }

    /**
     * A sourceIndex of -1 yields null, which disables the artist footer command and hides the
     * header artist item.
     */
    private String getArtistUrl() {
        int sid = currentTrack.sourceIndex;
        return (sid != -1 ? ServerUrls.getArtistUrl(sid) : null);
    }

    /**
     * The new state is the inverse of hasAutoContinue. It is applied only while the queue is
     * playing and getPlayMode returns 0; otherwise the click changes nothing.
     */
    private static void toggleShuffle() {
        PlayQueue playbackManager = (PlayQueue) CacheManager
                .getOrCreateCache(5);
        boolean enabled = !playbackManager.hasAutoContinue();

        // only in normal play mode
        if (playbackManager.isPlaying()
                && playbackManager.getPlayMode() == 0) {
            playbackManager.setShuffle(enabled);
        }
    }

    /**
     * Flips isRepeat under the same playing and play-mode 0 condition as toggleShuffle.
     */
    private static void toggleRepeat() {
        PlayQueue playbackManager = (PlayQueue) CacheManager
                .getOrCreateCache(5);
        boolean enabled = !playbackManager.isRepeat();

        // only in normal play mode
        if (playbackManager.isPlaying()
                && playbackManager.getPlayMode() == 0) {
            playbackManager.setRepeat(enabled);
        }
    }

    /**
     * The playlist is saved right after the add, so the change is stored at once.
     */
    private void addToPlaylist() {
        PersistentRecord pl = getOrCreateMobilePlaylist();
        pl.addItem(currentTrack);
        libraryManager
                .savePlaylist(pl, false);
    }

    private void confirmDelete() {
        showDeleteDialog(false);
    }

    /**
     * The dialog's initial value comes from config "drm.delete", which defaults to true, and
     * handle receives it back as a Boolean. The extra note appears only when that value is false
     * and showDrmNote is true; confirmDelete passes false.
     */
    private void showDeleteDialog(boolean showDrmNote) {
        AppConfig config = AppConfig.getInstance();
        boolean selected = config.getBoolean("drm.delete", true);

        DialogForm dlg = UiFactory.createDialog(2);
        dlg.callback = this;
        dlg.setTitle(LocaleManager.getTextSafe(161));
        if (!selected && showDrmNote) {
            dlg.appendMessage(LocaleManager.getTextSafe(189));
        }
        dlg.appendMessage(LocaleManager.getTextSafe(170));
        // Button ids 0 and 1; handle acts only on id 0.
        dlg.addButton(LocaleManager.getTextSafe(87), 4, 0);
        dlg.addButton(LocaleManager.getTextSafe(88),
                5, 1);
        dlg.showInternal(StringUtils.boxBoolean(selected));
    }

    /**
     * For button id 0, the dialog's Boolean value becomes the delete flag for playTrack. The
     * dialog is dismissed for every button.
     */
    public final void handle(DialogForm dlg, int id, Object value) {
        if (id == 0) {
            boolean deleteFile = ((Boolean) value).booleanValue();
            playTrack(currentTrack, deleteFile);
        }

        dlg.dismiss();
    }

    /**
     * Any non-zero player state counts, including state 3, which playTrack records as paused, as
     * long as the player's media object equals the track.
     */
    private static boolean isCurrentTrackPlaying(Labeled track,
            MediaPlayer player) {
        int state = player.getState();

        if (state != 0
                && track.equals((player.getMediaObject()))) {
            return true;
        }

        return false;
    }

    /**
     * If the track is loaded in the player, the delete waits for player event 606 after playback
     * is stopped; otherwise it runs at once. The listener is added before stopPlayback so the
     * event cannot be missed.
     */
    private void playTrack(MemberInfo track, boolean delete) {
        MediaPlayer activePlayer = (MediaPlayer) CacheManager
                .getOrCreateCache(6);
        if (isCurrentTrackPlaying(track, activePlayer)) {
            final MediaPlayer player = activePlayer;
            final MemberInfo playingTrack = track;
            // Carries the dialog's delete flag into addTrackToQueue's addToLibrary parameter.
            final boolean resumeOnLoad = delete;
            final String type = listType;
            final String url = listUrl;
            final int id = listId;
            // The index and the paused state are captured before the delete changes the list and
            // stops the player.
            final int index = currentTrackList.indexOf(track);
            final boolean paused = this.player.getState() == 3;

            player.addListener(new EventListener() {
                public final void onEvent(int eventId, Flag source, Object event,
                        Object data) {
                    if (eventId == 606) {
                        // Removing itself first makes the listener run only once.
                        player.removeListener(this);

                        // post a delete task
                        addTrackToQueue(playingTrack, resumeOnLoad, true);

                        DownloadList list = null;

                        try {
                            // Error 60004 is absorbed and leaves list null, so the queue is not
                            // rebuilt; any other error code is thrown again.
                            list = createTrackList(type, id, url);
                        } catch (ErrorCodeException err) {
                            if (err.errorCode != 60004) {
                                throw err;
                            }
                        }

                        // Playback is resumed when it was running (not paused) before the delete.
                        boolean resume = !paused;

                        if (list != null) {
                            currentTrackList = list;

                            // Restarts at the same index, clamped to the shorter list. For
                            // example, deleting the fifth of five tracks gives min(4, 3) = 3, the
                            // new last track. An empty list gives -1, which clears the queue and
                            // cancels the resume.
                            int index2 = Math.min(index, list.size() - 1);
                            if (index2 >= 0) {
                                playbackManager.play(currentTrackList, index2,
                                        false);
                            } else {
                                resume = false;
                                playbackManager.clearQueue();
                            }
                        }

                        openTrackInLibrary(playingTrack);

                        if (resume) {
                            playbackManager.resumePlayback(false);
                        }
                    }
                }
            });

            this.playbackManager.stopPlayback();
        } else {
            // Post the delete task right away
            addTrackToQueue(track, delete, true);
            // The track is not in the player, so it is deleted and the library page opened with no
            // wait.
            openTrackInLibrary(track);
        }
    }

    /**
     * Starts a new session and pushes the homepage and usually my-library urls before navigating,
     * so going back passes through them. album, allTracks, playlist and genre lists go to their
     * own pages. Other types, and albums that are empty or not found, look up the artist by
     * prefixA. A miss ends on my-library with only the homepage pushed.
     */
    private void openTrackInLibrary(MemberInfo track) {
        RecordStoreBase library = (RecordStoreBase) CacheManager
                .getOrCreateCache(2);
        Messenger dispatch = this.host;
        dispatch.setNewSession(true);

        if ("album".equals(listType)) {
            int sid = track.slot;
            // The album is found from track.slot and used only when it exists and holds at least
            // one track.
            TrackContainer album = library.getTrackForPlaylistPosition(sid);
            if (album != null && album.size() > 0) {
                dispatch.pushUrl(ServerUrls.getHomepageUrl());
                dispatch.pushUrl("rn1://localLib/myLibrary");
                dispatch.navigate(AlbumPage.buildSidUrl(sid), null,
                        1);
                return;
            }
        } else if ("allTracks".equals(listType)) {
            dispatch.pushUrl(ServerUrls.getHomepageUrl());
            dispatch.pushUrl("rn1://localLib/myLibrary");
            dispatch.navigate("rn1://localLib/tracks", null,
                    1);
            return;
        } else if ("playlist".equals(listType) || "genre".equals(listType)) {
            dispatch.pushUrl(ServerUrls.getHomepageUrl());
            dispatch.pushUrl("rn1://localLib/myLibrary");
            dispatch.navigate(listUrl, null, 1);
            return;
        }

        // Check if Artist page or all tracks
        ObjectVector list = null;
        // Stays 0 when no artist matches; it is used only when a non-empty list was found.
        int artistId = 0;

        String artist = track.prefixA;
        ObjectVector artists = library.listPending();
        // Scans from the end and stops at the first entry whose key equals the track's prefixA. If
        // several entries match, the last one in the vector wins. A null prefixA matches no entry.
        for (int i = artists.count - 1; i >= 0; i--) {
            CellFactory item = (CellFactory) artists.get(i);
            if (artist != null && artist.equals(item.key)) {
                list = library.getRecordsForQuery(item);
                artistId = item.id;
                break;
            }
        }

        // A null or empty artist record list falls through to the plain my-library page.
        if (list != null && list.count > 0) {
            dispatch.pushUrl(ServerUrls.getHomepageUrl());
            dispatch.pushUrl("rn1://localLib/myLibrary");
            dispatch.navigate(LibraryBrowseCommand
                    .artistAlbumsUrl(artistId), null,
                    1);
            return;
        }
        dispatch.pushUrl(ServerUrls.getHomepageUrl());
        dispatch.navigate("rn1://localLib/myLibrary", null,
                1);
    }

    /**
     * Cancels any live download of the track, then deletes it through deleteTracks and returns
     * that call's id, or 0 after a failure. With retry true a failure triggers one more attempt
     * with retry false; a second failure reports ErrorCodeException 69998 to the application, so
     * at most two attempts run.
     */
    public final long addTrackToQueue(MemberInfo track, boolean addToLibrary,
            boolean retry) {
        DownloadManager cacheManager = (DownloadManager) CacheManager
                .getOrCreateCache(0);
        long id = 0;

        // check for a corresponding task or cache entry before deleting
        DownloadItem download = cacheManager.getRecord(track.position);
        DownloadTask task;

        // The task is looked up by the download record's downloadId field, so a record without a
        // live task is left untouched. Failures while cancelling or writing are ignored, so the
        // store below still runs.
        if (download != null
                && (task = cacheManager.findById(download.downloadId)) != null) {
            // cancel and delete download
            try {
                cacheManager.cancelTask(task, false);
                cacheManager.writeRecord(download);
            } catch (Exception ignore) {

            }
        }

        try {
            // A failed file delete keeps the track's record (and reports 60007) when the caller asks
            // for it, or when the track is not an annotation or volatile item. The flag passed in
            // from the delete dialog can only widen this.
            boolean effectiveAdd = addToLibrary || !track.isAnnotationOrVolatile();

            ObjectVector tracks = new ObjectVector(1);
            tracks.add(track);

            // Blocks the calling thread for 250 ms before each attempt, so a retried call waits
            // twice.
            StringUtils.sleep(250L);

            id = libraryManager.deleteTracks(tracks, false, effectiveAdd);
        } catch (Exception e) {
            if (retry) {
                addTrackToQueue(track, addToLibrary, false);
            } else {
                GameMidlet
                        .getInstance().onError(new ErrorCodeException(69998));
            }
        }

        return id;
    }

    /**
     * Maps type and id to the list page url. For example, "allTracks" gives the fixed tracks url
     * for any id. An album with id -1, or an unknown type, gives null, which disables the
     * track-list command.
     */
    private static String buildListUrl(String listType, int listId) {
        String listUrl = null;

        if ("album".equals(listType)) {
            if (listId == -1) {
                listUrl = null;
            } else {
                listUrl = AlbumPage.buildOidUrl(listId);
            }
        } else if ("playlist".equals(listType)) {
            listUrl = PlaylistCommand.playlistUrl(listId);
        } else if ("allTracks".equals(listType)) {
            listUrl = "rn1://localLib/tracks";
        } else if ("genre".equals(listType)) {
            listUrl = LibraryBrowseCommand.genreTracksUrl(listId);
        } else if ("artist".equals(listType)) {
            listUrl = LibraryBrowseCommand.artistTracksUrl(listId);
        }

        return listUrl;
    }

    /**
     * Prefers the playlist manager's current list and falls back to the queue position and size.
     * Positions are 1-based: index 2 of 10 gives "3/10". A track not in the list gives 0 and an
     * empty list gives total 0; either returns null.
     */
    private String getTrackPositionText() {
        int index;
        int total;
        String positionText = null;

        DownloadList currentList = playlistManager.getCurrent();
        if (currentList != null) {
            index = currentList.indexOf(currentTrack) + 1;
            total = currentList.size();
        } else {
            index = playbackManager.getPosition() + 1;
            total = playbackManager.getQueueSize();
        }
        if (index > 0 && total > 0) {
            positionText = String.valueOf(index) + "/"
                    + String.valueOf(total);
        }

        return positionText;
    }

    /**
     * The track and list must be non-null, since both are dereferenced. The resume position resets
     * when the tracks differ by equals, while names are resolved again whenever the instance
     * differs. The list and index are recorded before the header update for the next 1201 event.
     */
    private void setCurrentTrack(MemberInfo track, DownloadList list) {
        if (!track.equals(currentTrack)) {
            savedPosition = 0;
        }

        if (currentTrack != track) {
            libraryManager.resolveNames(track, true, true, true);
        }
        pendingTrackList = list;
        currentTrackIndex = list.indexOf(track);

        currentTrack = track;
        currentTrackList = list;
        listType = list.getOwner().getString(10003);
        listId = list.getOwner().getInt(10002, -1);
        listUrl = list.getOwner().getString(10001);
        
        // Needs headerView, so onEnter must already have built it.
        updateHeader();
        
        // Update artist menu items
        boolean artistAvailable = StringUtils.isNotEmpty(getArtistUrl());
        if (artistFooterButton != null) {
            artistFooterButton.setFlagsRaw(artistAvailable ? 127 : 0);
        }
        if (artistButton != null) {
            // The button is hidden while no artist url exists.
            artistButton.setHidden(!artistAvailable);
        }
    }

    /**
     * Empty fields are replaced with bracketed localized placeholders, so each of rows 0 to 2
     * always shows text. Row 4 shows the position and row 3 is not set here. Cover art size comes
     * from config, defaulting to 140 by 140, and loading starts before the bitmap is attached.
     */
    private void updateHeader() {
        // update the header
        if (currentTrack == null) {
            headerView.setHidden(true);
        } else {
            String line1 = currentTrack.prefixA;
            String line2 = currentTrack.key;
            String line3 = currentTrack.prefixB;

            line1 = StringUtils.isNotEmpty(line1) ? line1 : AppInfo
                    .bracket(LocaleManager.getTextSafe(3));
            line2 = StringUtils.isNotEmpty(line2) ? line2 : AppInfo
                    .bracket(LocaleManager.getTextSafe(2));
            line3 = StringUtils.isNotEmpty(line3) ? line3 : AppInfo
                    .bracket(LocaleManager.getTextSafe(4));

            headerView.setTrackInfo(currentTrack, currentTrackList);
            headerView.setRow(0, line1);
            headerView.setRow(1, line2);
            headerView.setRow(2, line3);
            headerView.setRow(4, getTrackPositionText());
            AppConfig config = AppConfig.getInstance();
            int thumbWidth = config.getInt("album.cover.width", 140);
            int thumbHeight = config.getInt("album.cover.height", 140);
            Bitmap coverArt = currentTrack.findMember(thumbWidth,
                    thumbHeight);
            coverArt.startLoad();
            headerView.setArtwork(coverArt);
            headerView.refresh();
            headerView.setHidden(false);
        }
    }

    /**
     * Stops playback, queues the list at the track's index and starts from savedPosition, so the
     * track resumes where the screen last stopped. A track not in the list leaves playback as it
     * is.
     */
    private void seekToCurrentTrack() {
        int index = currentTrackList.indexOf(currentTrack);

        if (index >= 0) {
            playbackManager.stopPlayback();
            playbackManager.play(currentTrackList, index, false);
            playbackManager.startPlayback(true, savedPosition);
        } else {
            System.out.println("WTF");
        }
    }

    /**
     * A track counts as cached when the download manager holds any record for its position.
     */
    private boolean isCurrentTrackCached() {
        if (currentTrack == null) {
            return false;
        }

        DownloadItem cacheRecord = cacheManager
                .getRecord(currentTrack.position);
        return (cacheRecord != null ? true : false);
    }

    /**
     * On stop, the media time is saved first, then the screen unregisters from all three sources
     * and pauses input. On start, the queue's current item is taken when the queue is playing and
     * no reload is pending; otherwise the stored track is applied again, which needs currentTrack
     * to be non-null. Listeners are registered only after the header is updated.
     */
    public final void setRunning(boolean running) {
        super.setRunning(running);

        if (!running) {
            savedPosition = player.getMediaTime();
            playbackManager.removeListener(this);
            cacheManager.removeSink(this);
            player.removeListener(this);

            GameMidlet
                    .getInstance().pauseInput();
        } else {
            Labeled currentItem = playbackManager.getCurrentItem();

            if (!pendingReload && playbackManager.isPlaying() && currentItem instanceof MemberInfo) {
                DownloadList currentQueue = playbackManager.getQueue();
                setCurrentTrack((MemberInfo) currentItem, currentQueue);
            } else {
                setCurrentTrack(currentTrack, currentTrackList);
            }

            playbackManager.addListener(this);
            cacheManager.addSink(this);
            player.addListener(this);

            // While the page runs, the footer shows its buttons (begun here, ended on leaving,
            // as dialogs and frames do).
            GameMidlet.getInstance().resetInput();
        }
    }

    /**
     * With a reload pending, a cached track leaves the flag set for a later activation. Otherwise
     * the flag is cleared, and the track is restarted from savedPosition unless it is already
     * loaded in the player.
     */
    public final void setActivated(boolean activated) {
        super.setActivated(activated);

        if (activated && pendingReload) {
            if (isCurrentTrackCached()) {
                // do nothing...
            } else {
                // Do partial reload.
                pendingReload = false;
                if (!isCurrentTrackPlaying(currentTrack, player)) {
                    seekToCurrentTrack();
                }
            }
        }
    }

    /**
     * May be called from any thread. The five handled ids are posted to the UI thread with their
     * arguments copied into the runnable; all other ids are ignored.
     */
    public final void onEvent(final int id, Flag type,
            final Object arg, final Object arg2) {
        switch (id) {
        case 1201:
        case 1203:
        case 1204:
        case 1205:
        case 1206:
            // Update UI
            GameMidlet.getInstance().runOnUi(new Runnable() {
                private final int eventId = id;
                private final Object val1 = arg;
                private final Object val2 = arg2;

                public final void run() {
                    onEventMain(eventId, val1);
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the UI thread. Event 1201 animates only if the queue is the same list instance last
     * shown and the index changed; the direction is forward when the new index is smaller. For
     * example, index 5 moving to 4 animates forward. 1204 and 1205 always animate, forward only
     * for 1205. 1203 updates without animation, and 1206 refreshes only the position row.
     */
    public final void onEventMain(int id, Object arg) {
        switch (id) {
        case 1201: {
            DownloadList currentQueue = playbackManager.getQueue();
            MemberInfo newTrack = (MemberInfo) arg;
            int newIndex = currentQueue.indexOf(newTrack);

            boolean animated = false;
            boolean forward = false;

            if (pendingTrackList == currentQueue) {
                animated = currentTrackIndex != newIndex;
                forward = newIndex < currentTrackIndex;
            }

            if (animated) {
                headerView.animateChange(forward);
            }

            setCurrentTrack(newTrack, currentQueue);
            break;
        }
        case 1203: {
            setCurrentTrack((MemberInfo) arg, playbackManager.getQueue());
            break;
        }
        case 1204:
        case 1205: {
            headerView.animateChange(id == 1205);

            setCurrentTrack((MemberInfo) arg, playbackManager.getQueue());
            break;
        }
        case 1206: {
            if (currentTrack != null) {
                headerView.setRow(4, getTrackPositionText());
            }
            break;
        }

        default:
            break;
        }
    }
}
