/*
 * Drives one run of ScrabbleApp in MicroEmulator, with the tests in name order since each takes
 * over what the one before left: the focus, the chosen tab page, the sound setting and the scene
 * objects in the static fields. Input goes through Part1Phone, which waits for the loop to take
 * it, and direct calls into Board that touch the scene are made under GameSprite.lock, the lock
 * paint also takes. The last tests start the app again on the same record store files and then
 * close it from the phone.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The jobs of ScrabbleApp, in order on one run of it in a 240x400 phone: the notice, the first
 * scene of package "s", the frame loop, keys, touch, pause, size change, tweens, sound, setting
 * 4, exit with its save read back by the next start, and a close from the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScrabbleAppTest
{
	/**
	 * Shared by all tests; t13 points screen at the second start's screen.
	 */
	static ScrabbleApp app;
	static GameScreen screen;

	// The scene's elements (entry 0 of the package) and points inside them.
	static Group scene, sound, exit, tabs, mover;

	@BeforeClass
	public static void start() throws Exception
		{
			app = Part1Phone.start("--resizableDevice", "240", "400");
			// The app starts behind the notice, which pushes its canvas aside.
			Part1Phone.waitFor("the game behind the notice", () -> Board.assets != null && app.inputBlocked
					&& Part1Phone.current() instanceof DialogCanvas);
			screen = Board.context.activeState;
		}

	/**
	 * The scene's root is the screen's first item, and its four children are taken in the order
	 * the field names give; called again whenever the scene is built anew.
	 */
	static void readScene()
		{
			scene = (Group) screen.firstItem;
			sound = (Group) scene.children[0];
			exit = (Group) scene.children[1];
			tabs = (Group) scene.children[2];
			mover = (Group) scene.children[3];
		}

	/**
	 * The first track of the scene's playlist, which t11 finds to be its only one.
	 */
	static Player player()
		{
			return GameSprite.getScene().gridState.tracks[0].player;
		}

	@Test
	public void t01_noticeWaitsForItsCountThenGoesOn()
		{
			// A key before the notice's count ends is ignored; once the footer has changed the
			// picture, the next key closes the notice and unblocks the input.
			DialogCanvas notice = Dialogs.getCanvas(Dialogs.getInstance());
			assertTrue(app.suspended);
			int[] before = Part1Phone.shot(notice);
			// The three placeholder images sit 4 px above the bottom: left, centre, right.
			assertEquals(0xc0c0c0, before[390 * 240 + 20]);
			assertEquals(0xc0c0c0, before[390 * 240 + 120]);
			assertEquals(0xc0c0c0, before[390 * 240 + 220]);
			Part1Phone.access().keyPressed(Canvas.KEY_NUM5);
			Part1Phone.sleep(100);
			assertSame("a key before the count ends", notice, Part1Phone.current());
			Part1Phone.waitFor("the footer", () -> !Arrays.equals(before, Part1Phone.shot(notice)));
			Part1Phone.access().keyPressed(Canvas.KEY_NUM5);
			Part1Phone.waitFor("the game canvas", () -> Part1Phone.current() == Board.assets && !app.inputBlocked);
			assertFalse(app.suspended);
		}

	@Test
	public void t02_firstSceneIsPackageEntryZeroDrawn()
		{
			// Entry 0's scene is drawn with the sound button focused: its outline is yellow at y
			// 24, the exit button's grey at y 88, the first tab mark grey at (24, 160).
			Part1Phone.settle();
			readScene();
			assertSame(Board.settings, screen);
			assertSame(app.gameThread, Board.threads[1]);
			assertEquals(240, screen.width);
			assertEquals(400, screen.height);
			assertFalse(screen.blocked);
			assertEquals(20, screen.order[screen.selected]);
			assertSame(screen.graphics, screen.firstChild);
			assertEquals(4, scene.childCount);
			assertEquals(88, exit.y);
			int[] px = Part1Phone.shot(Board.assets);
			assertEquals("the focused sound button", 0xffd040, px[24 * 240 + 100]);
			assertEquals("the exit button", 0x8090a0, px[88 * 240 + 100]);
			assertEquals("the tab strip's first mark", 0x8090a0, px[160 * 240 + 24]);
		}

	@Test
	public void t03_loopPaintsWhenDirtyOrAfterInput()
		{
			GameSprite.lock();
			// Dropping the scene clock's listeners stops the tween, so the moving box does not
			// drive the idle paints.
			screen.graphics.clear();
			GameSprite.unlock();
			// Waits until 2.1 s have passed since the last input, so the loop is at its idle pace.
			Part1Phone.sleep(Math.max(0, 2100 - (System.currentTimeMillis() - app.lastInputTime)));
			assertTrue("idle: one paint each 500 ms", paints(1100) <= 3);
			long last = Board.assets.frameStartTime;
			Board.markDirty(mover);
			Part1Phone.waitFor("a paint of the dirty scene", () -> Board.assets.frameStartTime != last);
			Part1Phone.click(Canvas.KEY_NUM0);
			assertTrue("after input: every frame", paints(500) > 5);
			GameSprite.lock();
			// Opcode 20, the one t02 found chosen, builds the scene again with its tween, so
			// readScene fetches the new elements.
			Board.emitOpcode(20, screen);
			GameSprite.unlock();
			Part1Phone.settle();
			readScene();
		}

	static int paints(int ms)
		{
			// Counts changes of frameStartTime, set at the end of each paint, polling every 5 ms;
			// two paints inside one poll count as one.
			int count = 0;
			long seen = Board.assets.frameStartTime;
			for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Part1Phone.sleep(5))
				{
					if (Board.assets.frameStartTime != seen)
						count++;
					seen = Board.assets.frameStartTime;
				}
			return count;
		}

	@Test
	public void t04_eventsArePackedAndTheQueueHoldsEight()
		{
			GameSprite.lock();
			try
				{
					// Nine size events posted under the lock; only eight are kept, and entry 7
					// packs 12, 240, -400 (0xfe70) and 7 into 16 bits each, so the ninth was
					// dropped.
					for (int i = 0; i < 9; i++)
						Board.handleCommand((short) 12, (short) 240, (short) -400, (short) i, app);
					assertEquals(8, app.queueSize);
					assertEquals(0x000c00f0fe700000L | 7, app.eventQueue[7]);
					// Emptying the queue drops these events before the loop takes them.
					app.queueSize = 0;
				}
			finally
				{
					GameSprite.unlock();
				}
			// post splits -2 into -2 >> 16 (0xffff) and 0xfffe after command 1 in the top 16 bits;
			// side by side the halves read 0xfffffffe again.
			Board.assets.keyPressed(-2);
			assertEquals("a key code comes back whole", (1L << 48) | 0xfffffffe0000L, app.eventQueue[0]);
			Board.assets.keyReleased(-2);
			Part1Phone.settle();
			// The press of -2 moved the focus on from the sound button; -1 moves it back, where
			// t05 expects it.
			Part1Phone.click(-1);
		}

	@Test
	public void t05_keysMoveFocusSwitchTabsAndClick()
		{
			// -2 steps down to the exit button and then the tab group's chosen page, -4 there
			// turns to page 1 and hides page 0, two -1 presses climb back to the sound button, and
			// -5 clicks it, flipping soundOn.
			assertSame(sound, screen.focus);
			Part1Phone.click(-2);
			assertSame(exit, screen.focus);
			Part1Phone.click(-2);
			assertSame(tabs.children[0], screen.focus);
			Part1Phone.click(-4);
			assertEquals(1, tabs.selectedIndex);
			assertSame(tabs.children[1], screen.focus);
			assertFalse(tabs.children[0].focusable);
			Part1Phone.click(-1);
			Part1Phone.click(-1);
			assertSame(sound, screen.focus);
			Part1Phone.click(-5);
			assertFalse("fire clicks the sound button", screen.soundOn);
			Part1Phone.click(-5);
			assertTrue(screen.soundOn);
		}

	@Test
	public void t06_aHeldKeyRepeatsAfter500msThenEvery150ms()
		{
			final Vector strokes = new Vector();
			// Stands in for the focus and records the time of each -119 command it gets.
			Element recorder = new Element()
				{
					public boolean handleCommand(Element source, int code, int data)
						{
							if (code == -119)
								strokes.addElement(new Long(System.currentTimeMillis()));
							return true;
						}

					public void draw(DrawableRegion region)
						{
						}
				};
			Element focus = screen.focus;
			screen.focus = recorder;
			Part1Phone.access().keyPressed(-2);
			Part1Phone.sleep(1000);
			Part1Phone.access().keyReleased(-2);
			Part1Phone.settle();
			screen.focus = focus;
			assertTrue(strokes.size() >= 4);
			long[] t = new long[strokes.size()];
			for (int i = 0; i < t.length; i++)
				t[i] = ((Long) strokes.elementAt(i)).longValue();
			// t[0] is the press itself; the gaps are checked against 500 ms and 150 ms with room
			// for the loop's timing.
			assertTrue("first repeat " + (t[1] - t[0]), t[1] - t[0] >= 480 && t[1] - t[0] < 700);
			assertTrue("next " + (t[2] - t[1]), t[2] - t[1] >= 140 && t[2] - t[1] < 260);
		}

	@Test
	public void t07_touchPressesHighlightsAndClicks()
		{
			// (100, 40) is inside the sound button, so the tap turns soundOn, on since t05, off.
			Part1Phone.tap(100, 40);
			assertFalse("a tap clicks the sound button", screen.soundOn);
			Part1Phone.access().pointerPressed(100, 100);
			Part1Phone.settle();
			assertTrue("pressed", exit.wrapping);
			assertSame(exit, screen.focus);
			// A pressed kind-1 group is filled in 0x406080, seen inside the exit button at y 110.
			assertEquals(0x406080, Part1Phone.shot(Board.assets)[110 * 240 + 100]);
			// MicroEmulator merges queued drags, keeping the first point, so each one is let through.
			Part1Phone.access().pointerDragged(100, 140);
			Part1Phone.settle();
			// Dragging off the exit button onto the sound button moves the press over, and the
			// release there is a click.
			Part1Phone.access().pointerDragged(100, 30);
			Part1Phone.settle();
			assertFalse("left", exit.wrapping);
			assertTrue("entered", sound.wrapping);
			Part1Phone.access().pointerReleased(100, 30);
			Part1Phone.settle();
			assertTrue("released on the sound button: a click", screen.soundOn);
			// The tab group has been on page 1 since t05; with two pages the tap goes round to 0.
			Part1Phone.tap(100, 200);
			assertEquals("a tap turns the page", 0, tabs.selectedIndex);
			assertFalse(app.destroyed);
		}

	@Test
	public void t08_hiddenCanvasPausesAndShownResumes()
		{
			Display display = Display.getDisplay(app);
			// Showing another canvas hides the game canvas, which posts command 5: input blocked,
			// screen muted, the menu's flag off and the player stopped.
			display.setCurrent(new Canvas()
				{
					protected void paint(Graphics g)
						{
						}
				});
			Part1Phone.waitFor("the pause", () -> app.inputBlocked && screen.muted);
			assertTrue(screen.timers[1] > 0);
			assertFalse(Board.getMenu().wordFrame.active);
			assertTrue(player().getState() != Player.STARTED);
			long paused = screen.timers[0];
			Part1Phone.sleep(300);
			display.setCurrent(Board.assets);
			Part1Phone.waitFor("the resume", () -> !app.inputBlocked);
			assertFalse(screen.muted);
			// timers[0] moves on by at least the 300 ms the canvas stayed hidden.
			assertTrue("the paused span", screen.timers[0] - paused >= 300);
			assertEquals(Player.STARTED, player().getState());
			// pauseApp goes through GameSprite.onPause, setting pauseTime and wantsRestart, which
			// the loop clears when it starts again.
			MIDletBridge.getMIDletAccess().pauseApp();
			assertTrue(app.wantsRestart);
			Part1Phone.waitFor("pauseApp's restart", () -> app.pauseTime == -1 && !app.wantsRestart && !app.inputBlocked);
		}

	@Test
	public void t09_anotherSizeShowsTheCompactSceneAndBack()
		{
			GameSprite.lock();
			// Page 1 is chosen so the compact scene can be seen to keep it.
			Board.switchPage(1, false, true, false, tabs);
			GameSprite.unlock();
			// Resized while another screen shows: the canvas hears of it when it is shown again.
			Display display = Display.getDisplay(app);
			display.setCurrent(new Canvas()
				{
					protected void paint(Graphics g)
						{
						}
				});
			Part1Phone.waitFor("the pause", () -> app.inputBlocked);
			resize(176, 220);
			display.setCurrent(Board.assets);
			// At 176x220 opcode 14's scene, 176 wide, is shown and waiting is set; 240x400 brings
			// the first scene back with page 1 still chosen.
			Part1Phone.waitFor("opcode 14's scene", () -> ((Group) screen.firstItem).width == 176);
			assertTrue(screen.waiting);
			assertEquals(176, screen.width);
			assertEquals("the page is kept", 1, ((Group) ((Group) screen.firstItem).children[2]).selectedIndex);
			resize(240, 400);
			Part1Phone.waitFor("the first scene again", () -> ((Group) screen.firstItem).width == 240);
			assertFalse(screen.waiting);
			readScene();
			assertEquals(1, tabs.selectedIndex);
		}

	static void resize(int w, int h)
		{
			((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
			Part1Phone.access().sizeChanged();
		}

	@Test
	public void t10_theTweenMovesTheBoxBackAndForth()
		{
			int x0 = mover.x;
			Part1Phone.sleep(300);
			int x1 = mover.x;
			assertTrue(x0 != x1);
			// Over 300 ms the box moves within x 20 to 180 while its y stays 326.
			assertTrue(x0 >= 20 && x0 <= 180 && x1 >= 20 && x1 <= 180);
			assertEquals(326, mover.y);
		}

	@Test
	public void t11_theSoundPlaysUnlessSwitchedOff()
		{
			Playlist list = GameSprite.getScene().gridState;
			assertEquals(1, list.size);
			assertEquals("loop.wav", list.tracks[0].title);
			assertEquals(Player.STARTED, player().getState());
			// Each tap on the sound button stops or starts the track again.
			Part1Phone.tap(100, 40);
			assertTrue(player().getState() != Player.STARTED);
			Part1Phone.tap(100, 40);
			assertEquals(Player.STARTED, player().getState());
		}

	@Test
	public void t12_setting4IsSaved()
		{
			// Setting 4 is record s-4, one byte, 1 for on; the tap turns the sound off and
			// rewrites it as 0, which t13 relies on.
			assertTrue(Board.isStored("s-4"));
			assertEquals(1, Board.readRecord("s-4")[0]);
			Part1Phone.tap(100, 40);
			assertEquals(0, Board.readRecord("s-4")[0]);
		}

	@Test
	public void t13_exitSavesAndTheNextStartReadsItBack() throws Exception
		{
			assertFalse(screen.soundOn);
			// Press and release on the exit button ends the app, which lets go of its track and
			// saves the chosen page, 1 since t09, as the first byte of s-0.
			Part1Phone.access().pointerPressed(100, 100);
			Part1Phone.access().pointerReleased(100, 100);
			Part1Phone.waitFor("the end", () -> app.destroyed && !(MIDletBridge.getCurrentMIDlet() instanceof ScrabbleApp));
			assertEquals("the sound is let go", 0, GameSprite.getScene().gridState.size);
			assertEquals(1, Board.readRecord("s-0")[0]);
			// The second start on the same files reads s-0 and s-4 back: no notice, sound off, and
			// the tab group opened on page 1.
			ScrabbleApp second = Part1Phone.start("--resizableDevice", "240", "400");
			Part1Phone.waitFor("the next start's scene", () -> second.queueSize == 0 && Board.context.activeState.childCount == 2);
			assertFalse("no notice the second time", second.suspended);
			assertSame("the start keeps its own threads", second.gameThread, Board.threads[1]);
			screen = Board.context.activeState;
			assertFalse("setting 4 read back", screen.soundOn);
			Part1Phone.waitFor("the canvas", () -> Part1Phone.current() == Board.assets);
			readScene();
			assertEquals("the page read back", 1, tabs.selectedIndex);
		}

	@Test
	public void t14_closedByThePhoneItLetsGoOfItsSound() throws Exception
		{
			Part1Phone.waitFor("the sound", () -> GameSprite.getScene().gridState.size == 1);
			Player sound = player();
			// Closing from the phone stops and closes the player and empties the playlist.
			MIDletBridge.getMIDletAccess().destroyApp(true);
			assertEquals("no player left", Player.CLOSED, sound.getState());
			assertEquals(0, GameSprite.getScene().gridState.size);
		}
}
