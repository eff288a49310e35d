/*
 * Base painter whose paint does nothing and whose item widths are all zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Decoration {
    public void paint(Graphics g, int width, int h, int totalMsec, int itemWidth) {
    }
    
    public int getItemWidth(int index) {
        return 0;
    }

}
