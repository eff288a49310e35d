/*
 * Checks SoundPlayer used as a frame animation over a SpriteSheet whose cells are cut from one
 * image. update moves through a sequence by elapsed milliseconds, and draw paints the current cell
 * at the sprite's position through ResourceLoader.graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 5: SoundPlayer as a sprite animation over a SpriteSheet. */
public class SpriteAnimationTest {

    @Test
    public void updateAdvancesFramesByTheirTimesAndDrawPaintsTheCurrentOne() throws Exception {
        GameEngine engine = Part3Phone.start();
        GloftUNOG.instance.pauseApp(); // the engine paints nothing meanwhile
        // This lets a paint already queued run now rather than during the checks.
        engine.serviceRepaints();
        Image cells = Image.createImage(8, 4); // cell 0 red, cell 1 blue
        Graphics g = cells.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 4, 4);
        g.setColor(0x0000ff);
        g.fillRect(4, 0, 4, 4);
        SoundPlayer sprite = new SoundPlayer(new SpriteSheet(cells, 4, 4, new int[][] {{0, 2, 1, 1}}), 3, 5);
        sprite.setSequence(0, 0);

        // In the test's numbers, frame 0 lasts 80 ms and frame 1 lasts 40 ms. So 79 ms stays on
        // red, one more switches to blue, and 40 more wraps back to red.
        sprite.update(79);
        assertEquals(0xff0000, drawnAt(sprite, 3, 5));
        sprite.update(1);
        // (6, 8) is the far corner of the 4 by 4 cell drawn at (3, 5).
        assertEquals(0x0000ff, drawnAt(sprite, 6, 8));
        sprite.update(40);
        assertEquals(0xff0000, drawnAt(sprite, 3, 5));
    }

    @Test
    public void aSequenceEndsOnItsLastFrameAfterItsCountAndLoopsForeverWithZero() {
        // The image can be null because this test never draws.
        SoundPlayer sprite = new SoundPlayer(new SpriteSheet(null, 1, 1, new int[][] {{0, 1, 1, 1}}), 0, 0);
        // Two passes over two 40 ms frames take 160 ms: 120 ms falls within the second pass, and
        // 40 more ends it.
        sprite.setSequence(0, 2);
        sprite.update(40 * 3);
        assertFalse(sprite.isFinished());
        sprite.update(40);
        assertTrue(sprite.isFinished());

        sprite.setSequence(0, 0);
        sprite.update(40 * 1000);
        assertFalse(sprite.isFinished());
    }

    /** The colour at (x, y) of a fresh screen that sprite draws itself on. */
    private static int drawnAt(SoundPlayer sprite, int x, int y) {
        Image screen = Image.createImage(10, 10);
        ResourceLoader.graphics = screen.getGraphics();
        sprite.draw();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the alpha byte is masked off to compare against plain 0xRRGGBB
        // colours.
        return rgb[0] & 0xffffff;
    }
}
