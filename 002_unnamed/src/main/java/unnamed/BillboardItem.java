/*
 * Mutable holder for one entry's title, subtitle, image and click target.
 */
package unnamed;

public final class BillboardItem {
    public String title;
    public String subtitle;
    public Bitmap image;
    public Object target;
}
