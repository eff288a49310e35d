package unnamed;

import javax.microedition.lcdui.Font;

/**
 * One cell of a PlaylistMenu row: its title, icon, title font and the URL it leads to.
 */
public final class RingtoneItem {
    public String title;
    /**
     * The address the cell leads to; callers set the field directly.
     */
    public String url;
    public Bitmap iconSource;
    public Font titleFont;
}
