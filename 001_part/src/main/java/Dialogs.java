import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The start-up notice. It takes the display and suspends the app (handleEvent(1)); a
 * CountdownTask ticks every 20 ms from the count given; at 0 the footer appears and any key or
 * tap goes on: the app is resumed (setVisibility(true)) and the screen the notice kept behind
 * it comes back. The right soft key quits at any time (setVisibility(false)).
 */
public final class Dialogs
{
	private static Dialogs instance;

	private final Display display;
	private final ScrabbleApp listener;
	private final DialogCanvas canvas;
	private final TextPanel panel;
	private final BottomImageBar bar;
	private final Timer timer = new Timer();
	private final int shadowColor = 0x303030;
	private final int panelColor = 0xf0f0e8;
	private final int textColor = 0x202020;
	private final int footerColor = 0x204080;
	private Displayable behind;
	private boolean waiting;
	private boolean done;

	private Dialogs(Display display, ScrabbleApp listener)
		{
			this.display = display;
			this.listener = listener;
			this.canvas = new DialogCanvas(this);
			this.canvas.leftImage = loadImage("/notice/left.png");
			this.canvas.centerImage = loadImage("/notice/centre.png");
			this.canvas.rightImage = loadImage("/notice/right.png");
			this.panel = new TextPanel(this);
			this.bar = new BottomImageBar(this);
		}

	private static Image loadImage(String name)
		{
			try
				{
					return Image.createImage(name);
				}
			catch (Exception ex)
				{
					// A missing image becomes a 1x1 image so the bar can still be painted.
					return Image.createImage(1, 1);
				}
		}

	public static boolean isInitialized()
		{
			return instance != null;
		}

	public static void initialize(Display display, int count, MIDlet midlet, ScrabbleApp listener)
		{
			// Each call replaces the instance.
			instance = new Dialogs(display, listener);
			display.setCurrent(instance.canvas);
			// The app is suspended before the countdown starts.
			listener.handleEvent(1);
			// First tick at once, then every 20 ms.
			instance.timer.schedule(new CountdownTask(count), 0, 20);
		}

	/**
	 * A later start of the app: the notice has been seen, so the app goes on at once.
	 */
	public static void resume()
		{
			Board.mainApp.setVisibility(true);
		}

	public static Dialogs getInstance()
		{
			return instance;
		}

	public static DialogCanvas getCanvas(Dialogs dialogs)
		{
			return dialogs.canvas;
		}

	public static int getShadowColor(Dialogs dialogs)
		{
			return dialogs.shadowColor;
		}

	public static int getPanelColor(Dialogs dialogs)
		{
			return dialogs.panelColor;
		}

	public static int getTextColor(Dialogs dialogs)
		{
			return dialogs.textColor;
		}

	public static int getFooterColor(Dialogs dialogs)
		{
			return dialogs.footerColor;
		}

	/**
	 * One tick of the countdown. The app's own screen may come up while the notice shows (the
	 * app starts behind it); the notice then takes the display back and keeps that screen to
	 * show it again at the end.
	 */
	public static void updateCountdown(Dialogs dialogs, int remaining)
		{
			// A tick that comes in after the timer is cancelled does nothing.
			if (dialogs.done)
				return;
			if (remaining == 0)
				{
					// The footer shows from this tick on and keys are taken.
					dialogs.waiting = true;
					dialogs.canvas.repaint();
				}
			Displayable current = dialogs.display.getCurrent();
			// The app's own screen is kept and the notice shown again over it.
			if (current != null && current != dialogs.canvas)
				{
					dialogs.behind = current;
					dialogs.display.setCurrent(dialogs.canvas);
				}
		}

	final void paint(Graphics g)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
			this.panel.paintState(g, this.waiting);
			BottomImageBar.paintBar(this.bar, g);
		}

	final void keyPressed(int keyCode)
		{
			// Before the count ends only -7 acts; done keeps a second press from acting again.
			if (this.done || (keyCode != -7 && !this.waiting))
				return;
			this.done = true;
			// Cancelled before the app goes on so no tick takes the display back.
			this.timer.cancel();
			if (keyCode == -7)
				{
					this.listener.setVisibility(false);
					return;
				}
			this.listener.setVisibility(true);
			// null when the app's screen never came up during the notice.
			if (this.behind != null)
				this.display.setCurrent(this.behind);
		}
}
