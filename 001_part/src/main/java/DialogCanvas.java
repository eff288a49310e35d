import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas of the start-up notice (Dialogs): the text panel and the three bottom images.
 */
public final class DialogCanvas
		extends Canvas
{
	public Image leftImage, centerImage, rightImage;
	private final Dialogs owner;

	public DialogCanvas(Dialogs owner)
		{
			this.owner = owner;
			// The notice covers the whole display.
			setFullScreenMode(true);
		}

	protected final void paint(Graphics g)
		{
			this.owner.paint(g);
		}

	protected final void keyPressed(int keyCode)
		{
			this.owner.keyPressed(keyCode);
		}

	protected final void pointerPressed(int x, int y)
		{
			// A tap acts as a key with code 0: it goes on once the count is done and never quits.
			this.owner.keyPressed(0);
		}
}
