import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The runtime's static state and its main helpers: the event queue, key and pointer dispatch up
 * the scene, the scene's geometry and focus, the package "s" reader and the script it holds,
 * sound, settings and keyframes.
 *
 * The package "s" (resources /s.0, /s.1 ...) is laid out as the README tells. Its script runs
 * one task (Frame) per opcode; each instruction is one byte followed by its arguments:
 * 0 end; 1 scene e (show element record e); 2 tween e i p m (keyframe table e moves element i
 * of the scene, property p, mode m); 3 sound name (a resource, NUL-terminated); 4 action a (a
 * short, handed to the screen); 5 exit (command 8 to the loop); 6 setting n (switches setting n).
 */
public final class Board
{
	/**
	 * clearLevel moves the last two threads of a new start into slots 0 and 1 and sets counter
	 * back to 2.
	 */
	public static Thread[] threads = new Thread[4];
	public static int counter;
	public static ScrabbleApp mainApp;
	public static Object appRef;
	public static GameContext context;
	public static GameScreen settings;
	public static GameScreen2 assets;
	public static boolean enabled;
	public static boolean paused;
	public static int bestScore2 = 4;
	public static int[] bestScores = new int[8];

	// The script action of each button of the scene (Group -> Integer), from the package.
	private static final Hashtable actions = new Hashtable();

	/**
	 * The input record of a mode-1 screen; the part keeps it without reading it.
	 */
	public Board(int slots)
		{
		}

	// ---- loop and lifecycle ----

	/**
	 * Stops and lets go of the sound before the app leaves.
	 */
	public static void updateScene()
		{
			// Nothing to release before a screen exists.
			if (context == null || context.gameScreen == null)
				return;
			Playlist list = context.gameScreen.gridState;
			// Each player is closed and its slot emptied, and size goes to 0, so a later playSound
			// starts from an empty list.
			for (int i = 0; i < list.size; i++)
				{
					if (list.tracks[i].player != null)
						list.tracks[i].player.close();
					list.tracks[i] = null;
				}
			list.size = 0;
		}

	public static void exitApp(ScrabbleApp app)
		{
			app.destroyApp(true);
			app.notifyDestroyed();
		}

	/**
	 * Queues an event for the loop: the command in the top 16 bits, then a, b and c. The queue
	 * holds 8 events; more are dropped until the loop takes some.
	 */
	public static void handleCommand(short cmd, short a, short b, short c, ScrabbleApp app)
		{
			// The count and its slot are changed together, between GameSprite.lock and unlock.
			GameSprite.lock();
			// Taken even when the event is then dropped because the queue is full.
			app.lastInputTime = System.currentTimeMillis();
			// a, b and c are masked to 16 bits so a negative short does not spread its sign over
			// the fields above it; a = -1 gives 0xffff in bits 32 to 47 only.
			if (app.queueSize < app.eventQueue.length)
				app.eventQueue[app.queueSize++] = ((long) cmd << 48) | ((long) (a & 0xffff) << 32)
						| ((long) (b & 0xffff) << 16) | (c & 0xffff);
			GameSprite.unlock();
		}

	public static Object makeResolution(int width, int height, int rate)
		{
			return new int[] { width, height, rate };
		}

	/**
	 * Lays the screen out for a canvas of width x height; a new size is checked against the
	 * design size again on the screen's next tick (GameScreen.onRange).
	 */
	public static void initScreen(int width, int height, GameScreen screen)
		{
			// The same size again changes nothing and leaves blocked as it is.
			if (matchesPosition(width, height, screen))
				return;
			setRect((short) 0, (short) 0, (short) width, (short) height, screen);
			screen.blocked = true;
		}

	public static boolean matchesPosition(int width, int height, GameScreen screen)
		{
			return screen.width == width && screen.height == height;
		}

