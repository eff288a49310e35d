import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts ScrabbleApp in MicroEmulator's Headless phone, in this JVM, and works its keys, pointer
 * and screen. Record stores are files under a fresh home folder, so a second start reads what the
 * first one saved.
 */
final class Part1Phone
{
	static ScrabbleApp start(String... device) throws Exception
		{
			// The home is set once per JVM, so a second start in the same JVM reads the first
			// start's records.
			if (System.getProperty("phone.home") == null)
				{
					// A fresh home in the build folder (the tests' working folder).
					File home = File.createTempFile("phone-home", "", new File("."));
					// The temp file only reserves a unique name. It is deleted so the emulator can
					// make a folder there.
					home.delete();
					System.setProperty("phone.home", home.getAbsolutePath());
					System.setProperty("user.home", home.getAbsolutePath());
				}
			// Three fixed options, then the device arguments, with the MIDlet class always last.
			String[] args = new String[device.length + 4];
			args[0] = "--usesystemclassloader";
			args[1] = "--rms";
			args[2] = "file";
			System.arraycopy(device, 0, args, 3, device.length);
			args[args.length - 1] = "ScrabbleApp";
			org.microemu.app.Headless.main(args);
			return (ScrabbleApp) MIDletBridge.getCurrentMIDlet();
		}

	static DisplayAccess access()
		{
			return MIDletBridge.getMIDletAccess().getDisplayAccess();
		}

	static Displayable current()
		{
			return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}

	/** Presses and lets go of a key, then lets the loop take it. */
	static void click(int keyCode)
		{
			access().keyPressed(keyCode);
			access().keyReleased(keyCode);
			settle();
		}

	static void tap(int x, int y)
		{
			access().pointerPressed(x, y);
			access().pointerReleased(x, y);
			settle();
		}

	/** Waits until the loop has taken every queued event and run a whole frame after it. */
	static void settle()
		{
			// The short sleep lets the posted events reach the queue before the queue is checked.
			sleep(30);
			waitFor("the queue to drain", () -> Board.mainApp.queueSize == 0);
			// Two frame changes: the first may belong to a frame that started before the events
			// were taken.
			for (int i = 0; i < 2; i++)
				{
					int frame = Board.assets.counter;
					waitFor("a frame", () -> Board.assets.counter != frame);
				}
		}

	static void waitFor(String what, BooleanSupplier condition)
		{
			// Gives up after 6 s, polling every 5 ms.
			for (long end = System.currentTimeMillis() + 6000; !condition.getAsBoolean(); sleep(5))
				{
					if (System.currentTimeMillis() > end)
						fail("timed out waiting for " + what);
				}
		}

	static void sleep(long ms)
		{
			try
				{
					Thread.sleep(ms);
				}
			catch (InterruptedException ex)
				{
					throw new RuntimeException(ex);
				}
		}

	/** What the displayable draws, as 0xRRGGBB pixels. */
	static int[] shot(Displayable d)
		{
			int w = d.getWidth(), h = d.getHeight();
			Image image = Image.createImage(w, h);
			try
				{
					// paint is protected, so it is called through reflection onto an off-screen
					// image.
					java.lang.reflect.Method paint = d.getClass().getDeclaredMethod("paint", Graphics.class);
					paint.setAccessible(true);
					paint.invoke(d, image.getGraphics());
				}
			catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			int[] rgb = new int[w * h];
			image.getRGB(rgb, 0, w, 0, 0, w, h);
			for (int i = 0; i < rgb.length; i++)
				rgb[i] &= 0xffffff;
			return rgb;
		}
}
