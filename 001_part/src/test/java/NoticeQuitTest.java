import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * ScrabbleApp on MicroEmulator's default screen (176x220 full screen): opcode 14 lays the scene
 * out in its compact form, and the notice's quit key ends the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticeQuitTest
{
	static ScrabbleApp app;

	@BeforeClass
	public static void start() throws Exception
		{
			app = ScrabblePhone.start();
		}

	@Test
	public void a_anotherScreenSizeRunsOpcode14()
		{
			ScrabblePhone.waitFor("the compact scene", () -> Board.context.activeState.childCount == 2
					&& ((Group) Board.context.activeState.firstItem).width == 176);
			GameScreen screen = Board.context.activeState;
			assertTrue(screen.waiting);
			assertEquals(220, screen.height);
			assertEquals(20, screen.order[screen.selected]);
		}

	@Test
	public void b_theNoticeQuitKeyEndsTheApp()
		{
			ScrabblePhone.waitFor("the notice", () -> ScrabblePhone.current() instanceof DialogCanvas);
			ScrabblePhone.access().keyPressed(-7);
			ScrabblePhone.waitFor("the end", () -> app.destroyed && !(MIDletBridge.getCurrentMIDlet() instanceof ScrabbleApp));
			assertTrue("the state is saved", Board.isStored("s-0"));
		}
}
