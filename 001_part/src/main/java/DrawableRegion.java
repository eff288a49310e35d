import javax.microedition.lcdui.Graphics;

/**
 * The drawing context handed down the scene: the canvas Graphics, the translation of the node
 * being drawn (offsetX, offsetY) and the size of the current clip. The clip's left and top, in
 * the same offset space, are GameSprite.getX and Board.getSpan.
 */
public final class DrawableRegion
{
	public Graphics graphics;
	/**
	 * Both start at 0, the canvas origin.
	 */
	public short offsetX, offsetY;
	public short width, height;

	public DrawableRegion(Graphics graphics, int width, int height)
		{
			this.graphics = graphics;
			this.width = (short) width;
			this.height = (short) height;
			// The clip starts as the whole canvas.
			graphics.setClip(0, 0, width, height);
		}
}
