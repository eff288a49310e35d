/*
 * Decoration that draws a two-pixel-high fading strip along the top edge when flag bit 1 is set
 * and along the bottom edge when bit 4 is set. getItemWidth reports 2 for kinds 1 and 4 only when
 * the matching bit is on. Strip images are built per width on first paint and kept in a static
 * cache shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDecoration extends Decoration {
    private static IntHashMap shadowCache = new IntHashMap();
    private byte flags;

    public ImageDecoration(int flags) {
        this.flags = (byte)flags;
    }

    public final int getItemWidth(int kind) {
        if (kind == 1 && (flags & 1) != 0) {
            return 2;
        }
        if (kind == 4 && (flags & 4) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Builds two rows of width pixels in different colours, whose alpha rises linearly toward 250
     * at the middle and falls back at the right; width 10 gives 0, 50, 100, 150, 200, 250, 200,
     * 150, 100, 50.
     */
    private static Image createShadowImage(int width) {
        int[] pixels = new int[width * 2];
        int half = width >>> 1;
        for (int k = 0; k < half; k++) {
            pixels[k] = k * 250 / half << 24 | 0x949597;
            pixels[width + k] = k * 250 / half << 24 | 0xe0e1e2;
        }
        for (int k = half; k < width; k++) {
            pixels[k] = (width - k) * 250 / half << 24 | 0x949597;
            pixels[width + k] = (width - k) * 250 / half << 24 | 0xe0e1e2;
        }
        return Image.createRGBImage(pixels, width, 2, true);
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        Image image;
        if ((image = (Image)shadowCache.getValue2(width)) == null) {
            image = createShadowImage(width);
            shadowCache.put(width, image);
        }
        if ((flags & 1) != 0) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & 4) != 0) {
            graphics.drawImage(image, x, y + height - 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
