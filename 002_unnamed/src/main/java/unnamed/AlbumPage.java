package unnamed;

/**
 * Page of one album of the local library: the artist as heading and the album's tracks, each
 * opening the track in the album's track list. The album is given by its record id
 * ("album&oid="), by the id its tracks carry from the store ("album&sid=") or by its name
 * ("expandAlbum&name=").
 */
public final class AlbumPage extends LibraryBrowser {
    /**
     * Every row created in onEnter gets this menu as its handler.
     */
    private final Menu menu;
    private TrackContainer album;

    public AlbumPage(String url, Menu menu) {
        super(url);
        this.menu = menu;
    }

    public static String buildOidUrl(int albumId) {
        return "rn1://localLib/album&oid=" + albumId;
    }

    public static String buildSidUrl(int sid) {
        return "rn1://localLib/album&sid=" + sid;
    }

    /**
     * Looks the album up from the page URL; an unknown album raises 60004.
     */
    public final void setTitle2(String url) {
        // Cache slot 2 must hold a MediaLibraryStore, or the cast throws ClassCastException.
        MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
        int oid = UrlUtil.getIntParameter(url, "oid", -1);
        int sid = UrlUtil.getIntParameter(url, "sid", -1);
        String name = UrlUtil.getParameter(url, "name");
        // The oid wins over sid, and sid over name. -1 is the "absent" default for both numbers.
        if (oid != -1) {
            album = library.getAlbumById(oid);
        } else if (sid != -1) {
            album = library.getTrackForPlaylistPosition(sid);
        } else if (name != null) {
            album = library.getAlbum(name, false);
        }
        // This also covers a URL that carries none of the three parameters.
        if (album == null) {
            throw new ErrorCodeException(60004);
        }
    }

    public final void onEnter() {
        FilterableListScreen screen = getMenuBar();
        MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
        // The tracks are fetched before size() is read, so the loop covers all of them.
        library.fetchAlbumTracks(album);
        screen.addTitle(buildTitle(album.getUrl(), null, 3));
        int count = album.size();
        for (int i = 0; i < count; ++i) {
            MemberInfo track = album.elementAt(i);
            String url = TrackListScreen.buildTrackListUrl("album", album.id, track.id);
            // Style 8 numbers the rows with the track numbers.
            ToggleButton button = createItem(screen, track, url, (byte) 8);
            button.setHandler(menu);
        }
        navigate(buildTitle(album.key, null, 4), true);
    }
}
