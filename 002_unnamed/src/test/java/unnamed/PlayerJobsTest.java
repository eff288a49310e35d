package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * MozartMidlet's local player jobs on the phone, driven as a user does (taps, the headset's keys,
 * links the pages show): play from the library, the now playing page, the volume overlay, resume
 * after a restart. The tests run in name order on one phone; the library starts empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        MozartPhone.start();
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

    static void open(String url) throws Exception {
        MozartPhone.onUi(() -> Messenger.instance.openUrl(url));
        MozartPhone.waitFor(url, () -> url.equals(Messenger.instance.currentPage.url));
        Thread.sleep(700);
    }

    /** A tap, once the page has slid in (input waits for the end of a page transition). */
    static void tap(int x, int y) throws Exception {
        Thread.sleep(600);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(300);
    }

    /** The select (fire) key, e.g. for the focused button of a dialog. */
    static void select() throws Exception {
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
        Thread.sleep(300);
    }

    /** Taps the middle of the first widget under w that shows the text. */
    static void tap(String text) throws Exception {
        Widget2[] found = new Widget2[1];
        MozartPhone.onUi(() -> {
            found[0] = find(GameMidlet.getInstance().getTopLayer(), text);
            if (found[0] == null) {
                found[0] = findInFooter(text);
            }
        });
        assertTrue("no " + text + " on the screen", found[0] != null);
        Widget2 w = found[0];
        while (w.width == 0) {
            w = w.parent;
        }
        int x = w.width / 2;
        int y = w.height / 2;
        for (; w != null; w = w.parent) {
            x += w.x;
            y += w.y;
        }
        tap(x, y);
    }

    /** The widget showing the text (a title or a line), or null; hidden ones (visible set) are skipped. */
    static Widget2 find(Widget2 w, String text) {
        if (w.visible) {
            return null;
        }
        if (w instanceof TitleBarItem && text.equals(((TitleBarItem) w).title)
                || w instanceof MarqueeText && text.equals(((MarqueeText) w).text)
                || w instanceof WrappedText && text.equals(((WrappedText) w).text)) {
            return w;
        }
        for (int i = 0; i < w.childCount; i++) {
            Widget2 in = find(w.children[i], text);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    /** The footer (the soft-key bar) counts as hidden itself, but its buttons show. */
    static Widget2 findInFooter(String text) {
        Widget2 footer = (Widget2) GameMidlet.getInstance().getSoftKeys();
        for (int i = 0; i < footer.childCount; i++) {
            Widget2 in = find(footer.children[i], text);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    static boolean shows(String text) {
        boolean[] shown = new boolean[1];
        try {
            MozartPhone.onUi(() -> shown[0] = find(GameMidlet.getInstance().gameLoop, text) != null
                    || findInFooter(text) != null);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return shown[0];
    }

    /** A key of the phone's Bluetooth headset, as the handset reports it. */
    static void headset(String event, String key) throws Exception {
        com.sprintpcs.util.System.postSystemEvent("sprint.device.bluetooth." + event, key);
        MozartPhone.onUi(() -> { });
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
        MozartPhone.onUi(() -> Messenger.instance.openUrl("rn1://localLib/refreshLibrary|rn1://localLib/myLibrary"));
        MozartPhone.waitFor("the update", () -> GameMidlet.getInstance().getTopLayer() instanceof DialogForm);
        select();
        open("rn1://localLib/tracks");
        tap("Song A2");

        MozartPhone.waitFor("Now playing", () -> "rn1://localLib/nowPlaying".equals(Messenger.instance.currentPage.url));
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        Player2 player = (Player2) CacheManager.getOrCreateCache(5);
        MozartPhone.waitFor("the track to play", () -> media.getState() == 2);
        assertTrue(shows("Song A2") && shows("Artist A") && shows("Album A"));

        headset("keyReleased", "KEY_BT_PLAY_PAUSE");
        MozartPhone.waitFor("the pause", () -> media.getState() == 3);
        headset("keyReleased", "KEY_BT_RIGHT");
        MozartPhone.waitFor("the next track", () -> shows("Song B1") && media.getState() == 2);
        tap("Shuffle: off");
        assertTrue(player.hasAutoContinue() && shows("Shuffle: on"));

        int volume = media.getVolume();
        headset("keyPressed", "KEY_BT_VOL_UP");
        MozartPhone.waitFor("the volume", () -> media.getVolume() == volume + 10);
        MozartPhone.waitFor("the volume overlay", () -> GameMidlet.getInstance().getTopLayer() instanceof VolumeWindow);
        assertEquals(volume + 10, AppConfig.getInstance().getInt("player.volume", -1));

        Thread.sleep(1500);
        long played = media.getMediaTime();
        MozartPhone.restart();
        open("rn1://localLib/myLibrary");
        assertTrue(shows("Song B1 - Artist B") && shows("Last played"));
        tap("Song B1 - Artist B");
        MozartPhone.waitFor("Now playing", () -> "rn1://localLib/nowPlaying".equals(Messenger.instance.currentPage.url));
        MediaPlayer again = (MediaPlayer) CacheManager.getOrCreateCache(6);
        MozartPhone.waitFor("the track to play on", () -> again.getState() == 2 && again.getMediaTime() >= played);
        assertTrue(shows("Song B1"));
        assertEquals(volume + 10, again.getVolume());
        assertFalse(again == media);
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