	/**
	 * Sets up a new mode-1 screen: it becomes the active one, gets its clock, key table and
	 * timers, the sound on by default, and the pages saved at the last exit. A new start of the
	 * app (the phone keeps the classes loaded) also gets a new canvas and keeps only its own two
	 * threads.
	 */
	public static void clearLevel(GameScreen screen)
		{
			context.activeState = screen;
			screen.timers = new long[2];
			screen.codes = new short[20];
			screen.graphics = new Scroller();
			screen.focus = screen;
			screen.soundOn = true;
			// The record "<package>-0"; a missing or short record gives -1 in the slots it lacks,
			// which openPages takes as no saved page.
			byte[] pages = readRecord(stringForKey(0, screen));
			for (int i = 0; i < screen.scores.length; i++)
				screen.scores[i] = (pages != null && i < pages.length) ? pages[i] : -1;
			assets = null;
			// With counter 5, threads[3] and threads[4] move to slots 0 and 1; later threads then
			// overwrite slots 2 and on.
			if (counter > 2)
				{
					threads[0] = threads[counter - 2];
					threads[1] = threads[counter - 1];
					counter = 2;
				}
		}

	/**
	 * Queues the script of opcode op as a task; an opcode the package has no script for does
	 * nothing.
	 */
	public static void emitOpcode(int op, GameScreen screen)
		{
			int[] table = screen.root.offsets;
			// Payload position 0 holds the table itself, so no record can start there and 0 marks
			// an opcode without script.
			if (table == null || op < 0 || op >= table.length || table[op] == 0)
				return;
			Frame task = new Frame();
			task.parent = screen.root;
			task.reader = screen.root.reader;
			task.pc = table[op];
			// The opcode is kept here; loadScene writes it into the screen's order ring.
			task.depth = op;
			// A task started while the screen waits for its size does not become the screen's own.
			task.flags = (short) (screen.waiting ? 1 : 0);
			context.pendingTasks.addElement(task);
		}

	/**
	 * Runs a task's script to its end; the task is then of kind 6 (done).
	 */
	public static void evaluateNode(Frame task)
		{
			// A done task is never run again.
			if (task.kind == 6)
				return;
			GameScreen screen = context.activeState;
			seekStream(task.pc, task.reader);
			while (true)
				{
					// Past the end readByte gives 0, so a cut-off script ends as if it held op 0;
					// any unknown byte also ends the task.
					int op = readByte(task);
					if (op == 1)
						loadScene(task, readByte(task) & 0xff, screen);
					else if (op == 2)
						startTween(task, screen);
					else if (op == 3)
						playSound(readName(task));
					else if (op == 4)
						screen.handlePointer(null, GameSprite.readCoord(task), 0);
					else if (op == 5)
						handleCommand((short) 8, (short) 0, (short) 0, (short) 0, mainApp);
					else if (op == 6)
						switchSetting(readByte(task), screen);
					else
						break;
				}
			task.kind = 6;
		}

	public static boolean isTypeSix(Frame task)
		{
			return task.kind == 6;
		}

	/**
	 * Lets the sound play again after a pause, from the start when fromStart is on.
	 */
	public static void updatePlayback(boolean fromStart)
		{
			// play sounds only while this flag and the screen's soundOn are both on.
			getMenu().wordFrame.active = true;
			Playlist list = GameSprite.getScene().gridState;
			// With fromStart off the loop never runs and the tracks keep their positions.
			for (int i = 0; i < list.size && fromStart; i++)
				{
					try
						{
							// An error on one track is ignored so the others are still rewound.
							if (list.tracks[i].player != null)
								list.tracks[i].player.setMediaTime(0);
						}
					catch (Exception ex)
						{
						}
				}
			play();
		}

	private static void play()
		{
			// With either switch off every player is stopped instead.
			boolean on = context.activeState.soundOn && getMenu().wordFrame.active;
			Playlist list = GameSprite.getScene().gridState;
			for (int i = 0; i < list.size; i++)
				{
					Player player = list.tracks[i].player;
					if (player == null)
						continue;
					try
						{
							if (!on)
								player.stop();
							else if (player.getState() != Player.STARTED)
								player.start();
						}
					catch (Exception ex)
						{
						}
				}
		}

	// ---- the script's instructions ----

