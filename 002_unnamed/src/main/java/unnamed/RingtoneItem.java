package unnamed;

import javax.microedition.lcdui.Font;

/**
 * One cell of a PlaylistMenu row: its title, icon and title font.
 */
public final class RingtoneItem {
    public String title;
    public Bitmap iconSource;
    public Font titleFont;
}
