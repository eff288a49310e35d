/*
 * Lays out a row of up to three stacked text lines, with an icon grid on the left and a per-state
 * trailing image on the right. The three lines are a primary line, the inherited title and a
 * secondary line. Setters store text, fonts and colour tables, then request layout or
 * invalidation. setBounds2, computePreferredWidth and computePreferredHeight all size the lines
 * from the same non-empty checks. State changes pick colours and the trailing image again through
 * stateBits. paintBackground sets every label's overflow mode to 1 or 9, depending on whether the
 * row is enabled.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Children are added in this order: primary label, secondary label, trailing view. The title label
 * and the icon grid come from TitleBarItem.
 */
public final class DualLabelRow extends TitleBarItem {

	private MarqueeText primaryLabel;
	private MarqueeText secondaryLabel;
	private ImagePanel trailingView;
	private String primaryText;
	private String secondaryText;
	/**
	 * Holds trailing images by cell index. The image shown is chosen with getCell(stateBits,
	 * true), so each state can show a different image.
	 */
	private LayoutGrid trailingItems;
	/**
	 * Both colour tables are resolved against the current state each time the style or the state
	 * changes.
	 */
	private ColorTable primaryColor;
	private ColorTable secondaryColor;
	/**
	 * Filled in onStyleChanged from sub-style keys 3, 1 and 2. primaryFont and secondaryFont feed
	 * applyStyleState. headerFont is only handed out through getStyle.
	 */
	private StyleResolver primaryFont;
	private StyleResolver headerFont;
	private StyleResolver secondaryFont;

	public DualLabelRow() {
		// Each grid starts with one cell, which is the slot setTrailingValue writes.
		icon = new LayoutGrid(1);
		trailingItems = new LayoutGrid(1);
		primaryColor = new ColorTable(1);
		secondaryColor = new ColorTable(1);
		primaryLabel = new MarqueeText();
		// Labels start in overflow mode 1, the same mode paintBackground restores for an enabled
		// row.
		primaryLabel.setOverflowMode(1);
		addChild(primaryLabel);
		secondaryLabel = new MarqueeText();
		secondaryLabel.setOverflowMode(1);
		addChild(secondaryLabel);
		trailingView = new ImagePanel();
		addChild(trailingView);
	}

