/*
 * Checks the runtime's rules straight on its objects, without the phone: hit testing in
 * Group.hitTest, focus steps in GameSprite.shiftFocus over a list and a tab group, tween curves of
 * a Synth over a keyframe table, ResourceReader joining the pieces of package "s" into one stream,
 * and Board.toBytes strings. Every element is built with the group helper, and the focus test sets
 * a fresh Board.context first, since shiftFocus reads the active screen from it.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

/**
 * The rules the runtime's jobs rest on: hit testing, focus order, tween curves, the chunked
 * reader of package "s" and byte strings.
 */
public class RuntimeRulesTest
{
	/**
	 * Makes a group of the given kind and rect, with hasLink on so a kind-1 group counts as a
	 * focus stop in shiftFocus, and hangs it under parent when one is given.
	 */
	static Group group(int kind, int x, int y, int w, int h, Group parent)
		{
			Group g = new Group(kind);
			g.hasLink = true;
			Board.setRect((short) x, (short) y, (short) w, (short) h, g);
			if (parent != null)
				Board.attachNode(parent, g);
			return g;
		}

	@Test
	public void hitTestingTakesTheTopMostShownChildInScrolledSpace()
		{
			// The root is scrolled by 5 in y, and over is attached after under, so at a point
			// inside both the later child is the one expected.
			Group root = group(0, 10, 10, 100, 100, null);
			root.scrollY = 5;
			Group under = group(1, 0, 0, 50, 50, root);
			Group over = group(1, 20, 20, 50, 50, root);
			assertSame(over, root.hitTest((short) 35, (short) 25));
			assertSame(under, root.hitTest((short) 15, (short) 10));
			assertNull("outside", root.hitTest((short) 5, (short) 50));
			assertNull("a list is not hit itself", root.hitTest((short) 100, (short) 100));
			// Once over is hidden with setSelected(false), the same point falls through to under.
			Board.setSelected(false, over);
			assertSame(under, root.hitTest((short) 35, (short) 25));
		}

	@Test
	public void focusSkipsHiddenAndPlainChildrenAndGoesRound()
		{
			Board.context = new GameContext();
			GameScreen screen = new GameScreen(0);
			Board.context.activeState = screen;
			screen.focus = screen;
			Group list = group(0, 0, 0, 240, 400, screen);
			Group first = group(1, 0, 0, 10, 10, list);
			Group hidden = group(1, 0, 20, 10, 10, list);
			group(3, 0, 40, 10, 10, list);
			Group tabs = group(2, 0, 60, 10, 10, list);
			Group page0 = group(1, 0, 0, 10, 10, tabs);
			Group page1 = group(1, 0, 0, 10, 10, tabs);
			Board.switchPage(0, false, true, false, tabs);
			Board.setSelected(false, hidden);
			// Focus starts on the screen, outside the list, so with dir 1 the search starts from
			// the last slot and lands on slot 0, first; from first the next step skips hidden and
			// the kind-3 group, which is no stop, and reaches tabs, whose target is its chosen
			// page0; the third goes round to first.
			GameSprite.shiftFocus(1, list);
			assertSame(first, screen.focus);
			GameSprite.shiftFocus(1, list);
			assertSame("the tab group's page", page0, screen.focus);
			GameSprite.shiftFocus(1, list);
			assertSame(first, screen.focus);
			// Back from first, -1 goes round to tabs; -1 inside tabs then turns the page from 0 to
			// ((0 - 1) % 2 + 2) % 2 = 1, focusing page1 and hiding page0.
			GameSprite.shiftFocus(-1, list);
			GameSprite.shiftFocus(-1, tabs);
			assertSame(page1, screen.focus);
			assertEquals(1, tabs.selectedIndex);
			assertFalse(page0.focusable);
		}

	/** Where the tween puts a box at x 10 at time t (property 1, position). */
	static int tweenedX(int mode, int t, short... cfg)
		{
			Group box = group(3, 10, 0, 5, 5, null);
			Synth tween = new Synth(0);
			tween.wave = cfg;
			tween.target = box;
			tween.phase = 1;
			tween.mode = (byte) mode;
			// onRange is called straight, with no Scroller, so t is the tween's own time.
			tween.onRange(t, 0);
			return box.x;
		}

