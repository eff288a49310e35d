package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * MozartMidlet's local player on the phone, driven as a user does (taps, the headset's keys,
 * links the pages show): play from the library, the now playing page, the volume overlay, resume
 * after a restart.
 */
public class PlayerJobsTest {

    /**
     * Both tests share one started phone, so each reads the volume at its own start and checks
     * relative to it.
     */
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    static boolean shows(String text) {
        return MozartPhone.find(text) != null;
    }

    /** A key of the phone's Bluetooth headset, as the handset reports it. */
    static void headset(String event, String key) {
        // The event name is "sprint.device.bluetooth." plus keyPressed or keyReleased. The key's
        // name goes as the event's value.
        com.sprintpcs.util.System.postSystemEvent("sprint.device.bluetooth." + event, key);
    }

    /** One tap of the headset's volume key (pressed, then released) is one volume step. */
    @Test
    public void aHeadsetVolumeTapIsOneStep() throws Exception {
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        int volume = media.getVolume();
        headset("keyPressed", "KEY_BT_VOL_DOWN");
        headset("keyReleased", "KEY_BT_VOL_DOWN");
        MozartPhone.waitFor("the volume overlay", () -> GameMidlet.getInstance().getTopLayer() instanceof VolumeWindow);
        MozartPhone.waitFor("the overlay to close", () -> !(GameMidlet.getInstance().getTopLayer() instanceof VolumeWindow));
        // A press and release together make one step of 10. From 50 the volume ends at 40.
        assertEquals(volume - 10, media.getVolume());
    }

    /**
     * Update library finds the music, a track row plays it on Now playing, the headset's keys
     * pause, skip and raise the volume (with its overlay), the footer toggles shuffle, and after a
     * restart the library offers the last played track, which plays on from where it was.
     */
    @Test
    public void playsFromTheLibraryAndResumesAfterARestart() throws Exception {
        LocalRig.putMusic("albumA/1.mp3", LocalRig.mp3("Song A1", "Artist A", "Album A", "Rock", "1", 30 * 39));
        LocalRig.putMusic("albumA/2.mp3", LocalRig.mp3("Song A2", "Artist A", "Album A", "Rock", "2", 30 * 39));
        LocalRig.putMusic("albumB/1.mp3", LocalRig.mp3("Song B1", "Artist B", "Album B", "Rock", "1", 30 * 39));
        Messenger.instance.openUrl("rn1://localLib/refreshLibrary|rn1://localLib/myLibrary");
        // The progress form (a ContentPanel) gives way to the result dialog.
        MozartPhone.waitFor("the update", () -> GameMidlet.getInstance().getTopLayer() instanceof DialogForm
                && !(GameMidlet.getInstance().getTopLayer() instanceof ContentPanel));
        // The select (fire) key presses the dialog's focused button.
        MozartPhone.press(-5);
        MozartPhone.delivered();
        Messenger.instance.openUrl("rn1://localLib/tracks");
        MozartPhone.waitForPage(LibraryBrowseCommand.class);
        MozartPhone.tap("Song A2");

        MozartPhone.waitForPage(TrackListScreen.class);
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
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
        // Volume up steps by 10 as well.
        MozartPhone.waitFor("the volume", () -> media.getVolume() == volume + 10);
        MozartPhone.waitFor("the volume overlay", () -> GameMidlet.getInstance().getTopLayer() instanceof VolumeWindow);
        // The volume is kept as player.volume. The restart's probe checks that it comes back.
        assertEquals(volume + 10, AppConfig.getInstance().getInt("player.volume", -1));

        // resumed() waits for this same media time after the restart, so passing it there means
        // play went on instead of starting over.
        MozartPhone.waitFor("some play", () -> media.getMediaTime() > 1500000);
        // The probe returns "key volume": with volume 50 before the step up, "Song B1 60".
        assertEquals("Song B1 " + (volume + 10), MozartPhone.coldRestart(PlayerJobsTest.class, "resumed"));
    }

    /** After the restart: the library's Last played row plays the track on from where it was. */
    static String resumed() throws Exception {
        MozartPhone.home();
        Messenger.instance.openUrl("rn1://localLib/myLibrary");
        MozartPhone.waitForPage(LibraryScreen.class);
        assertTrue(shows("Last played"));
        // The Last played row reads as "title - artist".
        MozartPhone.tap("Song B1 - Artist B");
        MozartPhone.waitForPage(TrackListScreen.class);
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        MozartPhone.waitFor("the track to play on", () -> media.getState() == 2 && media.getMediaTime() > 1500000);
        return ((MemberInfo) ((PlayQueue) CacheManager.getOrCreateCache(5)).getCurrentItem()).key + " " + media.getVolume();
    }
}