	private static void loadScene(Frame task, int entry, GameScreen screen)
		{
			int[] table = screen.root.offsets;
			// The check comes before the clear, so a missing scene leaves the old buttons working.
			if (entry >= table.length || table[entry] == 0)
				return;
			// One scene shows at a time: the buttons read now replace the old ones.
			actions.clear();
			// The record lies elsewhere in the package; the reader comes back afterwards so the
			// script goes on after this instruction.
			int back = position(task.reader);
			seekStream(table[entry], task.reader);
			// readChild puts each new button into actions, so the clear above must come first.
			Group scene = (Group) readChild((byte) 'C', true, false, task);
			seekStream(back, task.reader);
			// The scene shown so far leaves its pages to the new one, and its tweens go with it.
			keepPages(screen, screen.scores, 0);
			screen.graphics.clear();
			// The first child is kept; the others go from the last one back.
			while (screen.childCount > 1)
				detach(screen, screen.children[screen.childCount - 1]);
			attachNode(screen, scene);
			// Saved pages are handed out by tab-group position in tree order, so the new scene
			// gets them by count, not by name.
			openPages(scene, screen.scores, 0);
			if (task.flags == 0)
				{
					// A ring: with 4 slots and selected 3, the next opcode goes to slot 0.
					screen.selected = (screen.selected + 1) % screen.order.length;
					screen.order[screen.selected] = task.depth;
				}
			// The focus first goes to the screen, so the detached scene does not keep it, then
			// into the new scene.
			insertNodes(screen, screen);
			GameSprite.shiftFocus(1, scene);
		}

	/**
	 * Notes the page of each tab group in tree order, from slot n on; returns the next slot.
	 */
	static int keepPages(Group group, int[] pages, int n)
		{
			// Tab groups beyond the slots are not noted, but their children are still visited.
			if (group.kind == 2 && n < pages.length)
				pages[n++] = group.selectedIndex;
			for (Element e = group.firstChild; e != null; e = e.next)
				{
					if (e instanceof Group)
						n = keepPages((Group) e, pages, n);
				}
			return n;
		}

	private static int openPages(Group group, int[] pages, int n)
		{
			if (group.kind == 2 && n < pages.length)
				{
					int page = pages[n++];
					if (page >= 0 && page < group.childCount)
						switchPage(page, false, true, false, group);
				}
			for (Element e = group.firstChild; e != null; e = e.next)
				{
					if (e instanceof Group)
						n = openPages((Group) e, pages, n);
				}
			return n;
		}

	private static void startTween(Frame task, GameScreen screen)
		{
			int entry = readByte(task) & 0xff;
			int index = readByte(task) & 0xff;
			int property = readByte(task);
			int mode = readByte(task);
			int[] table = screen.root.offsets;
			// All four bytes are already read, so the script stays in step even when the entry is
			// missing.
			if (entry >= table.length || table[entry] == 0)
				return;
			int back = position(task.reader);
			seekStream(table[entry], task.reader);
			// The table is a count followed by that many values.
			short[] wave = new short[GameSprite.readCoord(task)];
			for (int i = 0; i < wave.length; i++)
				wave[i] = GameSprite.readCoord(task);
			seekStream(back, task.reader);
			Element[] found = new Element[1];
			// firstItem is the last child attached, the scene loadScene just added; index 0 is
			// that scene.
			findElement((Element) screen.firstItem, index, found);
			if (found[0] == null)
				return;
			Synth tween = new Synth(0);
			tween.wave = wave;
			tween.target = found[0];
			tween.phase = property;
			tween.mode = (byte) mode;
			screen.graphics.add(tween);
		}

	/**
	 * Counts the elements of a scene depth first (the root is 0) down to index.
	 */
	private static int findElement(Element e, int index, Element[] found)
		{
			// Scene root with children A (holding A1) and B: index 0 is root, 1 A, 2 A1, 3 B.
			if (index == 0)
				found[0] = e;
			index--;
			if (e instanceof Group)
				{
					// The walk stops once an element is found.
					for (Element c = ((Group) e).firstChild; c != null && found[0] == null; c = c.next)
						index = findElement(c, index, found);
				}
			return index;
		}

	private static Bytes readName(Frame task)
		{
			// A name longer than 32 bytes is cut, but the rest is still read up to the NUL so the
			// script stays in step.
			byte[] name = new byte[32];
			int n = 0;
			for (byte b = readByte(task); b != 0; b = readByte(task))
				{
					if (n < name.length)
						name[n++] = b;
				}
			Bytes result = new Bytes();
			GameSprite.initBytes(name, 0, n, result);
			return result;
		}

