/*
 * Paints a rectangle in one ARGB color. Opaque colors use fillRect, partly transparent ones tile a
 * prebuilt 16×16 image, and fully transparent ones paint nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 纯色背景：不透明色直接填充，半透明色（ARGB）用 16*16 的图块平铺
 */
public final class ColorBackground extends Painter {
    private Image tile;
    private final int color;

    public ColorBackground(int color) {
        this.color = color;
        int alpha = ColorUtil.alpha(color);
        if (alpha > 0 && alpha < 0xff) { // 半透明色预先生成图块
            // 256 pixels fill the 16×16 tile, and createRGBImage with alpha set to true keeps the
            // translucency.
            int[] pixels = new int[256];
            for (int i = pixels.length - 1; i >= 0; i--) {
                pixels[i] = color;
            }
            tile = Image.createRGBImage(pixels, 16, 16, true);
        }
    }

    public final boolean isSelectable() {
        return ColorUtil.isOpaque(color);
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        // ARGB
        int alpha = ColorUtil.alpha(color);
        if (alpha == 0xff) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if (alpha > 0) {
            // The caller's clip is saved so it can be restored after clipRect narrows it to the
            // target area; tiles at the right and bottom edges can overrun that area and are cut
            // off by the clip.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.clipRect(x, y, width, height);
            for (int i = y; i < y + height; i += 16) { // 16*16为一个块渲染
                for (int j = x; j < x + width; j += 16) { // 重复画
                    g.drawImage(tile, j, i, 0);
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
