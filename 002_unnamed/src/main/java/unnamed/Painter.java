/*
 * A base for objects that draw into a given rectangle; by default they are not selectable and
 * report a preferred size of zero until a subclass overrides that.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Painter {

	public boolean isSelectable() {
		return false;
	}

	public int getPreferredWidth() {
		return 0;
	}

	public int getPreferredHeight() {
		return 0;
	}
	
	public abstract void paint(Graphics g, int x, int y,
			int width, int height);

}