	/**
	 * Adds the sound resource of that name to the scene's playlist, looping, and lets it play;
	 * a sound already in the list is not added again.
	 */
	private static void playSound(Bytes name)
		{
			Playlist list = GameSprite.getScene().gridState;
			for (int i = 0; i < list.size; i++)
				{
					if (list.tracks[i].state.equals(name))
						return;
				}
			// A full playlist drops the new sound.
			if (list.size == list.tracks.length)
				return;
			Track track = new Track();
			track.state = name;
			track.title = new String(name.data, 0, GameSprite.byteLength(name.data));
			InputStream in = Board.class.getResourceAsStream("/" + track.title);
			try
				{
					// A missing resource or a player that fails still gets its track, with a null
					// player, so the name is not tried again and play skips it.
					if (in != null)
						{
							track.player = Manager.createPlayer(in, "audio/x-wav");
							// -1 loops the sound without end.
							track.player.setLoopCount(-1);
							track.player.prefetch();
						}
				}
			catch (Exception ex)
				{
					track.player = null;
				}
			list.tracks[list.size] = track;
			list.positions[list.size++] = 0;
			// Starts only when the sound is on.
			play();
		}

	private static void switchSetting(int n, GameScreen screen)
		{
			// Only setting 4, the sound, is handled; other numbers are ignored.
			if (n != 4)
				return;
			screen.soundOn = !screen.soundOn;
			saveSetting(4, screen);
			play();
		}

	// ---- input ----

	/**
	 * Maps a key code to the runtime's code: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 and 7
	 * the left and right soft keys, 10 to 19 the digits; 0 for any other key.
	 */
	public static int translateKey(int keyCode, boolean released, GameScreen2 canvas)
		{
			int action = 0;
			try
				{
					// getGameAction throws for a code that is no key; the soft-key and digit
					// checks below still run then.
					action = canvas.getGameAction(keyCode);
				}
			catch (IllegalArgumentException ex)
				{
				}
			switch (action)
				{
					case Canvas.UP:
						return 1;
					case Canvas.DOWN:
						return 2;
					case Canvas.LEFT:
						return 3;
					case Canvas.RIGHT:
						return 4;
					case Canvas.FIRE:
						return 5;
				}
			// -6 and -7 become 6 and 7.
			if (keyCode == -6 || keyCode == -7)
				return -keyCode;
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				return 10 + keyCode - Canvas.KEY_NUM0;
			return 0;
		}

	/**
	 * Key press: the code becomes the held key (the loop repeats it) and the focus gets -120,
	 * then -119, the first stroke.
	 */
	public static void setPhase(int code)
		{
			if (code == 0)
				return;
			GameScreen screen = context.activeState;
			screen.tickCount = code;
			screen.score = Integer.MAX_VALUE;
			// Both go to the same focus, -120 first.
			fireEvent(screen.focus, -120, code, screen.focus);
			fireEvent(screen.focus, -119, code, screen.focus);
		}

	/**
	 * Hands the event to target and up its owners until one takes it.
	 */
	public static void fireEvent(Element target, int code, int data, Element source)
		{
			// Up the owner chain from target; source stays the same throughout, and the first
			// handler to return true ends it.
			for (Element e = target; e != null; e = e.owner)
				{
					if (e.handleCommand(source, code, data))
						return;
				}
		}

	public static void notifyChain(Group target, int code, int data, Group source)
		{
			fireEvent(target, code, data, source);
		}

	/**
	 * A pointer event for the element under the pointer (none when target is null), with the
	 * packed point as data.
	 */
	public static void notifyNodes(Element target, byte code, int point, byte flag, Slots slots)
		{
			if (target != null)
				fireEvent(target, code, point, target);
		}

	public static Slots getPackCache()
		{
			if (context.playerState == null)
				{
					context.playerState = new Slots();
					// Made once per context; true when no canvas is known yet or the canvas has
					// pointer events.
					context.playerState.modified = assets == null || assets.hasPointerEvents();
				}
			return context.playerState;
		}

