import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * ScrabbleApp on MicroEmulator's default screen (176x220 full screen): the notice's text stays
 * inside its panel, and the notice's quit key ends the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticeQuitTest
{
	/**
	 * Shared by the tests, which run in name order on one app.
	 */
	static ScrabbleApp app;

	@BeforeClass
	public static void start() throws Exception
		{
			app = Part1Phone.start();
		}

	@Test
	public void b_theNoticeQuitKeyEndsTheApp()
		{
			Part1Phone.waitFor("the game behind the notice", () -> Board.assets != null && app.inputBlocked
					&& Part1Phone.current() instanceof DialogCanvas);
			// The text's lines start at y 19; the panel's inner right edge is x 157 (176 less the 10 px
			// margin, the 5 px shadow and the 4 px padding), its edge x 161.
			int[] px = Part1Phone.shot(Dialogs.getCanvas(Dialogs.getInstance()));
			// Columns 157 to 160 lie between the text's edge and the panel's edge and must show
			// the panel colour, so no wrapped line runs past.
			for (int y = 19; y < 60; y++)
				for (int x = 157; x < 161; x++)
					assertEquals("right of the text, in its panel (" + x + ", " + y + ")", 0xf0f0e8, px[y * 176 + x]);
			// -7 is the notice's quit key.
			Part1Phone.access().keyPressed(-7);
			Part1Phone.waitFor("the end", () -> app.destroyed && !(MIDletBridge.getCurrentMIDlet() instanceof ScrabbleApp));
			// Quitting writes record "s-0".
			assertTrue("the state is saved", Board.isStored("s-0"));
		}
}
