import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A timed object of a screen (TimedScreen is one), and the runtime's second set of static
 * helpers: byte strings, resource pieces, scene geometry and focus, keyframes, pause and save.
 */
public class GameSprite
{
	public int kind2;
	public int handling;
	public boolean active;
	public int state;
	private final GameScreen host;

	private static Object resolution;
	private static final Object monitor = new Object();
	private static Thread owner;
	private static int depth;

	public GameSprite(GameScreen host, int token, int value, int kind)
		{
			this.host = host;
			this.kind2 = kind;
			this.handling = token;
			this.state = value;
			this.active = true;
		}

	/**
	 * One step of the object: while active it asks for its screen to be drawn again.
	 */
	public void update()
		{
			if (this.active)
				Board.markDirty(this.host);
		}

	// ---- loop and lifecycle ----

	public static void setResolution(Object size)
		{
			resolution = size;
		}

	/**
	 * pauseApp: time stops at now, the loop is told to pause (command 5) and to start again once
	 * the canvas is shown.
	 */
	public static void onPause(ScrabbleApp app)
		{
			// -1 means not paused. Only the first pause records the time, so a second pauseApp
			// before the restart keeps the earlier time.
			if (app.pauseTime == -1)
				app.pauseTime = System.currentTimeMillis();
			app.wantsRestart = true;
			Board.handleCommand((short) 5, (short) 0, (short) 0, (short) 0, app);
		}