	/**
	 * Ends the pointer's hold: the element it holds gets -113 (cancel).
	 */
	public static void clearPack(byte id, Slots slots)
		{
			Element held = slots.items[id];
			// The hold is cleared before -113 goes out, so a handler that reads the slot finds it
			// empty.
			slots.items[id] = null;
			slots.coords[0] = 0;
			slots.coords[1] = 0;
			if (held != null)
				fireEvent(held, -113, 0, held);
		}

	/**
	 * Gives the keyboard focus to e; the old and the new focus chain hear of it (-128, 0 or 1).
	 */
	public static void insertNodes(Element e, GameScreen screen)
		{
			Element old = screen.focus;
			// The same focus again sends no events and asks for no redraw.
			if (old == e)
				return;
			// Set before the events so handlers already see the new focus; the old chain hears 0
			// first, then the new one 1.
			screen.focus = e;
			if (old != null)
				fireEvent(old, -128, 0, old);
			fireEvent(e, -128, 1, e);
			markDirty(screen);
		}

	public static boolean containsNode(Element inner, Element outer)
		{
			// inner itself counts, so an element contains itself.
			for (Element e = inner; e != null; e = e.owner)
				{
					if (e == outer)
						return true;
				}
			return false;
		}

	public static Element getChildAt(int i, Group group)
		{
			return group.children[i];
		}

	public static Element findPrevious(Element e, Element group)
		{
			Element previous = null;
			// null when e is the first child; when e is not a child at all, the last child comes
			// back.
			for (Element c = ((Group) group).firstChild; c != null && c != e; c = c.next)
				previous = c;
			return previous;
		}

	/**
	 * Presses (on) or lets go of a kind-1 group. Pressed, it is drawn filled and ticks with the
	 * clock (its repeat); the group's owners hear -125 with 1 on the press, 3 on the release,
	 * and the release is the click: -124, then the button's script action.
	 */
	public static void setVisibleFlag(boolean on, Group group)
		{
			// A second press or release of the same state sends nothing.
			if (on == group.wrapping)
				return;
			group.wrapping = on;
			markDirty(group);
			if (on)
				{
					group.selectedIndex = 0;
					context.activeState.graphics.add(group);
					notifyChain(group, -125, 1, group);
					return;
				}
			// Release order: off the clock, -125 with 3, -124, then the action; emitOpcode only
			// queues the script, so it runs after all of these.
			context.activeState.graphics.remove(group);
			notifyChain(group, -125, 3, group);
			notifyChain(group, -124, 0, group);
			Integer action = (Integer) actions.get(group);
			if (action != null)
				emitOpcode(action.intValue(), context.activeState);
		}

	/**
	 * Lets go of a pressed kind-1 group without a click (-125 with 0).
	 */
	public static void hideContainer(Group group)
		{
			if (!group.wrapping)
				return;
			group.wrapping = false;
			markDirty(group);
			context.activeState.graphics.remove(group);
			notifyChain(group, -125, 0, group);
		}

	/**
	 * Chooses page index of a tab group: with show on, that page is shown and the others hidden;
	 * with moveFocus on, a focus inside the group goes to the new page; with notify on, the
	 * owners hear -104 with the index.
	 */
	public static void switchPage(int index, boolean notify, boolean show, boolean moveFocus, Group group)
		{
			GameScreen screen = context.activeState;
			// Taken before the pages change, since the focus may sit in a page about to be hidden.
			boolean hadFocus = screen != null && containsNode(screen.focus, group);
			group.selectedIndex = index;
			// With show off only the index changes.
			for (int j = 0; j < group.childCount && show; j++)
				{
					Element page = group.children[j];
					// Only pages whose state differs are touched.
					if (page.focusable != (j == index))
						{
							setSelected(j == index, page);
							page.setFocused(j == index);
						}
				}
			if (moveFocus && hadFocus)
				insertNodes(group.resolveTarget(), screen);
			if (notify)
				notifyChain(group, -104, index, group);
			markDirty(group);
		}

	// ---- scene and geometry ----

