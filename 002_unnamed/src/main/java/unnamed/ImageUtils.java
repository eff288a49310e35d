package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {

	private ImageUtils() {}

	/**
	 * Builds a copy of the bottom rows of src with alpha rising from 0 at the top row to 90 at the
	 * last row, 90 being the alpha byte value (out of 255). The buffer has two halves of w*rows
	 * pixels: the source rows go into the upper half and the result is written into the lower
	 * half.
	 */
	public static Bitmap applyGradientShadow(Bitmap src, int rows) {
		int w = src.width;
		// Start of the upper half, where getRGB puts the source rows.
		int offset = w * rows;
		int[] buffer = new int[2 * w * rows];

		// A Bitmap without an image yields null rather than a shadow.
		if (src.image == null) {
			return null;
		}

		// Extract the rows where the shadow is to be drawn.
		src.image.getRGB(buffer, offset, w, 0, Math.max(src.height - rows, 0), w, rows);

		// With rows == 1 this is 0 and the alpha division below throws ArithmeticException, so
		// rows must be at least 2.
		int lastc = rows-1;

		// Compute the shadow gradient.
		for (int i = 0; i < rows; i++) {

			// The alpha value to set.
			int a = (i * 90 / lastc) << 24;
			int start = i * w + offset;
			// Writes go to the mirrored row of the lower half, so source row i becomes result row
			// rows-1-i and the shadow is flipped vertically.
			int end = (lastc - i) * w;

			// Unrolled loop to apply the new alpha value to
			// the pixel color.
			int n = w >>> 2;
			// Pixels left over after the groups of four, from 0 to 3.
			int m = w & 3;
			while (n-- > 0) {
				buffer[end++] = a | (buffer[start++] & 0xFFFFFF);
				buffer[end++] = a | (buffer[start++] & 0xFFFFFF);
				buffer[end++] = a | (buffer[start++] & 0xFFFFFF);
				buffer[end++] = a | (buffer[start++] & 0xFFFFFF);
			}

			while (m-- > 0) {
				buffer[end++] = a | (buffer[start++] & 0xFFFFFF);
			}
		}

		// Only the first w*rows entries, the flipped rows, form the result bitmap.
		return Bitmap.fromRgb(buffer, w, rows, true);
	}

	/**
	 * Draws a 9-patch drawable to the given {@code Graphics}
	 * object. A null bitmap is skipped and takes no space.
	 * @param g The graphics to draw to.
	 * @param x The horizontal position to draw at.
	 * @param y The vertical position to draw at.
	 * @param width The maximum width of the 9-patch drawable.
	 * @param height The maximum height of the 9-patch drawable.
	 * @param topLeft The top-left corner bitmap.
	 * @param bottomLeft The bottom-left corner bitmap.
	 * @param topRight The top-right corner bitmap.
	 * @param bottomRight The bottom-right corner bitmap.
	 * @param top The top bitmap.
	 * @param bottom The bottom bitmap.
	 * @param left The left bitmap.
	 * @param right The right bitmap.
	 * @param center The center bitmap.
	 */
	public static void drawNinePatch(Graphics g, int x, int y, int width, int height,
	                                 Bitmap topLeft, Bitmap bottomLeft, Bitmap topRight, Bitmap bottomRight,
	                                 Bitmap top, Bitmap bottom, Bitmap left, Bitmap right, Bitmap center) {

		// Corners that are null leave these sizes at 0, so the edges and the center expand into
		// that space.
		short leftWidth = 0;
		short topHeight = 0;
		short bottomLeftWidth = 0;
		short bottomLeftHeight = 0;
		short rightWidth = 0;
		short topRightHeight = 0;
		short rightBottomWidth = 0;
		short bottomHeight = 0;

		if (topLeft != null) {
			leftWidth = topLeft.width;
			topHeight = topLeft.height;
		}

		if (bottomLeft != null) {
			bottomLeftWidth = bottomLeft.width;
			bottomLeftHeight = bottomLeft.height;
		}

		if (topRight != null) {
			rightWidth = topRight.width;
			topRightHeight = topRight.height;
		}

		if (bottomRight != null) {
			rightBottomWidth = bottomRight.width;
			bottomHeight = bottomRight.height;
		}

		if (topLeft != null) {
			g.drawImage(topLeft.image, x, y, Graphics.TOP|Graphics.LEFT);
		}

		if (bottomLeft != null) {
			g.drawImage(bottomLeft.image, x, y + height - bottomLeftHeight, Graphics.TOP|Graphics.LEFT);
		}

		if (topRight != null) {
			g.drawImage(topRight.image, x + width - rightWidth, y, Graphics.TOP|Graphics.LEFT);
		}

		if (bottomRight != null) {
			g.drawImage(bottomRight.image, x + width - rightBottomWidth, y + height - bottomHeight, Graphics.TOP|Graphics.LEFT);
		}

		if (top != null) {
			// The top edge fills the gap between the top-left and top-right corners and is tiled
			// horizontally.
			drawImageRegion(g, top, 0, 0, x + leftWidth, y, width - leftWidth - rightWidth, top.height, true);
		}

		if (bottom != null) {
			short bh = bottom.height;
			drawImageRegion(g, bottom, 0, 0, x + bottomLeftWidth, y + height - bh, width - bottomLeftWidth - rightBottomWidth, bh, true);
		}

		if (left != null) {
			// The left and right edges are tiled vertically between the corners above and below
			// them.
			drawImageRegion(g, left, 0, 0, x, y + topHeight, left.width, height - topHeight - bottomLeftHeight, false);
		}

		if (right != null) {
			short rw = right.width;
			drawImageRegion(g, right, 0, 0, x + width - rw, y + topHeight, rw, height - topRightHeight - bottomHeight, false);
		}

		if (center != null) {
			// The center height uses only the left corners' heights, and its width uses the top
			// corners' widths.
			drawTiledVertical(g, x + leftWidth, y + topHeight, width - leftWidth - rightWidth, height - topHeight - bottomLeftHeight, center);
		}
	}

	/**
	 * Tiles img in horizontal bands, each one image high, and cuts the last band to the remaining
	 * height.
	 */
	private static void drawTiledVertical(Graphics g, int x, int y, int w, int h, Bitmap img) {
		int m = img.height;
		int end = y + h;

		for (int j = y; j < end; j += m) {
			int th = Math.min(m, end - j);
			drawImageRegion(g, img, 0, 0, x, j, w, th, true);
		}
	}

	public static void drawImageRegion(Graphics g, Bitmap bitmap, int rectX, int rectY,
	                                   int x, int y, int width, int height, boolean borderOnly) {
		drawTiled(g, bitmap.image, rectX, rectY, x, y, width, height, borderOnly);
	}

	/**
	 * When borderOnly is set, tiles run along x and each is clipped to min(height, image height).
	 * Otherwise they run along y and each is clipped to min(width, image width). For example, a
	 * width of 25 with a 10-pixel image gives tiles of 10, 10 and 5.
	 */
	private static void drawTiled(Graphics g, Image img, int rectX, int rectY, int x, int y,
	                                         int width, int height, boolean borderOnly) {
		int clipHeight = height;
		int clipWidth = width;
		int start;
		int end;
		int imgSize;
		boolean noMidsClip;

		// Tiles run horizontally when borderOnly is set, vertically otherwise.
		if (borderOnly) {
			start = x;
			end = x + width;
			// If the band is thinner than the image, every tile has to be clipped, not only the
			// last one.
			noMidsClip = height < img.getHeight();
			imgSize = img.getWidth();
			clipHeight = Math.min(height, img.getHeight());
		} else {
			start = y;
			end = y + height;
			noMidsClip = width < img.getWidth();
			imgSize = img.getHeight();
			clipWidth = Math.min(width, img.getWidth());
		}

		// A nonzero source offset means a full drawImage would draw the wrong pixels, so
		// drawRegion is always used.
		boolean needsClip = rectX != 0 || rectY != 0;

		// imgSize must be positive or this loop never ends.
		for (int pos = start; pos < end; pos += imgSize) {
			boolean clip = pos + imgSize > end;

			if (needsClip || noMidsClip || clip) {
				int size = imgSize;
				if (clip) {
					size = end - pos;
				}
				if (borderOnly) {
					g.drawRegion(img, rectX, rectY, size, clipHeight, 0, pos, y, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawRegion(img, rectX, rectY, clipWidth, size, 0, x, pos, Graphics.TOP|Graphics.LEFT);
				}
			} else {
				if (borderOnly) {
					g.drawImage(img, pos, y, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(img, x, pos, Graphics.TOP|Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * w and h must be positive, or the divisions below throw. The result is opaque, because alpha
	 * is dropped when the image is created.
	 */
	public static Image scaleImage(Image image, int w, int h) {

		// Scales image by using the nearest neighbor algorithm.

		int iaSrc[];
		int iSrcWidth;
		int iSrcHeight;
		int iaDst[];
		int iDstWidth;
		int iDstHeight;
		int iOffsetSource;
		int iSourceSkip;
		int iStepX;
		int iModuloX;
		int iModuloY;
		int iModuloCountX;
		int iModuloCountY;
		int iOffsetTarget;

		iSrcWidth   = image.getWidth();
		iSrcHeight  = image.getHeight();

		// Check if there is any scaling to do.  If not, then we can
		// just use the source image as if already shrunk.
		if (w == iSrcWidth && h == iSrcHeight) {
			// The same instance is returned rather than a copy.
			return image;
		}

		// Allocate space for the source image data.
		iaSrc       = new int[iSrcWidth * iSrcHeight];

		// Fetch the source image data into the allocated space.
		image.getRGB(iaSrc, 0, iSrcWidth, 0, 0, iSrcWidth, iSrcHeight);

		// Get some space for the scaled result image.
		iDstWidth   = w;
		iDstHeight  = h;
		iaDst       = new int[iDstWidth * iDstHeight];

		// Compute source pixels to skip at the end of each row.
		iSourceSkip = (iSrcHeight / iDstHeight) * iSrcWidth - iSrcWidth;

		// Compute number of source pixels to skip in X and Y direction.
		// This is kept fractional to allow for supporting any resolution.
		iStepX = iSrcWidth / iDstWidth;
		// The remainders are spread over the output with Bresenham-style counters, so fractional
		// steps carry into an extra pixel or row when they roll over.
		iModuloX = iSrcWidth % iDstWidth;
		iModuloY = iSrcHeight % iDstHeight;
		iModuloCountX = 0;
		iModuloCountY = 0;

		// Reference working pointers.
		iOffsetSource = 0;
		iOffsetTarget = 0;

		// Walk down each row, sampling the image into the target array.
		for (int row = iDstHeight; row > 0; --row) {

			for (int col = iDstWidth; col > 0; --col) {
				iaDst[iOffsetTarget++] = iaSrc[iOffsetSource];
				iOffsetSource += iStepX;

				// Adjust source pixel location in X direction.
				iModuloCountX += iModuloX;

				// Has modulo rolled over, so add extra to step value.
				if (iModuloCountX >= iDstWidth) {
					iModuloCountX -= iDstWidth;
					iOffsetSource++;
				}
			}

			// Jump over any rows skipped by the vertical step.
			iOffsetSource += iSourceSkip;

			// Set up for the next scanline down which we want to copy.
			iModuloCountY += iModuloY;

			// Use rollover count to adjust extra pixels for rounding.
			if (iModuloCountY >= iDstHeight) {
				iModuloCountY -= iDstHeight;
				iOffsetSource += iSrcWidth;
			}
		}

		// Return the scaled result.
		return Image.createRGBImage(iaDst, iDstWidth, iDstHeight, false);
	}
}