	/**
	 * Returns true if the superclass matches text, or if StringUtils.indexOfWithFlags finds text
	 * in the primary or secondary text with these flags. Only a match or no match matters; the
	 * position found is not used.
	 */
	public final boolean handleKey(String text, int flags) {
		if (super.handleKey(text, flags)) {
			return true;
		}
		int primaryMatch;
		if ((primaryMatch = StringUtils.indexOfWithFlags(text, primaryText, flags)) != -1) {
			return true;
		}
		int secondaryMatch;
		if ((secondaryMatch = StringUtils.indexOfWithFlags(text, secondaryText, flags)) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Passes the mode to all three labels. For mode 9 it also asks root to select the first label
	 * it accepts, trying primary, then title, then secondary.
	 */
	public final void onSpacingChanged(int align) {
		if (primaryLabel != null) {
			primaryLabel.setOverflowMode(align);
		}
		if (titleLabel != null) {
			titleLabel.setOverflowMode(align);
		}
		if (secondaryLabel != null) {
			secondaryLabel.setOverflowMode(align);
		}
		if (align == 9 && root != null) {
			if (!root.selectTask(primaryLabel)) {
				if (!root.selectTask(titleLabel)) {
					root.selectTask(secondaryLabel);
				}
			}
		}
	}

	public final void setPrimaryText(String text) {
		// Compares references, so an equal but distinct String still resets the label and requests
		// layout. Passing the same reference does nothing.
		if (primaryText != text) {
			primaryText = text;
			primaryLabel.setText(primaryText);
			requestLayout();
		}
	}

	private void applyPrimaryFont(Font font) {
		primaryLabel.setFont(font);
		invalidate();
	}

	private void setPrimaryColor(ColorTable color) {
		primaryColor = color;
		// The colour is picked for the current stateBits at once, so the label is right before the
		// next state change.
		primaryLabel.setColor(primaryColor.getColor(stateBits, true));
	}

	public final void setSecondaryText(String text) {
		if (secondaryText != text) {
			secondaryText = text;
			secondaryLabel.setText(text);
			requestLayout();
		}
	}

	private void applySecondaryFont(Font font) {
		secondaryLabel.setFont(font);
		invalidate();
	}

	private void setSecondaryColor(ColorTable color) {
		secondaryColor = color;
		secondaryLabel.setColor(secondaryColor.getColor(stateBits, true));
	}

	public final void setTrailingValue(Bitmap image) {
		setTrailingValueAt(image, 0);
	}

	/**
	 * Stores image in cell index. Only a non-null image refreshes the view, and the view shows the
	 * cell for the current state, which need not be cell index.
	 */
	public final void setTrailingValueAt(Bitmap image, int index) {
		trailingItems.setCell(image, index);
		if (image != null) {
			trailingView.setImage((Bitmap) trailingItems.getCell(stateBits, true));
		}
		invalidate();
	}

	private boolean hasPrimaryText() {
		return StringUtils.isNotEmpty(primaryText);
	}

	private boolean hasSecondaryText() {
		return StringUtils.isNotEmpty(secondaryText);
	}

	/**
	 * The trailing area counts as present when the grid holds any cell.
	 */
	private boolean hasTrailing() {
		if (!trailingItems.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Forwards the pending mark to trailingView as well as to the superclass; clearPending below
	 * mirrors this.
	 */
	public final void markPending() {
		super.markPending();
		trailingView.markPending();
	}

	public final void clearPending() {
		super.clearPending();
		trailingView.clearPending();
	}

	public final int computePreferredWidth() {
		int iconWidth = 0;
		if (hasIcon() && (iconWidth = 0 + icon.getMinimumWidth()) > 0) {
			iconWidth += 6;
		}
		int primaryWidth = 0;
		if (hasPrimaryText()) {
			primaryWidth = 0 + primaryLabel.font.stringWidth(primaryText);
		}
		int titleWidth = 0;
		if (hasTitle()) {
			titleWidth = 0 + titleLabel.font.stringWidth(title);
		}
		int secondaryWidth = 0;
		if (hasSecondaryText()) {
			secondaryWidth = 0 + secondaryLabel.font.stringWidth(secondaryText);
		}
		int totalWidth;
		return totalWidth = iconWidth + Math.max(Math.max(primaryWidth, titleWidth), secondaryWidth);
	}

	/**
	 * Height is the larger of the icon height and the summed font heights of the visible lines.
	 * For example, three 12-pixel lines beside a 20-pixel icon give max(20, 36) = 36.
	 */
	public final int computePreferredHeight(int width) {
		int iconHeight = 0;
		if (hasIcon()) {
			iconHeight = icon.getMinimumHeight();
		}
		int primaryHeight = 0;
		if (hasPrimaryText()) {
			primaryHeight = 0 + primaryLabel.font.getHeight();
		}
		int titleHeight = 0;
		if (hasTitle()) {
			titleHeight = 0 + titleLabel.font.getHeight();
		}
		int secondaryHeight = 0;
		if (hasSecondaryText()) {
			secondaryHeight = 0 + secondaryLabel.font.getHeight();
		}
		return Math.max(iconHeight, titleHeight + secondaryHeight + primaryHeight);
	}

	// stacks primary, title and secondary text; icon on the left, trailing image on the right
	public final void setBounds2(Rect bounds) {
		boolean primaryVisible = hasPrimaryText();
		boolean titleVisible = hasTitle();
		boolean secondaryVisible = hasSecondaryText();
		boolean iconVisible = hasIcon();
		boolean trailingVisible = hasTrailing();
		int titleHeight = titleLabel.font.getHeight();
		int primaryHeight = primaryLabel.font.getHeight();
		int secondaryHeight = secondaryLabel.font.getHeight();
		int iconWidth = icon.getMinimumWidth();
		int trailingWidth = trailingItems.getMinimumWidth();
		int primaryX = 0;
		int primaryY = 0;
		int primaryW = 0;
		int primaryH = 0;
		if (primaryVisible) {
			primaryH = primaryHeight;
			// A primary line with no other lines is centred vertically. With height 40, font
			// height 12 and y 0 it lands at 14; otherwise it sits at the top.
			if (!titleVisible && !secondaryVisible && bounds.height > primaryH) {
				primaryY = (bounds.height - primaryH) / 2 + bounds.y;
			} else {
				primaryY = bounds.y;
			}
			// The primary line starts at the left edge and spans the full width, so primaryX -
			// bounds.x is 0 here. It does not step aside for the icon or trailing columns.
			primaryX = bounds.x;
			primaryW = Math.max(bounds.width - (primaryX - bounds.x), 0);
		}
		// Hidden labels still get a zero-size rectangle at 0,0, so they take no space.
		primaryLabel.setBounds(primaryX, primaryY, primaryW, primaryH);
		int titleX = 0;
		int titleY = 0;
		int titleW = 0;
		int titleH = 0;
		if (titleVisible) {
			titleH = titleHeight;
			if (!primaryVisible && !secondaryVisible && bounds.height > titleH) {
				titleY = (bounds.height - titleH) / 2 + bounds.y;
			} else if (primaryVisible) {
				titleY = bounds.y + primaryHeight;
			} else {
				titleY = bounds.y;
			}
			// The title is indented past the icon plus a 6-pixel gap, and narrowed by the trailing
			// width plus another 6-pixel gap. With width 200, icon 16 and trailing 24 this gives
			// an x offset of 22 and a width of 200 - 24 - 6 - 22 = 148, clamped at 0.
			titleX = bounds.x + iconWidth;
			if (iconWidth > 0) {
				titleX += 6;
			}
			int titlePad = 0;
			if (trailingWidth > 0) {
				titlePad += 6;
			}
			titleW = Math.max(bounds.width - trailingWidth - titlePad - (titleX - bounds.x), 0);
		}
		titleLabel.setBounds(titleX, titleY, titleW, titleH);
		int secondaryX = 0;
		int secondaryY = 0;
		int secondaryW = 0;
		int secondaryH = 0;
		if (secondaryVisible) {
			secondaryH = secondaryHeight;
			if (!primaryVisible && !titleVisible && bounds.height > secondaryH) {
				secondaryY = (bounds.height - secondaryH) / 2 + bounds.y;
			} else if (primaryVisible && titleVisible) {
				secondaryY = bounds.y + primaryHeight + titleHeight;
			} else if (primaryVisible) {
				secondaryY = bounds.y + primaryHeight;
			} else if (titleVisible) {
				secondaryY = bounds.y + titleHeight;
			} else {
				secondaryY = bounds.y;
			}
			secondaryX = bounds.x + iconWidth;
			if (iconWidth > 0) {
				secondaryX += 6;
			}
			int secondaryPad = 0;
			if (trailingWidth > 0) {
				secondaryPad += 6;
			}
			secondaryW = Math.max(bounds.width - trailingWidth - secondaryPad - (secondaryX - bounds.x), 0);
		}
		secondaryLabel.setBounds(secondaryX, secondaryY, secondaryW, secondaryH);
		int iconX = 0;
		int iconY = 0;
		int iconW = 0;
		int iconH = 0;
		if (iconVisible) {
			iconH = icon.getMinimumHeight();
			// The icon is centred vertically. It is also centred horizontally when neither title
			// nor secondary is visible, even if the primary line is.
			iconY = (bounds.height - iconH) / 2 + bounds.y;
			iconW = iconWidth;
			if (!titleVisible && !secondaryVisible) {
				iconX = (bounds.width - iconW) / 2 + bounds.x;
			} else {
				iconX = bounds.x;
			}
		}
		// The computed icon rectangle is given to actionBar.
		actionBar.setBounds(iconX, iconY, iconW, iconH);
		int trailingX = 0;
		int trailingY = 0;
		int trailingW = 0;
		int trailingH = 0;
		if (trailingVisible) {
			trailingH = trailingItems.getMinimumHeight();
			trailingY = (bounds.height - trailingH) / 2 + bounds.y;
			trailingW = trailingWidth;
			// The trailing image is right-aligned and centred vertically. With x 0, width 200 and
			// a trailing width of 24, it starts at x 176.
			trailingX = bounds.x + bounds.width - trailingW;
		}
		trailingView.setBounds(trailingX, trailingY, trailingW, trailingH);
	}

	/**
	 * Uses the new state, not stateBits, and refreshes only the parts that are present.
	 */
	public final void onStateBitsChanged(int state, int extra) {
		super.onStateBitsChanged(state, extra);
		if (hasPrimaryText()) {
			primaryLabel.setColor(primaryColor.getColor(state, true));
		}
		if (hasSecondaryText()) {
			secondaryLabel.setColor(secondaryColor.getColor(state, true));
		}
		if (hasTrailing()) {
			trailingView.setImage(trailingItems.getCell(state, true));
		}
	}

	public final StyleResolver getStyle() {
		return headerFont;
	}

	public final void onStyleChanged(int style) {
		super.onStyleChanged(style);
		primaryFont = createStyleState(styleState, style, 3);
		headerFont = createStyleState(styleState, style, 1);
		secondaryFont = createStyleState(styleState, style, 2);
	}

	/**
	 * Must run after onStyleChanged has filled primaryFont and secondaryFont. Colour tables are
	 * fetched with the fixed key -2147483643, and the setters then resolve them against stateBits.
	 */
	public final void applyStyleState() {
		super.applyStyleState();
		applyPrimaryFont(primaryFont.getFont());
		setPrimaryColor(primaryFont.getColorTable(-2147483643, 1, true));
		primaryLabel.setTextAlign(primaryFont.getStyleFlags());
		applySecondaryFont(secondaryFont.getFont());
		setSecondaryColor(secondaryFont.getColorTable(-2147483643, 1, true));
		secondaryLabel.setTextAlign(secondaryFont.getStyleFlags());
		setBackgroundEnabled(true);
	}

	/**
	 * An enabled row paints the inherited background and puts the labels in mode 1. A disabled row
	 * fills its width by height area with colour 0 (black) and switches the labels to mode 9.
	 */
	public final void paintBackground(Graphics graphics, Rect bounds) {
		if (isEnabled()) {
			super.paintBackground(graphics, bounds);
			if (titleLabel != null) {
				titleLabel.setOverflowMode(1);
			}
			if (secondaryLabel != null) {
				secondaryLabel.setOverflowMode(1);
			}
			if (primaryLabel != null) {
				primaryLabel.setOverflowMode(1);
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
			if (titleLabel != null) {
				titleLabel.setOverflowMode(9);
			}
			if (secondaryLabel != null) {
				secondaryLabel.setOverflowMode(9);
			}
			if (primaryLabel != null) {
				primaryLabel.setOverflowMode(9);
			}
		}
	}
}