	static short[] twoKeys(int curve, int period)
		{
			// Slot 2 is the keyframe count, slot 4 the time shift (0 here), slot 5 the curve, slot
			// 6 the loop period, slots 8 and 9 the times 0 and 1000; the values follow, and linear
			// at 500 giving 50 shows x going from 0 to 100.
			return new short[] { 0, 2, 2, 0, 0, (short) curve, (short) period, 0, 0, 1000, 0, 0, 100, 40 };
		}

	@Test
	public void tweenCurves()
		{
			assertEquals("linear", 50, tweenedX(0, 500, twoKeys(1, 0)));
			assertEquals("ease-in", 25, tweenedX(0, 500, twoKeys(5, 0)));
			assertEquals("ease-out", 75, tweenedX(0, 500, twoKeys(6, 0)));
			assertEquals("ease-in at the end", 100, tweenedX(0, 1000, twoKeys(5, 0)));
			assertEquals("hold", 0, tweenedX(0, 900, twoKeys(0, 0)));
			assertEquals("no loop: the last keyframe stays", 100, tweenedX(0, 5000, twoKeys(1, 0)));
			// With period 2000, the span after the keyframe at 1000 runs back to the first
			// keyframe, so 1500 is halfway from 100 to 0, and 2500 is 500 into the next period.
			assertEquals("loop: back to the first", 50, tweenedX(0, 1500, twoKeys(1, 2000)));
			assertEquals("loop, next period", 50, tweenedX(0, 2500, twoKeys(1, 2000)));
			// Mode 1 adds the tweened value to the box's starting x: 10 + 50 = 60.
			assertEquals("relative to where the box was", 60, tweenedX(1, 500, twoKeys(1, 0)));
			short[] three = { 0, 1, 3, 0, 1, 1, 0, 0, 0, 500, 1000, 0, 100, 50 };
			// Slot 4 is 1, so the times 0, 500, 1000 become 0, 1000, 2000; 1500 is halfway through
			// the second span, from 100 to 50, giving 75.
			assertEquals("three keyframes, times shifted by 1", 75, tweenedX(0, 1500, three));
		}

	static byte[] payload() throws Exception
		{
			byte[] all = new byte[0];
			for (int piece = 0; ; piece++)
				{
					InputStream in = RuntimeRulesTest.class.getResourceAsStream("/s." + piece);
					if (in == null)
						return all;
					byte[] data = new byte[4096];
					int n = 0;
					for (int c; (c = in.read(data, n, data.length - n)) > 0; )
						n += c;
					// The first 8 bytes of each piece are skipped and the rest joined in piece
					// order, up to the first missing piece.
					byte[] more = new byte[all.length + n - 8];
					System.arraycopy(all, 0, more, 0, all.length);
					System.arraycopy(data, 8, more, all.length, n - 8);
					all = more;
				}
		}

	@Test
	public void theChunkedReaderJoinsThePiecesOfPackageS() throws Exception
		{
			byte[] expected = payload();
			ResourceReader reader = new ResourceReader(Board.toBytes("s"), 0);
			// The reader holds 256 bytes at a time and the package is longer, so a whole read
			// crosses blocks.
			assertEquals("block size", 256, reader.bufferSize);
			assertEquals("total size", expected.length, reader.length);
			assertTrue(expected.length > 256);
			Frame frame = new Frame();
			frame.reader = reader;
			byte[] read = new byte[reader.length];
			for (int i = 0; i < read.length; i++)
				read[i] = Board.readByte(frame);
			assertArrayEquals(expected, read);
			// Past the end readByte gives 0 and sets eof.
			assertEquals(0, Board.readByte(frame));
			assertTrue(reader.eof);
			// One seek forward into a later block, then one back into the first.
			Board.seekStream(300, reader);
			assertEquals(expected[300], Board.readByte(frame));
			Board.seekStream(3, reader);
			assertEquals(expected[3], Board.readByte(frame));
			// A package with no pieces leaves the stream null, and reads give 0.
			frame.reader = new ResourceReader(Board.toBytes("none"), 0);
			assertNull(frame.reader.stream);
			assertEquals(0, Board.readByte(frame));
		}

	@Test
	public void byteStringsCompareByContent()
		{
			assertFalse(Board.toBytes("s").equals(Board.toBytes("s1")));
			assertFalse(Board.toBytes("s1").equals(Board.toBytes("s2")));
		}
}
