/*
 * Paints a two-colour linear gradient by drawing one line per column or per row, each in a colour
 * blended channel by channel between the two stored colours using FixedMath arithmetic. paint
 * hands the vertical flag to drawGradient as its horizontal argument, so when the flag is true the
 * lines are columns and the colour changes from left to right. Each line's alpha byte is packed as
 * 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientFill extends Painter
{
    private int fromColor;
    private int toColor;
    private boolean vertical;

    /**
     * Moves a toward b by the fraction delta of their distance, in either direction; equal
     * channels return at once. For example, with a at 200 and b at 100 in fixed point and delta
     * one half, the result is 150.
     */
    private static int interpolate(int a, int b, int delta)
    {
        if (a == b)
            return a;
        delta = FixedMath.multiply(Math.abs(a - b), delta);
        return (a > b) ? a - delta : a + delta;
    }

    private void drawGradient(Graphics ctx, int x, int y, int width, int height,
            int color1, int color2, boolean horizontal)
    {
        int r1, g1, b1;
        int r2, g2, b2;

        r1 = ColorUtil.red(color1);
        g1 = ColorUtil.green(color1);
        b1 = ColorUtil.blue(color1);

        r2 = ColorUtil.red(color2);
        g2 = ColorUtil.green(color2);
        b2 = ColorUtil.blue(color2);

        //fixed-point math
        r1 = FixedMath.toFixed(r1);
        g1 = FixedMath.toFixed(g1);
        b1 = FixedMath.toFixed(b1);
        r2 = FixedMath.toFixed(r2);
        g2 = FixedMath.toFixed(g2);
        b2 = FixedMath.toFixed(b2);

        // Height 0 or less draws nothing, in either direction.
        if (height <= 0) return;

        if (horizontal)
        {
            int step = FixedMath.divide(65536, FixedMath.toFixed(width));

            for (int cx = 0; cx < width; cx++)
            {
                // alpha is the fraction cx/width, so the first column is exactly fromColor and the
                // last is one step short of toColor.
                int alpha = FixedMath.multiply(FixedMath.toFixed(cx), step);
                int r = interpolate(r1, r2, alpha);
                int g = interpolate(g1, g2, alpha);
                int b = interpolate(b1, b2, alpha);

                r = FixedMath.toInt(r);
                g = FixedMath.toInt(g);
                b = FixedMath.toInt(b);

                int argb = ColorUtil.packArgb(0, r, g, b);
                ctx.setColor(argb);
                // Each column line runs from y to y+height, one pixel past the top row plus
                // height-1.
                ctx.drawLine(x + cx, y, x + cx, y + height);
            }
        }
        else
        {
            int step = FixedMath.divide(65536, FixedMath.toFixed(height));

            for (int cy = 0; cy < height; cy++)
            {
                int alpha = FixedMath.multiply(FixedMath.toFixed(cy), step);
                int r = interpolate(r1, r2, alpha);
                int g = interpolate(g1, g2, alpha);
                int b = interpolate(b1, b2, alpha);

                // alpha is reused here only to pack a zero alpha byte, matching the horizontal
                // branch.
                alpha = 0;
                r = FixedMath.toInt(r);
                g = FixedMath.toInt(g);
                b = FixedMath.toInt(b);

                int argb = ColorUtil.packArgb(alpha, r, g, b);
                ctx.setColor(argb);
                ctx.drawLine(x, y + cy, x + width, y + cy);
            }
        }
    }

    /**
     * Leaves both colours 0 and the flag false.
     */
    public GradientFill()
    {        
    }
    
    public GradientFill(int color1, int color2, boolean v)
    {
        fromColor = color1;
        toColor = color2;
        vertical = v;
    }

    public final boolean isSelectable()
    {
        return true;
    }

    public final void paint(Graphics ctx, int x, int y, int w, int h)
    {
        drawGradient(ctx, x, y, w, h, fromColor, toColor, vertical);
    }
}
