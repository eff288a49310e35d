/*
 * Screen for one playlist, selected by URL arguments. setTitle2 resolves the arguments to a record
 * and a mode: 0 for an ordinary playlist, 1 for the built-in mobile playlist, 2 to 4 for the three
 * automatic lists. onEnter relies on that result to build the title and items for the mode.
 * matchesKey enables the command strings for delete, redownload and shuffle play, and matchesValue
 * carries them out. Any other command goes to LibraryBrowser.
 */
package unnamed;

public final class PlaylistCommand extends LibraryBrowser {
    private int mode;
    private PersistentRecord playlist;

    public static String playlistUrl(int id) {
        return new StringBuffer().append("rn1://localLib/playlist&oid=").append(id).toString();
    }

    public PlaylistCommand(String args) {
        super(args);
    }

    /**
     * Arguments are tried in the order oid, name, builtin, auto, and the first that resolves
     * returns. For oid, the record type chooses the same mode as the matching auto value: 10512 as
     * rate (2), 10510 as play (3), 10511 as add (4).
     */
    public final void setTitle2(String args) {
        RecordStoreBase store = (RecordStoreBase)CacheManager.getOrCreateCache(2);
        int oid;
        if ((oid = UrlUtil.getIntParameter(args, "oid", -1)) != -1) {
            try {
                playlist = store.findRecordById(oid);
                switch (playlist.type) {
                    case 10510:
                        mode = 3;
                        return;
                    case 10511:
                        mode = 4;
                        return;
                    case 10512:
                        mode = 2;
                        return;
                    default:
                        RecordEntry2 mobile;
                        // Any other record counts as the built-in playlist only when its id equals
                        // the mobile playlist's id.
                        if ((mobile = LibraryBrowser.findMobilePlaylist(false)) != null && mobile.id == oid) {
                            mode = 1;
                            return;
                        }
                        mode = 0;
                        break;
                }
                return;
            } catch (ErrorCodeException e) {
                if (e.errorCode != 60004) {
                    throw e;
                }
            }
        }
        String name;
        if ((name = UrlUtil.getParameter(args, "name")) != null) {
            playlist = store.getRecordByName(name);
            mode = 0;
            return;
        }
        String builtin;
        // Only the presence of builtin matters; its value is not read.
        if ((builtin = UrlUtil.getParameter(args, "builtin")) != null) {
            playlist = LibraryBrowser.getOrCreateMobilePlaylist();
            mode = 1;
            return;
        }
        String auto;
        if ((auto = UrlUtil.getParameter(args, "auto")) != null) {
            if ("rate".equals(auto)) {
                playlist = store.getRecordSetB();
                mode = 2;
            } else if ("play".equals(auto)) {
                playlist = store.getRecordSetA();
                mode = 3;
            } else if ("add".equals(auto)) {
                playlist = store.getRecordSetC();
                mode = 4;
            }
        }
        // Reached after the auto branch or when nothing matched. A null playlist here, for example
        // from auto=shuffle, ends with error 89992.
        if (playlist == null) {
            throw new ErrorCodeException(89992);
        }
    }

    /**
     * Titles are shown upper-case through navigate.
     */
    private void setTitleText(String text) {
        navigate(text.toUpperCase(), true);
    }

    private void setTitleRes(int res) {
        setTitleText(LocaleManager.getTextSafe(res));
    }

    public final void onEnter() {
        FilterableListScreen screen = getMenuBar();
        CacheManager.getOrCreateCache(2);
        switch (mode) {
            case 0:
                addPlaylistItems(screen);
                setTitleText(playlist.key);
                return;
            case 1:
                addBuiltinItems(screen);
                setTitleRes(114);
                return;
            case 2:
                addTrackItems(screen, 159);
                setTitleRes(119);
                return;
            case 3:
                // The play and add lists are compacted before their tracks are listed.
                playlist.compact();
                addTrackItems(screen, 185);
                setTitleRes(121);
                return;
            case 4:
                playlist.compact();
                addTrackItems(screen, 186);
                setTitleRes(120);
                return;
            default:
        }
    }

    private void addPlaylistItems(FilterableListScreen screen) {
        PersistentRecord items;
        int count;
        // The shuffle link and its separator appear only when the playlist has tracks; the delete
        // item is always added.
        if ((count = (items = playlist) == null ? 0 : items.size()) > 0) {
            FormItem shufflePlay;
            (shufflePlay = screen.addLinkWithIcon("rn1://localLib/shufflePlayAll", "shuffle_play_all", 72)).setCommand(this);
            shufflePlay.setAction("com.altarel.mozart.play.shuffle.playlisttracks");
            screen.addSeparator();
        }
        addTrackCommands(screen, items);
        if (count > 0) {
            screen.addSeparator();
        }
        screen.addIconItem("delete", 44, "com.altarel.mozart.playlist.delete", this);
        int retry;
        int textId;
        // A retryCount of exactly 1 selects text 168; any other value selects text 158.
        if ((retry = playlist.retryCount == 1 ? 1 : 0) != 0) {
            textId = 168;
        } else {
            textId = 158;
        }
        screen.addSeparator();
        screen.addTextItemById(textId);
    }

