import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas, full screen (the scenes are laid out for 240x400). It draws the active
 * screen's scene and posts all its input to the loop through Board.handleCommand: keys (1
 * press, 2 release, the key code split in two), pointer (9 press, 10 drag, 11 release, x and
 * y), size (12, width and height), hidden (5) and shown (6).
 */
public final class GameScreen2
		extends Canvas
{
	public long frameStartTime;
	public int counter;

	public GameScreen2()
		{
			setFullScreenMode(true);
		}

	protected final void paint(Graphics g)
		{
			// Holds the scene lock for the whole draw so the loop cannot change the scene halfway
			// through; the finally block releases it even when drawing throws.
			GameSprite.lock();
			try
				{
					int width = getWidth();
					int height = getHeight();
					g.setColor(0x102030);
					g.fillRect(0, 0, width, height);
					GameScreen screen = Board.context.activeState;
					screen.draw(new DrawableRegion(g, width, height));
					screen.locked = false;
				}
			finally
				{
					Board.paused = false;
					// Stamped on every paint, failed ones too; the tests count paints by watching
					// this value change.
					this.frameStartTime = System.currentTimeMillis();
					GameSprite.unlock();
				}
		}

	private static void post(int command, int a, int b)
		{
			// Each value keeps only its low 16 bits, and the fourth slot is always 0.
			Board.handleCommand((short) command, (short) a, (short) b, (short) 0, Board.mainApp);
		}

	protected final void keyPressed(int keyCode)
		{
			// The key code goes in two 16-bit halves, so a negative code survives: -2 posts 0xffff
			// and 0xfffe, and the loop can join them back into -2.
			post(1, keyCode >> 16, keyCode);
		}

	protected final void keyReleased(int keyCode)
		{
			post(2, keyCode >> 16, keyCode);
		}

	protected final void pointerPressed(int x, int y)
		{
			post(9, x, y);
		}

	protected final void pointerDragged(int x, int y)
		{
			post(10, x, y);
		}

	protected final void pointerReleased(int x, int y)
		{
			post(11, x, y);
		}

	protected final void sizeChanged(int width, int height)
		{
			post(12, width, height);
		}

	protected final void hideNotify()
		{
			post(5, 0, 0);
		}

	protected final void showNotify()
		{
			post(6, 0, 0);
		}
}