	/**
	 * Asks for the screen holding e to be drawn again.
	 */
	public static void markDirty(Element e)
		{
			Element top = e;
			// A node whose root is no GameScreen (a detached one) marks nothing.
			while (top.owner != null)
				top = top.owner;
			if (top instanceof GameScreen)
				((GameScreen) top).locked = true;
		}

	/**
	 * Adds child as the last (top-most) child of parent.
	 */
	public static void attachNode(Group parent, Element child)
		{
			child.owner = parent;
			child.next = null;
			// firstItem is the last child of the linked list, firstChild the first.
			if (parent.firstChild == null)
				parent.firstChild = child;
			else
				((Element) parent.firstItem).next = child;
			parent.firstItem = child;
			if (parent.children == null || parent.childCount == parent.children.length)
				{
					// The array grows by 4: none to 4 slots, at 4 children to 8.
					Element[] more = new Element[parent.childCount + 4];
					if (parent.children != null)
						System.arraycopy(parent.children, 0, more, 0, parent.childCount);
					parent.children = more;
				}
			parent.children[parent.childCount++] = child;
			markDirty(parent);
		}

	private static void detach(Group parent, Element child)
		{
			markDirty(parent);
			Element previous = findPrevious(child, parent);
			if (previous == null)
				parent.firstChild = child.next;
			else
				previous.next = child.next;
			// Falls back to the previous child, null once the list is empty.
			if (parent.firstItem == child)
				parent.firstItem = previous;
			int n = 0;
			// Keeps the order of the others and nulls the freed tail so the array does not hold
			// the detached child.
			for (int i = 0; i < parent.childCount; i++)
				{
					if (parent.children[i] != child)
						parent.children[n++] = parent.children[i];
				}
			for (int i = n; i < parent.childCount; i++)
				parent.children[i] = null;
			parent.childCount = n;
			child.owner = null;
			child.next = null;
		}

	public static short[] getBounds(Synth tween)
		{
			int[] s = tween.samples;
			short[] rect = new short[4];
			for (int i = 0; i < 4; i++)
				rect[i] = (short) ((tween.mode != 0) ? s[i] + s[4 + i] : s[i]);
			return rect;
		}

	public static void setRect(short x, short y, short w, short h, Element e)
		{
			e.x = x;
			e.y = y;
			e.width = w;
			e.height = h;
			markDirty(e);
		}

	public static void setOffset(short w, short h, Element e)
		{
			setRect(e.x, e.y, w, h, e);
		}

	public static void setSelected(boolean on, Element e)
		{
			e.focusable = on;
			markDirty(e);
		}

	public static void setBoundsArray(short x, short y, short w, short h, Synth tween)
		{
			// The offset part getBounds adds when mode is on.
			tween.samples[4] = x;
			tween.samples[5] = y;
			tween.samples[6] = w;
			tween.samples[7] = h;
		}

	public static short getSpan(DrawableRegion region)
		{
			// The clip's top in the node's offset space.
			return (short) (region.graphics.getClipY() - region.offsetY);
		}

	// ---- data and streams ----

	public static Bytes toBytes(String text)
		{
			byte[] data = text.getBytes();
			Bytes result = new Bytes();
			GameSprite.initBytes(data, 0, data.length, result);
			return result;
		}

	public static Bytes copyBytes(byte[] tail, Bytes head)
		{
			int h = GameSprite.byteLength(head.data);
			int t = GameSprite.byteLength(tail);
			byte[] data = new byte[h + t];
			System.arraycopy(head.data, 0, data, 0, h);
			System.arraycopy(tail, 0, data, h, t);
			Bytes result = new Bytes();
			GameSprite.initBytes(data, 0, h + t, result);
			return result;
		}

	/**
	 * Reads a big-endian int from the reader's stream through its 4-byte header buffer; the
	 * caller counts the bytes (bufferPos is left as it is).
	 */
	public static int readInt(ResourceReader reader)
		{
			int n = 0;
			try
				{
					// read may give fewer bytes than asked; a stream that ends first gives 0,
					// which looks like a stored 0.
					while (n < 4)
						{
							int c = reader.stream.read(reader.header, n, 4 - n);
							if (c < 0)
								break;
							n += c;
						}
				}
			catch (IOException ex)
				{
				}
			if (n < 4)
				return 0;
			byte[] b = reader.header;
			// Bytes 00 01 02 03 give 0x00010203 (66051).
			return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		}

