/*
 * Draws text wrapped to the content width over several lines, through TextWrapper. Wrapped lines
 * are cached for one width, and relayout clears that cache when the text, overflow mode or size
 * changes. constrainSize takes the single-line width as the width and line height times line count
 * as the height. paintContent centers the block of lines vertically and draws each line aligned by
 * textAlign until the lines pass the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedText extends TextElement {

	/**
	 * Never null, because setText maps null to "".
	 */
	public String text = "";
	
	private String[] lines;
	private int cachedWidth = -1;
	private int cachedHeight;
	
	public WrappedText(){
		overflowMode = 0;
		textAlign = 0;
	}

	public final Dimension constrainSize(final Dimension constraint) {
		Dimension size = new Dimension(0, 0);
		final Padding insets = getInsets();	
		
		if(constraint.width == 0){
			// The unwrapped single-line width is used as the preferred width.
			size.width += font.stringWidth(text);
			if(size.width > 0) size.width += insets.getWidth();
		} else {
			size.width = constraint.width;
		}
		
		if(constraint.height == 0){
			final int lineHeight = font.getHeight();
			// Wrapping uses the width without insets; with a 12 pixel font and 3 lines the height
			// is 36 plus insets.
			final int computedWidth = Math.max(size.width - insets.getWidth(), 0);
			
			// lineCount fills the cache for this width, so painting at the same width reuses those
			// lines.
			size.height += lineHeight * lineCount(computedWidth);
			if(size.height > 0) size.height += insets.getHeight();
		} else {
			size.height = constraint.height;
		}
		
		if(constraint.height > 0){
			if(size.height > constraint.height){
				size.height = constraint.height;
			}
		}
		
		return size;
	}
	
	private int lineCount(final int width){
		return wrapLines(width).length;
	}
	
	public final boolean setText(String text) {
		// This is an identity test, so equal text in a different String object still relayouts;
		// the return value tells whether anything was replaced.
		if(this.text != text){
			if(text == null){
				this.text = "";
			} else {
				this.text = text;
			}
			relayout();
			repaint();
			return true;
		}
		
		return false;
	}
	
	public final String getString(){
		return text;
	}

	public final void onOverflowModeChanged(int overflowMode) {
		relayout();
		repaint();
	}

	public final void propagateResize(int width, int height) {
		super.propagateResize(width, height);
		relayout();
	}

	public final void relayout() {
		lines = null;
		cachedWidth = -1;
		cachedHeight = 0;
	}

	private String[] wrapLines(int width) {
		// Lines are cached per width; the style of wrapping depends on overflowMode, so
		// changing the mode calls relayout.
		if(lines == null || cachedWidth != width){
			// Mode 0 wraps with wrapTextLines; every other mode wraps with wrapText.
			switch(overflowMode){
				case 0: { 
					lines = TextWrapper.wrapTextLines(text, font, width);
				} break;
				default: {
					lines = TextWrapper.wrapText(text, font, width);
				}
			}
			cachedWidth = width;
			cachedHeight = font.getHeight() * lines.length;
		}
		return lines;
	}

	public final boolean clipsChildren() {
		return true;
	}

	public final void paintContent(final Graphics g, final Rect clip) {
		final Rect cbFallback = getContentBoundsCached();
		
		final String[] localLines = wrapLines(cbFallback.width);
		// This is valid because wrapLines has just filled the cache for this width.
		final int localHeight = cachedHeight;
		
		final int xOrigin = cbFallback.x;
		
		// Text shorter than the bounds is centered; taller text starts at the top.
		final int yOrigin = (cbFallback.height > localHeight)
			? ((cbFallback.height - localHeight) / 2 + cbFallback.y)
			: cbFallback.y;
		
		g.setColor(color);
		g.setFont(font);
		
		switch(textAlign){
			case 1: { 
				drawRightAligned(g, localLines, xOrigin, yOrigin, cbFallback);
			} break;
			case 2: { 
				drawCentered(g, localLines, xOrigin, yOrigin, cbFallback);
			} break;
			default: {
				drawLeftAligned(g, localLines, xOrigin, yOrigin, cbFallback);
			}
		}
	}

	private void drawLeftAligned(final Graphics g, final String[] localLines, final int xOrigin, int yOrigin, final Rect cbFallback){
		final int fontHeight = font.getHeight();
		final int bottom = cbFallback.getBottom();
		
		// Each line uses drawString anchor 0, which MIDP treats as top-left. Drawing stops once a
		// line's top reaches the bottom, and the last line may be cut by the clip.
		for(int i = 0; i < lines.length && yOrigin < bottom ; ++i, yOrigin += fontHeight){
			g.drawString(localLines[i], xOrigin, yOrigin, 0);
		}
	}
	
	private void drawRightAligned(final Graphics g, final String[] localLines, final int xOrigin, int yOrigin, final Rect cbFallback) {
		final int fontHeight = font.getHeight();	
		final int containerWidth = cbFallback.width;
		final int bottom = cbFallback.getBottom();
		
		for(int i = 0; i < lines.length && yOrigin < bottom ; ++i, yOrigin += fontHeight){
			final String line = localLines[i];
			// With a 100 wide area and a 60 wide line the offset is 40; a line wider than the area
			// gets a negative offset.
			final int xOffset = containerWidth - font.stringWidth(line);
			g.drawString(localLines[i], xOrigin + xOffset, yOrigin, 0);
		}
		
	}
	
	private void drawCentered(final Graphics g, final String[] localLines, final int xOrigin, int yOrigin, final Rect cbFallback) {
		final int fontHeight = font.getHeight();
		final int containerWidth = cbFallback.width;
		final int bottom = cbFallback.getBottom();
		
		for(int i = 0; i < lines.length && yOrigin < bottom ; ++i, yOrigin += fontHeight){
			final String line = localLines[i];
			// With a 100 wide area and a 60 wide line the offset is 20.
			final int xOffset = (containerWidth - font.stringWidth(line)) / 2;
			g.drawString(localLines[i], xOrigin + xOffset, yOrigin, 0);
		}
	}
	
}
