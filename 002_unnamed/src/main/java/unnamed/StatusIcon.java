/*
 * Non-selectable painter that delegates drawing to an image decoration; its preferred height comes
 * from the decoration's item width at index 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon extends Painter {

	private final ImageDecoration icon;

	public StatusIcon() {
		icon = new ImageDecoration(1);
	}

	public final boolean isSelectable() {
		return false;
	}

	public final int getPreferredHeight() {
		return icon.getItemWidth(1);
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		icon.paint(g, x, y, w, h);
	}
}