	/**
	 * Saves the page chosen in each tab group of the scene; the next start reads it back
	 * (Board.clearLevel) and the scene opens on those pages.
	 */
	public static void saveState(GameScreen screen)
		{
			// keepPages fills screen.scores before they are copied. Each score is stored as its
			// low 8 bits.
			Board.keepPages(screen, screen.scores, 0);
			byte[] data = new byte[screen.scores.length];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) screen.scores[i];
			Board.writeRecord(Board.stringForKey(0, screen), data);
		}

	public static int screenWidth(GameScreen2 canvas)
		{
			return canvas.getWidth();
		}

	public static int screenHeight(GameScreen2 canvas)
		{
			return canvas.getHeight();
		}

	/**
	 * Takes the scene lock; the thread holding it may take it again.
	 */
	public static void lock()
		{
			// Re-entrant: depth counts the holds of the owning thread, and each lock needs its own
			// unlock.
			synchronized (monitor)
				{
					Thread current = Thread.currentThread();
					// notifyAll wakes every waiter and another thread may take the lock first, so
					// the owner is checked again. An interrupt is swallowed and the wait goes on.
					while (owner != null && owner != current)
						{
							try
								{
									monitor.wait();
								}
							catch (InterruptedException ex)
								{
								}
						}
					owner = current;
					depth++;
				}
		}

	public static void unlock()
		{
			synchronized (monitor)
				{
					// An unlock from a thread that does not hold the lock changes nothing.
					if (owner != Thread.currentThread())
						return;
					// Only the last unlock releases the lock and wakes the waiters.
					if (--depth == 0)
						{
							owner = null;
							monitor.notifyAll();
						}
				}
		}

	/**
	 * Key release: the held key is let go when it is this one, and the focus gets -121.
	 */
	public static void postEvent(int code, boolean release, GameScreen screen)
		{
			if (code == 0)
				return;
			// tickCount holds the held key's code; the release of any other key leaves it in
			// place.
			if (release && screen.tickCount == code)
				screen.tickCount = 0;
			// -121 goes to the focus on press and release alike; code 0 was dropped above.
			Board.fireEvent(screen.focus, -121, code, screen.focus);
		}

	/**
	 * Pause in mode 1: the sound stops where it is and stays off until Board.updatePlayback.
	 */
	public static void openMenu(Node menu)
		{
			menu.wordFrame.active = false;
			Playlist list = getScene().gridState;
			// A player that fails to stop is skipped, so the rest still stop. Tracks without a
			// player are passed over.
			for (int i = 0; i < list.size; i++)
				{
					try
						{
							if (list.tracks[i].player != null)
								list.tracks[i].player.stop();
						}
					catch (Exception ex)
						{
						}
				}
		}

	public static void cancel(GameSprite sprite)
		{
			sprite.handling = 0;
		}

	public static Node getScene()
		{
			if (Board.context.gameScreen == null)
				new Node(1);
			return Board.context.gameScreen;
		}

	public static int packPoint(short x, short y, byte id)
		{
			// y is masked so a negative y does not fill the high half: x 3, y -1 gives 0x0003ffff.
			return (x << 16) | (y & 0xffff);
		}

	// ---- byte strings (NUL-terminated) ----

	public static void initBytes(byte[] src, int off, int len, Bytes dst)
		{
			// The extra byte stays 0 and ends the string: "ab" becomes {'a', 'b', 0}.
			byte[] data = new byte[len + 1];
			System.arraycopy(src, off, data, 0, len);
			dst.data = data;
		}

	public static int byteLength(byte[] data)
		{
			int n = 0;
			// Stops at the first 0 or at the array's end, so an array without a 0 counts in full.
			while (n < data.length && data[n] != 0)
				n++;
			return n;
		}

	public static boolean bytesEqual(Bytes a, Bytes b)
		{
			// Only the bytes before each terminator are compared; anything after it is ignored.
			int n = byteLength(a.data);
			if (n != byteLength(b.data))
				return false;
			for (int i = 0; i < n; i++)
				{
					if (a.data[i] != b.data[i])
						return false;
				}
			return true;
		}

	public static int writeByte(byte[] out, byte value)
		{
			// byte and short widen to int with their sign, so -5 still writes "-5".
			return writeInt(out, value);
		}

	public static int writeShort(byte[] out, short value)
		{
			return writeInt(out, value);
		}

	/**
	 * Writes the decimal digits right-aligned, ending at index 15, and returns the first index.
	 */
	public static int writeInt(byte[] out, int value)
		{
			// Works in long because -Integer.MIN_VALUE overflows an int. At most 11 bytes are
			// written, so out needs at least 16: -42 fills out[13..15] with '-', '4', '2' and
			// returns 13.
			long v = value;
			boolean negative = v < 0;
			if (negative)
				v = -v;
			int n = 16;
			do
				{
					out[--n] = (byte) ('0' + (int) (v % 10));
					v /= 10;
				}
			while (v != 0);
			if (negative)
				out[--n] = (byte) '-';
			return n;
		}

	public static Bytes setBytes(byte[] data, Bytes dst)
		{
			initBytes(data, 0, byteLength(data), dst);
			return dst;
		}

	public static Bytes makeBytes(byte c)
		{
			Bytes b = new Bytes();
			initBytes(new byte[] { c }, 0, 1, b);
			return b;
		}

	public static void copyTo(Bytes src, Bytes dst)
		{
			initBytes(src.data, 0, byteLength(src.data), dst);
		}

	// ---- resource pieces ----

	/**
	 * Opens piece n of the reader's resource ("/s." + n), or leaves the stream null when there is
	 * no such piece.
	 */
	public static void seek(int piece, ResourceReader reader)
		{
			// The previous piece's stream is closed before the next one opens.
			closeStream(reader);
			Bytes name = Board.copyBytes(new Bytes(piece).data, reader.state);
			reader.stream = GameSprite.class.getResourceAsStream(
					new String(name.data, 0, byteLength(name.data)));
			reader.bufferPos = 0;
			// A missing piece leaves stream null and opened false.
			reader.opened = reader.stream != null;
		}

	/**
	 * The reader's whole-file form: mode 0 reads the resource "/" + name, any other mode the
	 * first record of the record store of that name; the data is kept in a buffer of at least
	 * bufferSize bytes.
	 */
	public static void openStream(Bytes name, byte mode, int bufferSize, boolean open, ResourceReader reader)
		{
			String text = new String(name.data, 0, byteLength(name.data));
			byte[] data = null;
			if (open)
				{
					if (mode == 0)
						data = readAll(GameSprite.class.getResourceAsStream("/" + text));
					else
						data = Board.readRecord(text);
				}
			// A missing resource or record, or open false, gives an empty buffer of bufferSize
			// bytes with opened false.
			int length = (data == null) ? 0 : data.length;
			// The buffer is never smaller than bufferSize, even when the data is shorter.
			reader.buffer = new byte[(length > bufferSize) ? length : bufferSize];
			if (data != null)
				System.arraycopy(data, 0, reader.buffer, 0, length);
			reader.length = length;
			reader.bufferEnd = length;
			reader.bufferSize = reader.buffer.length;
			reader.opened = data != null;
		}

	private static byte[] readAll(InputStream in)
		{
			if (in == null)
				return null;
			try
				{
					byte[] data = new byte[0];
					byte[] chunk = new byte[512];
					int n;
					// Ends at -1 (end of stream) and also at a read of 0.
					while ((n = in.read(chunk)) > 0)
						{
							byte[] more = new byte[data.length + n];
							System.arraycopy(data, 0, more, 0, data.length);
							System.arraycopy(chunk, 0, more, data.length, n);
							data = more;
						}
					in.close();
					return data;
				}
			catch (IOException ex)
				{
					return null;
				}
		}

	static void closeStream(ResourceReader reader)
		{
			if (reader.stream == null)
				return;
			try
				{
					reader.stream.close();
				}
			catch (IOException ex)
				{
				}
			// Cleared even when close fails, so the old stream is never reused.
			reader.stream = null;
		}

	// ---- frame readers ----

	public static short readCoord(Frame frame)
		{
			// Big-endian, high byte first: 0x01, 0x2c gives 300.
			int high = Board.readByte(frame) & 0xff;
			return (short) ((high << 8) | (Board.readByte(frame) & 0xff));
		}

	public static boolean readFlag(Frame frame)
		{
			return Board.readByte(frame) != 0;
		}

	// ---- scene ----

	public static void placeAt(short x, short y, Element e)
		{
			Board.setRect(x, y, e.width, e.height, e);
		}

	public static boolean containsPoint(short x, short y, Element e)
		{
			// Half-open: x 10 with width 50 covers 10 to 59, so the right and bottom edges miss.
			return x >= e.x && x < e.x + e.width && y >= e.y && y < e.y + e.height;
		}

	/**
	 * After a group-rect change (property 14) the content is scrolled by the same delta, so it
	 * keeps its place on the screen while the group's window moves.
	 */
	public static void shiftBy(short dx, short dy, Group group)
		{
			group.scrollX += dx;
			group.scrollY += dy;
			Board.markDirty(group);
		}

	public static short getX(DrawableRegion region)
		{
			return (short) (region.graphics.getClipX() - region.offsetX);
		}

	public static void clipTo(short x, short y, short w, short h, DrawableRegion region)
		{
			// x and y are region-relative; the offset moves them to canvas space.
			region.graphics.setClip(x + region.offsetX, y + region.offsetY, w, h);
			region.width = w;
			region.height = h;
		}

	/**
	 * Draws the group's look, then its shown children in list order. The scene's image and text
	 * elements are not in the part, so the groups have a plain look of their own: a kind-1 group
	 * (button) is a box, filled while pressed and outlined in yellow while it has the focus; a
	 * kind-2 group (tabs) has a strip with a mark for each page, the chosen one filled.
	 */
	public static void drawNode(DrawableRegion region, Group group)
		{
			Graphics g = region.graphics;
			int x = region.offsetX + group.scrollX;
			int y = region.offsetY + group.scrollY;
			if (group.kind == 1)
				{
					if (group.wrapping)
						{
							g.setColor(0x406080);
							g.fillRect(x, y, group.width, group.height);
						}
					// The focus is checked against the active screen, whatever region is being
					// drawn.
					boolean focused = Board.context.activeState.focus == group;
					g.setColor(focused ? 0xffd040 : 0x8090a0);
					// drawRect covers width + 1 pixels, so width - 1 fits the group exactly; the
					// inner ring uses width - 3.
					g.drawRect(x, y, group.width - 1, group.height - 1);
					if (focused)
						g.drawRect(x + 1, y + 1, group.width - 3, group.height - 3);
				}
			else if (group.kind == 2)
				{
					for (int i = 0; i < group.childCount; i++)
						{
							g.setColor(0x8090a0);
							// The marks sit 14 px apart. A filled 10x8 mark and a drawRect of 9x7
							// cover the same area.
							if (i == group.selectedIndex)
								g.fillRect(x + i * 14, y, 10, 8);
							else
								g.drawRect(x + i * 14, y, 9, 7);
						}
				}
			for (Element e = group.firstChild; e != null; e = e.next)
				{
					// Children that are not focusable are skipped when drawing but stay in the
					// list.
					if (e.focusable)
						e.draw(region);
				}
		}

	/**
	 * A tap on page index of a tab group: with forward on, the next page is shown, else that page.
	 */
	public static void setTabFlag(int index, boolean forward, Group group)
		{
			// Wraps from the last page to 0: with 3 pages, index 2 gives page 0. forward needs
			// childCount above 0.
			int page = forward ? (index + 1) % group.childCount : index;
			Board.switchPage(page, true, true, true, group);
		}

	/**
	 * A pressed group takes the keyboard focus when grab is on; either way it is drawn again.
	 */
	public static void setChildFocus(boolean on, boolean grab, Group group)
		{
			if (group == null)
				return;
			if (on && grab)
				Board.insertNodes(group, Board.context.activeState);
			Board.markDirty(group);
		}

	/**
	 * Moves the focus by dir among the group's children, round the ends: to the next shown
	 * button (kind 1 with a link) or tab group, or in a tab group to the next page.
	 */
	public static void shiftFocus(int dir, Group group)
		{
			int n = group.childCount;
			if (n == 0)
				return;
			GameScreen screen = Board.context.activeState;
			int current = -1;
			// There is no break, so the last child holding the focus wins.
			for (int i = 0; i < n; i++)
				{
					if (Board.containsNode(screen.focus, group.children[i]))
						current = i;
				}
			if (group.kind == 2)
				{
					int from = (current < 0) ? group.selectedIndex : current;
					// Adding n before the second % keeps the index in range for negative steps:
					// from 0, dir -1, n 3 gives 2.
					Board.switchPage(((from + dir) % n + n) % n, true, true, true, group);
					return;
				}
			// With no focused child the search starts just outside the list, so the first step
			// lands on child 0 (dir > 0) or child n - 1 (dir < 0).
			int start = (current >= 0) ? current : (dir > 0 ? n - 1 : 0);
			// At most n steps, so each child is tried once, the current one last. If none
			// qualifies, the focus stays.
			for (int step = 1; step <= n; step++)
				{
					Element child = group.children[((start + dir * step) % n + n) % n];
					if (!(child instanceof Group) || !child.focusable)
						continue;
					Group g = (Group) child;
					if ((g.kind == 1 && g.hasLink) || g.kind == 2)
						{
							Board.insertNodes(g.resolveTarget(), screen);
							return;
						}
				}
		}

	// ---- settings ----

	/**
	 * Reads stored setting n into the screen; setting 4 is the sound (one byte, 1 on).
	 */
	public static void applySetting(int n, GameScreen screen)
		{
			byte[] data = Board.readRecord(Board.stringForKey(n, screen));
			// Any other n, or a missing or empty record, leaves the screen as it is.
			if (n == 4 && data != null && data.length > 0)
				screen.soundOn = data[0] != 0;
		}

	// ---- keyframes (see Board.loadKeyframe for the table layout) ----

	/**
	 * The last keyframe whose time is not after t (the first when t is before all).
	 */
	public static int findKeyframe(int t, short[] cfg)
		{
			int k = 0;
			// Times are cfg[8 + k] shifted left by cfg[4], and keyframe 0's time is never
			// compared. With times {0, 500, 1000} and shift 1 they become 0, 1000, 2000, so t 1500
			// gives k 1.
			while (k + 1 < cfg[2] && t >= cfg[8 + k + 1] << cfg[4])
				k++;
			return k;
		}

	/**
	 * The table slot of keyframe k: past the last one it wraps to the start when the track
	 * loops (cfg[6] != 0), and else stays on the last.
	 */
	public static int keyframeIndex(int k, short[] cfg)
		{
			int count = cfg[2];
			if (k < count)
				return k;
			// With count 3, k 4 gives slot 1 when looping and slot 2 otherwise.
			return (cfg[6] != 0) ? k % count : count - 1;
		}
}
