/*
 * Fills a rectangle with concentric ellipses that shrink toward the centre. Each ellipse's colour
 * comes from stepping the start colour toward the end colour in FixedMath fixed point, by an
 * amount proportional to that ellipse's height. paint passes the stored colours to paintGradient,
 * and stepToward does the per-channel interpolation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientPainter extends Painter {

	private int startColor;

	private int endColor;

	public GradientPainter() {
	}

	public GradientPainter(int startColor, int endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}

	/**
	 * Moves current toward target by |current - target| scaled with FixedMath.multiply; equal
	 * inputs are returned unchanged.
	 */
	private static int stepToward(int current, int target, int fraction) {
		int value = current;
		if ( value == target ) {
			return value;
		}
		int mult = Math.abs(value - target);
		mult = FixedMath.multiply(mult, fraction);
		if ( value > target ) {
			return value - mult;
		}
		else {
			return value + mult;
		}
	}

	private void paintGradient(Graphics g, int bx, int by, int bw, int bh, int startC, int endC) {
		int startR = FixedMath.toFixed(ColorUtil.red(startC));
		int startG = FixedMath.toFixed(ColorUtil.green(startC));
		int startB2 = FixedMath.toFixed(ColorUtil.blue(startC));
		int endR = FixedMath.toFixed(ColorUtil.red(endC));
		int endG = FixedMath.toFixed(ColorUtil.green(endC));
		int endB = FixedMath.toFixed(ColorUtil.blue(endC));
		int ellipseDiameterFixed = FixedMath.toFixed(bh);
		int fraction = FixedMath.divide(65536, ellipseDiameterFixed);
		// Each pass draws one ellipse, then shrinks width and height by 2 and moves the origin by
		// 1 so the rings stay centred; e.g. 10x6 draws 10x6, 8x4 and 6x2, then stops at height 0.
		int i = bx;
		int j = by;
		int size = bh;
		int w = bw;
		while ( (w > 0) && (size > 0) ) {
			int mult = FixedMath.toFixed(size);
			mult = FixedMath.multiply(mult, fraction);
			int startR2 = stepToward(startR, endR, mult);
			int startG2 = stepToward(startG, endG, mult);
			int startB3 = stepToward(startB2, endB, mult);
			int r = FixedMath.toInt(startR2);
			int ng = FixedMath.toInt(startG2);
			int bb = FixedMath.toInt(startB3);
			int c = ColorUtil.packArgb(0, r, ng, bb);
			g.setColor(c);
			g.fillArc(i, j, w, size, 0, 360);
			w -= 2;
			size -= 2;
			i++;
			j++;
		}
	}

	public final boolean isSelectable() {
		return true;
	}

	public final void paint(Graphics g, int x, int y, int width, int height) {
		paintGradient(g, x, y, width, height, startColor, endColor);
	}
}
