/*
 * Draws three images along the bottom edge of the Dialogs canvas and reports the height they need.
 * The height of leftImage sets the bar height, and each image is anchored to the bottom edge,
 * raised by margin.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BottomImageBar {
    public int leftX;
    public int margin;
    public final Dialogs owner;

    public BottomImageBar(Dialogs owner) {
		this.owner = owner;
		this.leftX = 10;
		this.margin = 4;
		
	}

    private int barHeight() {
        // Example: a 20-pixel-high image with margin 4 gives a bar height of 28.
        return Dialogs.getCanvas(this.owner).leftImage.getHeight() + this.margin * 2;
    }

    private void paintImages(Graphics g) {
        // Canvas widths of 320, 176 and 128 get no images at all.
        if (((Displayable)Dialogs.getCanvas(this.owner)).getWidth() == 320 || ((Displayable)Dialogs.getCanvas(this.owner)).getWidth() == 176 || ((Displayable)Dialogs.getCanvas(this.owner)).getWidth() == 128) return;
        // Anchor 36 is BOTTOM | LEFT at leftX, 33 is BOTTOM | HCENTER at mid-width, and 40 is
        // BOTTOM | RIGHT at leftX in from the right edge.
        g.drawImage(Dialogs.getCanvas(this.owner).leftImage, this.leftX,
                ((Displayable)Dialogs.getCanvas(this.owner)).getHeight() - this.margin, 36);
        g.drawImage(Dialogs.getCanvas(this.owner).centerImage, ((Displayable)Dialogs.getCanvas(this.owner)).getWidth() / 2,
                ((Displayable)Dialogs.getCanvas(this.owner)).getHeight() - this.margin, 33);
        g.drawImage(Dialogs.getCanvas(this.owner).rightImage, ((Displayable)Dialogs.getCanvas(this.owner)).getWidth() - this.leftX,
                ((Displayable)Dialogs.getCanvas(this.owner)).getHeight() - this.margin, 40);
    }
    
    public static int getBarHeight(BottomImageBar bar) 
	    {
		    return bar.barHeight();
		}
    public static void paintBar(BottomImageBar bar, Graphics g) 
	    {
		    bar.paintImages(g);
		}
}
