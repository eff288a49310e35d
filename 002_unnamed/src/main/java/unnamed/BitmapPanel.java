package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item that shows one bitmap in its content box, placed by an anchor (Graphics HCENTER, VCENTER,
 * LEFT... flags) and drawn with a fit mode (Bitmap scale modes: 0 fit keeping the aspect ratio,
 * 1 stretch, 2 native size). A bitmap that is still loading is sized and painted again when it
 * arrives.
 */
public class BitmapPanel extends SizedWidget {
    private Bitmap layer;
    private int anchor = Graphics.HCENTER | Graphics.VCENTER;
    private int fitMode = 2;

    public BitmapPanel() {
    }

    /**
     * The old bitmap no longer reports to this panel.
     */
    public final void setLayer(Bitmap bitmap) {
        if (layer != bitmap) {
            // The listener is cleared only if it still points here, so a listener set elsewhere in
            // the meantime is kept.
            if (layer != null && layer.listener == this) {
                layer.listener = null;
            }
            layer = bitmap;
            if (layer != null) {
                layer.listener = this;
            }
            invalidate();
            repaint();
        }
    }

    public final void setAnchor2(int anchor) {
        if (this.anchor != anchor) {
            this.anchor = anchor;
            repaint();
        }
    }

    public final void setFitMode(int mode) {
        if (fitMode != mode) {
            fitMode = mode;
            // Fit mode feeds computePreferredHeight, so the layout is invalidated, unlike for an
            // anchor change, which only moves the bitmap.
            invalidate();
            repaint();
        }
    }

    public int computePreferredWidth() {
        return layer != null ? layer.width : 0;
    }

    /**
     * In fit mode a bitmap wider than the width is scaled down, and its height with it.
     */
    public int computePreferredHeight(int width) {
        if (layer == null) {
            return 0;
        }
        int height = layer.height;
        if (fitMode == 0 && layer.width > width && layer.width > 0) {
            // Multiplying before dividing keeps the ratio through integer division: a 200x100
            // bitmap in width 80 gives 100*80/200 = 40. The width test also keeps the divisor
            // nonzero.
            height = height * width / layer.width;
        }
        return height;
    }

    /**
     * Only a loaded bitmap is scaled; a loading or failed one is painted at its own size.
     */
    public void paintContent(Graphics g, Rect clip) {
        if (layer != null) {
            Rect bounds = getContentBoundsCached();
            int mode = layer.image != null ? fitMode : 2;
            layer.paintInRect(g, bounds.x, bounds.y, bounds.width, bounds.height, anchor, mode);
        }
    }

    /**
     * The bitmap finished loading or failed: its size may have changed.
     */
    public void onChange(Bitmap source) {
        // Preferred sizes come from the bitmap, so layout is redone as well as the paint.
        invalidate();
        repaint();
    }
}
