package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built-in "mobile" playlist in the library DB, as the playlist pages keep it: its tracks in
 * the order added, kept across a restart, a track deleted from the library gone.
 */
public class PlaylistStoreTest {
    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
        // Three tracks are saved once for the class, and the test finds them by file URL.
        for (String title : new String[] {"Alpha", "Beta", "Gamma"}) {
            library().saveRecord(MemberInfo.create(title, "Band", "Record", "Rock",
                    "file:///Music/" + title + ".mp3", "", -1, -1, -1, -1, 1000));
        }
    }

    private static RecordStoreBase library() {
        return (RecordStoreBase) CacheManager.getOrCreateCache(2);
    }

    private static MemberInfo track(String title) {
        return library().findTrackByTitle("file:///Music/" + title + ".mp3");
    }

    /** The mobile playlist under its key (LibraryBrowser.findMobilePlaylist). */
    private static PersistentRecord mobile() {
        return library().getRecordByName("$_$_MOBILE_PLAYLIST_*_*");
    }

    private static String tracks() {
        PersistentRecord mobile = mobile();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < mobile.size(); i++) {
            // The track keys are joined with commas, for example "Gamma,Alpha,Beta".
            text.append(i > 0 ? "," : "").append(library().getTrack(mobile.elementAt(i).id, false).key);
        }
        return text.toString();
    }

    /** Adding, removing and deleting from the playlist pages is LibraryJobsTest's. */
    @Test
    public void mobilePlaylistKeepsItsTracksInOrderAcrossRestartsLessADeletedTrack() throws Exception {
        PersistentRecord mobile = library().createNewRecord("$_$_MOBILE_PLAYLIST_*_*");
        mobile.addItem(track("Gamma"));
        mobile.addItem(track("Alpha"));
        mobile.addItem(track("Beta"));
        library().savePlaylist(mobile, false);
        // The restart comes before the read, so the order comes back from storage, not from
        // memory.
        LocalRig.restart();
        assertEquals("Gamma,Alpha,Beta", tracks());

        IntList gone = new IntList();
        gone.add(track("Alpha").id);
        // The track is deleted from the library by id. The playlist must lose it too, as checked
        // after the next restart.
        library().deleteRecords(gone);
        LocalRig.restart();
        assertEquals("Gamma,Beta", tracks());
    }
}