	/**
	 * The payload position of a reader: offset is where its open piece starts, bufferPos what
	 * it has read of that piece, the 8 header bytes included.
	 */
	private static int position(ResourceReader reader)
		{
			// Each piece starts with 8 header bytes: a piece at 1024 with bufferPos 18 gives 1034.
			return reader.offset + reader.bufferPos - 8;
		}

	/**
	 * Puts the reader at payload byte pos, opening the piece that holds it (pos / bufferSize)
	 * when another one is open.
	 */
	public static void seekStream(int pos, ResourceReader reader)
		{
			// Without a piece size the reader does not move.
			if (reader.bufferSize <= 0)
				return;
			// With bufferSize 1024, pos 2500 lies in piece 2, which starts at 2048.
			int start = pos / reader.bufferSize * reader.bufferSize;
			// The stream only goes forward, so a position behind the current one also reopens the
			// piece.
			if (reader.stream == null || start != reader.offset || pos < position(reader))
				{
					GameSprite.seek(pos / reader.bufferSize, reader);
					if (reader.stream == null)
						{
							reader.eof = true;
							return;
						}
					skip(reader, 8);
					reader.offset = start;
					reader.bufferEnd = Math.min(start + reader.bufferSize, reader.length);
				}
			// The rest of the way is skipped inside the piece.
			skip(reader, pos - position(reader));
			reader.eof = pos >= reader.length;
		}

	private static void skip(ResourceReader reader, int n)
		{
			try
				{
					// Stops at the stream's end; bufferPos counts only bytes read.
					while (n-- > 0 && reader.stream.read() >= 0)
						reader.bufferPos++;
				}
			catch (IOException ex)
				{
				}
		}

	/**
	 * Opens the package named by frame.state and reads its table: a 16-bit count, then one int
	 * per entry, the payload position of the entry's record (0: none).
	 */
	public static void readTable(Frame frame)
		{
			frame.reader = new ResourceReader(frame.state, 0);
			// Unsigned, so up to 65535 entries.
			int count = GameSprite.readCoord(frame) & 0xffff;
			// A missing package gives an empty table, and every opcode and scene is then not
			// found.
			if (frame.reader.eof)
				count = 0;
			frame.offsets = new int[count];
			for (int i = 0; i < count; i++)
				frame.offsets[i] = (GameSprite.readCoord(frame) << 16) | (GameSprite.readCoord(frame) & 0xffff);
		}

	public static void readAxisBounds(Frame frame, Element e)
		{
			e.x = GameSprite.readCoord(frame);
			e.y = GameSprite.readCoord(frame);
			e.width = GameSprite.readCoord(frame);
			e.height = GameSprite.readCoord(frame);
		}

	/**
	 * Reads the next byte of the frame's reader; 0 past the end.
	 */
	public static byte readByte(Frame frame)
		{
			ResourceReader reader = frame.reader;
			// No stream reads as 0, which ends a script.
			if (reader == null || reader.stream == null)
				return 0;
			int pos = position(reader);
			if (pos >= reader.length)
				{
					reader.eof = true;
					return 0;
				}
			// Crossing the end of the open piece opens the next one.
			if (pos >= reader.bufferEnd)
				{
					seekStream(pos, reader);
					if (reader.stream == null)
						return 0;
				}
			try
				{
					int c = reader.stream.read();
					if (c < 0)
						{
							reader.eof = true;
							return 0;
						}
					reader.bufferPos++;
					reader.lastByte = (byte) c;
					return (byte) c;
				}
			catch (IOException ex)
				{
					reader.eof = true;
					return 0;
				}
		}

	/**
	 * Reads an element record (tag 'C', the only record family of the package) and builds it:
	 * kind, flags, link (on: a button that can be pressed), action (the script opcode its click
	 * runs, 0 none), then the group's state as Group.readState reads it. A tab group opens on
	 * its first page.
	 */
	public static Object readChild(byte tag, boolean build, boolean shared, Frame frame)
		{
			Group group = new Group(readByte(frame));
			group.flags = readByte(frame);
			group.hasLink = GameSprite.readFlag(frame);
			short action = GameSprite.readCoord(frame);
			// Action 0 puts nothing in the table, so the button's release runs no script.
			if (action != 0)
				actions.put(group, new Integer(action));
			group.readState(frame);
			if (group.kind == 2 && group.childCount > 0)
				switchPage(0, false, true, false, group);
			return group;
		}

