package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library DB (cache 2) as the browse pages read it: artists, genres and albums sorted by name
 * without regard to case, an album's tracks by number, the counts of the library page, and all of
 * it again after a restart from the record stores.
 */
public class LibraryStoreTest {
    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
        RecordStoreBase library = library();
        // A number of -1 means no track number. Such tracks sort after the numbered ones (Zulu 1,
        // Alpha 2, then Mid).
        save(library, "Zulu", "beta", "Road", "Rock", 1);
        save(library, "Alpha", "beta", "Road", "Rock", 2);
        save(library, "Mid", "beta", "Road", "Rock", -1);
        // Echo's album shares its name with beta's Road but is a separate album, because its
        // artist differs.
        save(library, "Echo", "Cid", "Road", "Rock", -1);
        // Solo is the only track of Ace, jazz and Quiet. The removal below must take all three
        // along.
        save(library, "Solo", "Ace", "Quiet", "jazz", 1);
        save(library, "Ping", "beta", "Pier", "Rock", -1);
    }

    private static RecordStoreBase library() {
        return (RecordStoreBase) CacheManager.getOrCreateCache(2);
    }

    private static void save(RecordStoreBase library, String title, String artist, String album,
            String genre, int number) {
        library.saveRecord(MemberInfo.create(title, artist, album, genre,
                "file:///Music/" + title + ".mp3", "", -1, -1, -1, number, 1000));
    }

    private static String keys(ObjectVector records) {
        StringBuffer text = new StringBuffer();
        // This joins the keys with commas, e.g. "Ace,beta,Cid".
        for (int i = 0; i < records.count; i++) {
            text.append(i > 0 ? "," : "").append(((RecordEntry2) records.get(i)).key);
        }
        return text.toString();
    }

    /**
     * What the artists, genres and albums pages, an artist's albums, a genre's tracks and the
     * library page's counts (artists, albums, tracks, genres) show.
     */
    private static String browse(RecordStoreBase library) {
        StringBuffer text = new StringBuffer(keys(library.listPending()));
        text.append(" | ").append(keys(library.listNames())).append(" |");
        ObjectVector albums = library.listAllIds();
        for (int i = 0; i < albums.count; i++) {
            TrackContainer album = (TrackContainer) albums.get(i);
            library.fetchAlbumTracks(album);
            text.append(' ').append(album.key).append('/').append(album.getUrl()).append(':');
            for (int j = 0; j < album.size(); j++) {
                text.append(j > 0 ? "," : "").append(album.elementAt(j).key);
            }
        }
        CellFactory beta = library.getArtistByName("beta", false);
        CopyableNode rock = library.getGenreByName("Rock", false);
        return text.append(" | ").append(keys(library.listTracksByArtist(beta)))
                .append(" | ").append(keys(library.getTracksOfGenre(rock)))
                .append(" | ").append(library.countArtistTracks())
                .append(library.countAlbumTracks()).append(library.countAllTracks())
                .append(library.countGenreTracks()).toString();
    }

    @Test
    public void browsePagesSortGroupAndCountAfterARestartAndARemoval() throws Exception {
        // Two artists' albums of one name are two albums, sorted by name, then artist.
        String expected = "Ace,beta,Cid | jazz,Rock | Pier/beta:Ping Quiet/Ace:Solo"
                + " Road/beta:Zulu,Alpha,Mid Road/Cid:Echo | Pier,Road | Alpha,Echo,Mid,Ping,Zulu"
                + " | 3462";
        assertEquals(expected, browse(library()));
        // The restart rebuilds everything from the record stores, and the same string must result.
        LocalRig.restart();
        assertEquals(expected, browse(library()));

        // A track removed (its file gone at a library update) takes its emptied artist, genre and
        // album along.
        IntList gone = new IntList();
        gone.add(library().findTrackByTitle("file:///Music/Solo.mp3").id);
        library().deleteRecords(gone);
        // 2351 reads as 2 artists, 3 albums, 5 tracks, 1 genre.
        assertEquals("beta,Cid | Rock | Pier/beta:Ping Road/beta:Zulu,Alpha,Mid Road/Cid:Echo"
                + " | Pier,Road | Alpha,Echo,Mid,Ping,Zulu | 2351", browse(library()));
    }
}
