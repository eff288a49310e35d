/*
 * Exercises SoundPlayer's sound queue against one MIDlet started for the whole class. It checks
 * SoundPlayer's private channel arrays and the state of the JSR 135 player behind the sound
 * output. Tests that call processEvents themselves hold the engine's lock, while the others leave
 * the queue to the frame loop and poll with await.
 */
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
        // The pack gets 21 entries, so it has an entry at index 20, the last slot that init(21)
        // makes, which the unload test plays.
        Part3Phone.writePack(21);
        engine = Part3Phone.start();
    }

    /** 21 slots, clips 0, 1 and 20 loaded from the pack; the frame loop waits meanwhile. */
    @Before
    public void load() {
        synchronized (engine) {
            // stopAll runs before init to clear whatever the previous test left playing, such as
            // the loop-zero clip, so each test starts from silent channels.
            SoundPlayer.stopAll();
            SoundPlayer.init(21);
            SoundPlayer.loadClip(Part3Phone.PACK, 0);
            SoundPlayer.loadClip(Part3Phone.PACK, 1);
            SoundPlayer.loadClip(Part3Phone.PACK, 20);
        }
    }

    @Test
    public void frameLoopPlaysPausesResumesAndStopsAChannel() throws Exception {
        SoundPlayer.playSound(1, 1, 0, 100, 0);
        // Channel state 2 with a STARTED output is what the test counts as playing. Pausing gives
        // 3 with the output halted at PREFETCHED, and stopping gives 0 with no output at all.
        await(1, 2, Player.STARTED);
        SoundPlayer.pauseClip(1);
        await(1, 3, Player.PREFETCHED);
        SoundPlayer.resumeClip(1);
        await(1, 2, Player.STARTED);
        SoundPlayer.stopClip(1);
        await(1, 0, 0);
    }

    /** Waits for channel c in state and the sound output in playerState, 0 for no player. */
    private static void await(int c, int state, int playerState) throws Exception {
        assertTrue(Part3Phone.waitFor(() -> Part3Phone.channel("channelState", c) == state
                && (Part3Phone.output() == null ? 0 : Part3Phone.output().getState()) == playerState));
    }

    @Test
    public void aNewerPlayReplacesAnOlderOneUnlessTheOlderHasTheLowerPriorityValue() throws Exception {
        synchronized (engine) {
            SoundPlayer.playSound(0, 0, 0, 100, 0);
            // The older play has priority value 0 and the newer has 1, so the older one stays and
            // channel 0 keeps clip 0. Below, both have 1, so the newer clip 1 wins.
            SoundPlayer.playSound(0, 1, 0, 100, 1);
            SoundPlayer.processEvents();
            assertEquals(0, Part3Phone.channel("channelSound", 0));
            SoundPlayer.playSound(0, 0, 0, 100, 1);
            SoundPlayer.playSound(0, 1, 0, 100, 1);
            SoundPlayer.processEvents();
            assertEquals(1, Part3Phone.channel("channelSound", 0));
        }
    }

    @Test
    public void loopOnePlaysOnceLoopZeroUntilStoppedAndAPlayRestartsAnEndedClip() throws Exception {
        SoundPlayer.playSound(0, 0, 1, 100, 0);
        // Loop 1 plays the 0.1 s clip once, so the output falls back to PREFETCHED while the
        // channel still reads 2, and the next play restarts it.
        await(0, 2, Player.PREFETCHED);
        SoundPlayer.playSound(0, 0, 0, 100, 0);
        await(0, 2, Player.STARTED);
        // This is three times the clip's 0.1 s, so an output still STARTED after it shows the
        // loop-zero play repeating.
        Thread.sleep(300);
        assertEquals(Player.STARTED, Part3Phone.output().getState());
    }

    @Test
    public void slotsFollowTheInitSizeAndUnloadFreesTheGivenSlot() throws Exception {
        synchronized (engine) {
            SoundPlayer.unloadClip(1);
            SoundPlayer.playSound(0, 1, 0, 100, 0);
            SoundPlayer.playSound(1, 20, 0, 100, 0);
            SoundPlayer.processEvents();
            // Slot 1 was unloaded, so its play leaves channel 0 at 0, while clip 20 in the last
            // slot plays on channel 1.
            assertEquals(0, Part3Phone.channel("channelState", 0));
            assertEquals(2, Part3Phone.channel("channelState", 1));
        }
    }
}
