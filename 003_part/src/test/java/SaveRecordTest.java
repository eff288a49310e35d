import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 3: destroyApp saves the record and releases the engine; the next start makes a new one, which loads the record. */
public class SaveRecordTest {

    @Test
    public void destroySavesTheRecordAndStopsLoopAndSoundAndTheNextStartLoadsIt() throws Exception {
        Part3Phone.writePack(1);
        GameEngine first = Part3Phone.start();
        SoundPlayer.loadClip(Part3Phone.PACK, 0);
        SoundPlayer.playSound(0, 0, 0, 100, 0);
        assertTrue(Part3Phone.waitFor(() -> Part3Phone.output() != null));
        Thread loop = (Thread) Part3Phone.get(ResourceLoader.class, "loop");
        GameEngine.recordData = new byte[] {7, 8, 9, 10};
        GameEngine.recordSize = 3;

        GloftUNOG.instance.destroyApp(true);
        assertFalse(loop.isAlive());
        assertNull(Part3Phone.output());

        GameEngine.recordData = null;
        GloftUNOG.instance.startApp();
        // The phone shows the new engine's canvas a moment after startApp asks for it.
        assertTrue(Part3Phone.waitFor(() -> Display.getDisplay(GloftUNOG.instance).getCurrent() != first));
        assertNotSame(first, Part3Phone.start());
        assertTrue(((Thread) Part3Phone.get(ResourceLoader.class, "loop")).isAlive());
        assertArrayEquals(new byte[] {7, 8, 9}, GameEngine.recordData);
        assertEquals(3, GameEngine.recordSize);
    }
}
