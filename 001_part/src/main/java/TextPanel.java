/*
 * Draws a rounded text panel with a drop shadow at the top left of the Dialogs canvas, showing
 * text entry 1 wrapped to fit and, optionally, footer entry 15 aligned to the right. layoutLines
 * computes the width, the wrapped lines and the height from the canvas width. paintState reruns it
 * only when the footer flag changes, because the footer adds one line of height.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel
		extends PanelBase
{
	private String lines[];
	private int lineHeight;
	private int textWidth;
	private int textHeight;
	private int marginX; 
	private int marginY; 
	private int padX;
	private int padY;
	private int gap;
	private boolean showFooter;
	public final Dialogs owner;

	public TextPanel(Dialogs owner) {
		super(owner);
		this.owner = owner;
		this.marginX = 10;
		this.marginY = 10;
		this.padX = 4;
		this.padY = 4;
		this.gap = 4;
		this.lineHeight = Font.getDefaultFont().getHeight() + this.gap;
		this.showFooter = false;
		this.layoutLines();
	}

	private void layoutLines() 
		{
			// Example: a 240-pixel canvas gives 240 - 20 - 5 = 215 for the panel and 215 - 8 - 5 =
			// 202 for the wrapped text.
			this.textWidth = ((Displayable) Dialogs.getCanvas(this.owner)).getWidth() - 
					this.marginX * 2;
			// leave room for the drop shadow
			this.textWidth -= 5;
			int innerWidth = this.textWidth - this.padX * 2 - 5;
			this.lines = Strings.wrap(Dialogs.getCanvas(this.owner), Strings.getTexts(Dialogs.getCanvas(this.owner))[1], innerWidth);
			// The height covers both paddings, the 5-pixel offset, and one line for each wrapped
			// line plus one for the footer when it is shown.
			this.textHeight = this.padY * 2 + 5 +
					this.lineHeight * (this.lines.length + (this.showFooter ? 1 : 0));
		}

	public final void paint(Graphics g) 
		{
			paintState(g, false);
		}

	public final void paintState(Graphics g, boolean showFooter) 
		{
			if (this.showFooter != showFooter) 
				{
					this.showFooter = showFooter;
					this.layoutLines();
				}
			paintBackground(g);
			paintLines(g);
		}
	private void paintBackground(Graphics g) 
		{
			g.setColor(Dialogs.getShadowColor(this.owner));
			// The shadow is drawn first, offset 5 pixels right and down, so the panel covers all
			// of it except that offset.
			g.fillRoundRect(this.marginX + 5, this.marginY + 5, this.textWidth,
					this.textHeight, 10, 10);
			g.setColor(Dialogs.getPanelColor(this.owner));
			g.fillRoundRect(this.marginX, this.marginY, this.textWidth, this.textHeight, 10, 10);
		}

	private void paintLines(Graphics g) 
		{
		for (int i = 0; i < this.lines.length; i++) 
			{
				// Null lines are skipped but still keep their row.
				if (this.lines[i] != null) 
					{
						g.setColor(Dialogs.getTextColor(this.owner));
						String text = this.lines[i].trim();
						// Text starts 5 pixels further in than the panel edge, matching the offset
						// taken out of the width.
						int x = this.marginX + 5 + this.padX;
						int y = this.marginY + 5 + this.padY + this.lineHeight * i;
						g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
					}
				
			}
		if (this.showFooter) 
			{
				g.setColor(Dialogs.getFooterColor(this.owner));
				String text = Strings.getTexts(Dialogs.getCanvas(this.owner))[15];
				// The TOP | RIGHT anchor right-aligns the footer to the panel's inner edge.
				int x = ((Displayable) Dialogs.getCanvas(this.owner)).getWidth() - this.marginX - 
						5 - this.padX;
				// The footer sits in the extra row below the last wrapped line.
				int y = this.marginY + 5 + this.padY + this.lineHeight * this.lines.length;
				g.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
			}
		}
}
