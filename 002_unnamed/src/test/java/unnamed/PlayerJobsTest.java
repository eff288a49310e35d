package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MozartMidlet's local player (J9) on the phone, driven as a user does (taps, the headset's keys,
 * links the pages show): play from the library, the now playing page, the volume overlay, resume
 * after a restart; and the library's file store it rests on.
 */
public class PlayerJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MozartPhone.launch();
        MozartPhone.home();
    }

    @AfterClass
    public static void stop() {
        MozartPhone.stop();
    }

    /** An MP3 file: an ID3v2.3 tag with title, artist, album and genre, then silent 128 kbit/s frames. */
    static byte[] mp3(String title, String artist, String album, int seconds) throws IOException {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        String[] frames = {"TIT2", title, "TPE1", artist, "TALB", album, "TCON", "Rock"};
        for (int i = 0; i < frames.length; i += 2) {
            int size = frames[i + 1].length() + 1;
            tag.write(frames[i].getBytes("ISO-8859-1"));
            tag.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
            tag.write(frames[i + 1].getBytes("ISO-8859-1"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = tag.size();
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        tag.writeTo(out);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        for (int i = 0; i < seconds * 39; i++) {
            out.write(frame);
        }
        return out.toByteArray();
    }

    static void put(String path, byte[] data) throws IOException {
        File file = new File(MozartPhone.music, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** The select (fire) key, which presses the focused button of a dialog. */
    static void select() throws Exception {
        Thread.sleep(500);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
        MozartPhone.onUi(() -> { });
    }

    static boolean shows(String text) {
        return MozartPhone.find(text) != null;
    }

    /** A key of the phone's Bluetooth headset, as the handset reports it. */
    static void headset(String event, String key) {
        com.sprintpcs.util.System.postSystemEvent("sprint.device.bluetooth." + event, key);
    }

    /**
     * J9: Update library finds the music, a track row plays it on Now playing, the headset's keys
     * pause, skip and raise the volume (with its overlay), the footer toggles shuffle, and after a
     * restart the library offers the last played track, which plays on from where it was.
     */
    @Test
    public void playsFromTheLibraryAndResumesAfterARestart() throws Exception {
        put("albumA/1.mp3", mp3("Song A1", "Artist A", "Album A", 30));
        put("albumA/2.mp3", mp3("Song A2", "Artist A", "Album A", 30));
        put("albumB/1.mp3", mp3("Song B1", "Artist B", "Album B", 30));
        Messenger.instance.openUrl("rn1://localLib/refreshLibrary|rn1://localLib/myLibrary");
        // The progress form (a ContentPanel) gives way to the result dialog.
        MozartPhone.waitFor("the update", () -> GameMidlet.getInstance().getTopLayer() instanceof DialogForm
                && !(GameMidlet.getInstance().getTopLayer() instanceof ContentPanel));
        select();
        Messenger.instance.openUrl("rn1://localLib/tracks");
        MozartPhone.waitForPage(LibraryBrowseCommand.class);
        MozartPhone.tap("Song A2");

        MozartPhone.waitForPage(TrackListScreen.class);
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        Player2 player = (Player2) CacheManager.getOrCreateCache(5);
        MozartPhone.waitFor("the track to play", () -> media.getState() == 2);
        assertTrue(shows("Song A2") && shows("Artist A") && shows("Album A"));

        headset("keyReleased", "KEY_BT_PLAY_PAUSE");
        MozartPhone.waitFor("the pause", () -> media.getState() == 3);
        headset("keyReleased", "KEY_BT_RIGHT");
        MozartPhone.waitFor("the next track", () -> shows("Song B1") && media.getState() == 2);
        Thread.sleep(300);
        MozartPhone.waitForPage(TrackListScreen.class);
        MozartPhone.tap("Shuffle: off");
        MozartPhone.waitFor("shuffle", () -> player.hasAutoContinue() && shows("Shuffle: on"));

        int volume = media.getVolume();
        headset("keyPressed", "KEY_BT_VOL_UP");
        MozartPhone.waitFor("the volume", () -> media.getVolume() == volume + 10);
        MozartPhone.waitFor("the volume overlay", () -> GameMidlet.getInstance().getTopLayer() instanceof VolumeWindow);
        assertEquals(volume + 10, AppConfig.getInstance().getInt("player.volume", -1));

        MozartPhone.waitFor("some play", () -> media.getMediaTime() > 1500000);
        assertEquals("Song B1 " + (volume + 10), MozartPhone.coldRestart(PlayerJobsTest.class, "resumed"));
    }

    /** After the restart: the library's Last played row plays the track on from where it was. */
    static String resumed() throws Exception {
        MozartPhone.home();
        Messenger.instance.openUrl("rn1://localLib/myLibrary");
        MozartPhone.waitForPage(LibraryScreen.class);
        assertTrue(shows("Last played"));
        MozartPhone.tap("Song B1 - Artist B");
        MozartPhone.waitForPage(TrackListScreen.class);
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        MozartPhone.waitFor("the track to play on", () -> media.getState() == 2 && media.getMediaTime() > 1500000);
        return ((MemberInfo) ((Player2) CacheManager.getOrCreateCache(5)).getCurrentItem()).key + " " + media.getVolume();
    }

    /**
     * The library's file store (PairedRecordStore over the phone's JSR-75 files): a record
     * rewritten in place, as a played track's time is stored, leaves the records after it whole.
     */
    @Test
    public void aRecordRewrittenInPlaceKeepsTheRecordsAfterIt() throws Exception {
        PersistentStore store = PersistentStore.open(StorageUtil.getDbRoot(), "w5rewrite", true, -1, 1);
        byte[][] records = new byte[3][500];
        for (int i = 0; i < 3; i++) {
            java.util.Arrays.fill(records[i], (byte) ('a' + i));
            store.addRecord(records[i], 0, 500);
        }
        records[0][7] = 'z';
        store.setRecord(1, records[0], 0, 500);
        store.closeRecordStore();

        store = PersistentStore.open(StorageUtil.getDbRoot(), "w5rewrite", false, -1, 1);
        for (int i = 0; i < 3; i++) {
            org.junit.Assert.assertArrayEquals(records[i], store.getRecord(i + 1));
        }
        store.closeRecordStore();
    }
}