    private void addBuiltinItems(FilterableListScreen screen) {
        PersistentRecord items;
        int count;
        // Reads the mobile playlist afresh here instead of using the playlist field.
        if ((count = (items = LibraryBrowser.getOrCreateMobilePlaylist()) == null ? 0 : items.size()) > 0) {
            FormItem shufflePlay;
            (shufflePlay = screen.addLinkWithIcon("rn1://localLib/shufflePlayAll", "shuffle_play_all", 72)).setCommand(this);
            shufflePlay.setAction("com.altarel.mozart.play.shuffle.playlisttracks");
            screen.addSeparator();
        }
        addTrackCommands(screen, items);
        FilterableListScreen group;
        (group = new FlowPanel()).setStyle(IdCodec.packToken("my-library-link-group"));
        screen.addChild(group);
        TitleBarItem addTracksLink;
        (addTracksLink = group.addLinkWithIcon("rn1://localLib/playlist/addTracks&builtin=mobile", "add_tracks", 109)).setStyle(IdCodec.packToken("my-library-link-item"));
        // Remove and delete are offered only for a non-empty list; an empty list gets text 135
        // instead.
        if (count > 0) {
            TitleBarItem removeTracksLink;
            (removeTracksLink = group.addLinkWithIcon("rn1://localLib/playlist/removeTracks&builtin=mobile", "remove_tracks", 110)).setStyle(IdCodec.packToken("my-library-link-item"));
            TitledItem deleteLink;
            (deleteLink = group.addIconItem("delete_playlist", 44, "com.altarel.mozart.playlist.delete", this)).setStyle(IdCodec.packToken("my-library-link-item"));
        }
        if (count == 0) {
            screen.addTextItemById(135);
        }
    }

    private void addTrackItems(FilterableListScreen screen, int textId) {
        PersistentRecord items;
        int count;
        if ((count = (items = playlist) == null ? 0 : items.size()) > 0) {
            FormItem shufflePlay;
            (shufflePlay = screen.addLinkWithIcon("rn1://localLib/shufflePlayAll", "shuffle_play_all", 72)).setCommand(this);
            shufflePlay.setAction("com.altarel.mozart.play.shuffle.playlisttracks");
            screen.addSeparator();
        }
        addTrackCommands(screen, items);
        if (count > 0) {
            screen.addSeparator();
        }
        screen.addTextItemById(textId);
    }

    /**
     * Each track link points at the track within this playlist through buildTrackListUrl. If any
     * track reports isAbstract, a single redownload section follows the list.
     */
    private void addTrackCommands(FilterableListScreen screen, PersistentRecord items) {
        boolean anyAbstract = false;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            MemberInfo track = items.elementAt(i);
            createItem(screen, track, TrackListScreen.buildTrackListUrl("playlist", playlist.id, track.id), (byte)5);
            anyAbstract |= track.isAbstract();
        }
        if (anyAbstract) {
            screen.addSeparator();
            screen.addTextItemById(174);
            screen.addIconItem("download", 148, "com.altarel.mozart.playlist.redownload", this);
        }
    }

    public final boolean matchesKey(String command, Actionable item) {
        // Commands are compared by reference, so only these same string literals, which Java
        // interns, are recognised; an equal string built at run time falls through to the
        // superclass. A recognised command enables the item and returns true.
        if ("com.altarel.mozart.playlist.delete" != command && "com.altarel.mozart.playlist.redownload" != command) {
            if ("com.altarel.mozart.play.shuffle.playlisttracks" != command) {
                return super.matchesKey(command, item);
            } else {
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
        return true;
    }

    public final boolean matchesValue(String command, Actionable item) {
        if ("com.altarel.mozart.playlist.delete" == command) {
            deletePlaylist(playlist);
        } else if ("com.altarel.mozart.playlist.redownload" == command) {
            redownloadPlaylist(playlist);
        } else {
            if ("com.altarel.mozart.play.shuffle.playlisttracks" != command) {
                return super.matchesValue(command, item);
            }
            playShuffled();
        }
        return true;
    }

    /**
     * Queues the playlist's resolved content, resumes playback and then opens the now-playing
     * screen, in that order.
     */
    private void playShuffled() {
        RecordStoreBase store = (RecordStoreBase)CacheManager.getOrCreateCache(2);
        PlayQueue player = (PlayQueue)CacheManager.getOrCreateCache(5);
        player.playQueue(resolveContent("playlist", playlist.id, store), -1, false, true);
        player.resumePlayback(true);
        host.openUrl("rn1://localLib/nowPlaying");
    }

    private static PlayQueue currentPlayer() {
        return (PlayQueue)CacheManager.getOrCreateCache(5);
    }

    /**
     * When the player's queue is this playlist, the queue is cleared before the record is deleted;
     * the view then goes to the playlists list.
     */
    private void deletePlaylist(PersistentRecord playlist) {
        RecordStoreBase store = (RecordStoreBase)CacheManager.getOrCreateCache(2);
        PlayQueue player;
        if (playlist.equals((player = currentPlayer()).getQueue())) {
            player.clearQueue();
        }
        store.deletePlaylist(playlist);
        host.navigate("rn1://localLib/playlists", null, 1);
    }

    /**
     * Builds one URL from all of the playlist's elements and opens it.
     */
    private void redownloadPlaylist(PersistentRecord playlist) {
        CacheManager.getOrCreateCache(2);
        String url = ServerUrls.getRedownloadUrl(playlist.elements());
        host.openUrl(url);
    }
}
