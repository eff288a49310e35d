/*
 * Starts the MIDlet once for both tests, with a pack written and clip 1 loaded. It checks that the
 * frame loop paints and starts queued sounds, that pauseApp stops painting and holds the playing
 * channel, and that startApp brings both back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: GloftUNOG started, paused and resumed as MicroEmulator does it. */
public class GloftUNOGTest {

    private static GameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        Part3Phone.writePack(2);
        engine = Part3Phone.start();
        SoundPlayer.loadClip(Part3Phone.PACK, 1);
    }

    @Test
    public void startShowsTheEngineWhoseFrameLoopPaintsAndPlaysQueuedSounds() throws Exception {
        assertTrue(Part3Phone.waitFor(() -> ResourceLoader.graphics != null));
        SoundPlayer.playSound(0, 1, 0, 100, 0);
        // The frame loop applies the queued play, so channel 0 reaches state 2 and its player
        // starts.
        assertTrue(Part3Phone.waitFor(() -> Part3Phone.channel("channelState", 0) == 2));
        assertEquals(Player.STARTED, Part3Phone.output().getState());

        GloftUNOG.instance.startApp();
        assertSame(engine, Display.getDisplay(GloftUNOG.instance).getCurrent());
    }

    @Test
    public void pauseStopsFramesAndSoundAndResumeStartsThemAgain() throws Exception {
        SoundPlayer.playSound(1, 1, 0, 100, 0);
        assertTrue(Part3Phone.waitFor(() -> Part3Phone.channel("channelState", 1) == 2));

        GloftUNOG.instance.pauseApp();
        assertTrue(Part3Phone.waitFor(() -> Part3Phone.channel("channelState", 1) == 3));
        assertEquals(Player.PREFETCHED, Part3Phone.output().getState());
        // Pending repaints are flushed first, so clearing graphics afterwards exposes any later
        // paint; 200 ms covers about five 40 ms frames.
        engine.serviceRepaints();
        ResourceLoader.graphics = null;
        Thread.sleep(200);
        assertNull(ResourceLoader.graphics);

        // startApp resumes the engine: the paused channel goes from state 3 back to 2.
        GloftUNOG.instance.startApp();
        assertTrue(Part3Phone.waitFor(() -> Part3Phone.channel("channelState", 1) == 2));
        assertEquals(Player.STARTED, Part3Phone.output().getState());
        assertTrue(Part3Phone.waitFor(() -> ResourceLoader.graphics != null));
    }
}
