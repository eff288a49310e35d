import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the sound queue of SoundPlayer, applied by the engine's frame loop, and its rules. */
public class SoundTest {

    private static GameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Phone.writePack(21);
        engine = Phone.start();
    }

    /** 21 slots, clips 0, 1 and 20 loaded from the pack; the frame loop waits meanwhile. */
    @Before
    public void load() {
        synchronized (engine) {
            SoundPlayer.stopAll();
            SoundPlayer.init(21);
            SoundPlayer.loadClip(Phone.PACK, 0);
            SoundPlayer.loadClip(Phone.PACK, 1);
            SoundPlayer.loadClip(Phone.PACK, 20);
        }
    }

    @Test
    public void frameLoopPlaysPausesResumesAndStopsAChannel() throws Exception {
        SoundPlayer.playSound(1, 1, 0, 100, 0);
        assertTrue(Phone.waitFor(() -> Phone.channel("channelState", 1) == 2 && Phone.output().getState() == Player.STARTED));
        SoundPlayer.pauseClip(1);
        assertTrue(Phone.waitFor(() -> Phone.channel("channelState", 1) == 3 && Phone.output().getState() == Player.PREFETCHED));
        SoundPlayer.resumeClip(1);
        assertTrue(Phone.waitFor(() -> Phone.channel("channelState", 1) == 2 && Phone.output().getState() == Player.STARTED));
        SoundPlayer.stopClip(1);
        assertTrue(Phone.waitFor(() -> Phone.channel("channelState", 1) == 0 && Phone.output() == null));
    }

    @Test
    public void aNewerPlayReplacesAnOlderOneUnlessTheOlderHasTheLowerPriorityValue() throws Exception {
        synchronized (engine) {
            SoundPlayer.playSound(0, 0, 0, 100, 0);
            SoundPlayer.playSound(0, 1, 0, 100, 1);
            SoundPlayer.processEvents();
            assertEquals(0, Phone.channel("channelSound", 0));
            SoundPlayer.playSound(0, 0, 0, 100, 1);
            SoundPlayer.playSound(0, 1, 0, 100, 1);
            SoundPlayer.processEvents();
            assertEquals(1, Phone.channel("channelSound", 0));
        }
    }

    @Test
    public void loopOnePlaysOnceLoopZeroUntilStoppedAndAPlayRestartsAnEndedClip() throws Exception {
        SoundPlayer.playSound(0, 0, 1, 100, 0);
        assertTrue(Phone.waitFor(() -> Phone.output() != null && Phone.output().getState() == Player.PREFETCHED));
        SoundPlayer.playSound(0, 0, 0, 100, 0);
        assertTrue(Phone.waitFor(() -> Phone.output().getState() == Player.STARTED));
        Thread.sleep(300);
        assertEquals(Player.STARTED, Phone.output().getState());
    }

    @Test
    public void slotsFollowTheInitSizeAndUnloadFreesTheGivenSlot() throws Exception {
        synchronized (engine) {
            SoundPlayer.unloadClip(1);
            SoundPlayer.playSound(0, 1, 0, 100, 0);
            SoundPlayer.playSound(1, 20, 0, 100, 0);
            SoundPlayer.processEvents();
            assertEquals(0, Phone.channel("channelState", 0));
            assertEquals(2, Phone.channel("channelState", 1));
        }
    }
}