	// ---- settings and singletons ----

	/**
	 * The record store of setting n: the package's name, "-" and n (0 holds the saved pages).
	 */
	public static String stringForKey(int n, GameScreen screen)
		{
			byte[] name = screen.root.state.data;
			// For a package named "s": "s-0", "s-4".
			return new String(name, 0, GameSprite.byteLength(name)) + "-" + n;
		}

	public static boolean isStored(String name)
		{
			// listRecordStores gives null when there are no stores at all.
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; names != null && i < names.length; i++)
				{
					if (names[i].equals(name))
						return true;
				}
			return false;
		}

	public static void saveSetting(int n, GameScreen screen)
		{
			if (n == 4)
				writeRecord(stringForKey(4, screen), new byte[] { (byte) (screen.soundOn ? 1 : 0) });
		}

	static byte[] readRecord(String name)
		{
			if (!isStored(name))
				return null;
			try
				{
					RecordStore store = RecordStore.openRecordStore(name, false);
					// One record per store: the first one added, id 1.
					byte[] data = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
					store.closeRecordStore();
					return data;
				}
			catch (Exception ex)
				{
					return null;
				}
		}

	static void writeRecord(String name, byte[] data)
		{
			try
				{
					RecordStore store = RecordStore.openRecordStore(name, true);
					// The first write adds record 1; later ones overwrite it.
					if (store.getNumRecords() == 0)
						store.addRecord(data, 0, data.length);
					else
						store.setRecord(1, data, 0, data.length);
					store.closeRecordStore();
				}
			catch (Exception ex)
				{
				}
		}

	public static GameScreen getRegistry()
		{
			return context.activeState;
		}

	public static Node getMenu()
		{
			// Made on first use.
			if (context.menuScreen == null)
				context.menuScreen = new Node(0);
			return context.menuScreen;
		}

	// ---- keyframes ----

	/**
	 * Where t lies between keyframes k0 and k1, as a 16.16 fraction (0 to 0x10000); a span that
	 * runs past the loop's end is taken into the next period.
	 */
	public static long interpolationFactor(int t, int k0, int k1, short[] cfg)
		{
			int shift = cfg[4];
			int s0 = GameSprite.keyframeIndex(k0, cfg);
			int s1 = GameSprite.keyframeIndex(k1, cfg);
			// Times are stored as shorts and scaled up by shift.
			int t0 = cfg[8 + s0] << shift;
			int t1 = cfg[8 + s1] << shift;
			// A span that wraps: period 100, t0 80, t1 20 becomes 120, and t 10 becomes 110,
			// giving 30/40, 0xc000.
			if (s1 < s0)
				{
					int period = cfg[6] << shift;
					t1 += period;
					if (t < t0)
						t += period;
				}
			// At or before t0, or on an empty span, 0.
			if (t1 <= t0 || t <= t0)
				return 0;
			if (t >= t1)
				return 0x10000;
			// long because (t - t0) << 16 overflows an int once the gap reaches 32768.
			return ((long) (t - t0) << 16) / (t1 - t0);
		}

	/**
	 * Copies the cfg[1] values of keyframe k into out from off. A keyframe table holds: [1]
	 * values per keyframe, [2] keyframes, [4] time shift, [5] curve, [6] loop period (0: none),
	 * from [8] the keyframe times, then the values, keyframe by keyframe.
	 */
	public static void loadKeyframe(int k, int[] out, int off, short[] cfg)
		{
			int n = cfg[1];
			// The values follow the cfg[2] times: 2 values, 3 keyframes, index 1 start at 8 + 3 +
			// 2 = 13.
			int base = 8 + cfg[2] + GameSprite.keyframeIndex(k, cfg) * n;
			for (int i = 0; i < n; i++)
				out[off + i] = cfg[base + i];
		}
}
