/*
 * Row showing an icon, a left-aligned title and right-aligned size text, with 6-pixel gaps.
 * setSizeBytes formats the byte count to one decimal with a unit label. Layout places the icon and
 * title at their natural sizes and gives the size text the remaining width at the right edge.
 */
package unnamed;

public final class TitledSizeRow extends SizedWidget {

	/**
	 * Two unit labels loaded once at class initialisation. Index 0 applies after dividing by 1024
	 * × 1024, and index 1 after one more division by 1024.
	 */
	private static final String[] SIZE_UNITS;
	static {
		UiFactory res = GameMidlet.getInstance().resources;
		SIZE_UNITS = new String[2];
		SIZE_UNITS[0] = res.getSoftKeyName(-20);
		SIZE_UNITS[1] = res.getSoftKeyName(-21);
	}

	private ImagePanel icon;
	private MarqueeText titleText;
	private MarqueeText sizeText;

	private long sizeBytes;

	public TitledSizeRow() {
		icon = new ImagePanel();
		addChild(icon);

		titleText = new MarqueeText();
		titleText.setTextAlign(0);
		addChild(titleText);

		sizeText = new MarqueeText();
		sizeText.setTextAlign(1);
		sizeText.setText(formatSize(0));
		addChild(sizeText);
	}

	public final void setIcon(Bitmap value) {
		icon.setImage(value);
		invalidate();
	}

	public final void setTitle(String value) {
		titleText.setText(value);
		requestLayout();
	}

	public final void setSizeBytes(long value) {
		if (sizeBytes != value) {
			sizeBytes = value;
			sizeText.setText(formatSize(value));
			requestLayout();
		}
	}

	/**
	 * Truncates rather than rounds. For example, 1572864 bytes is 1.5, giving "1.5" with unit 0.
	 * 2147483648 bytes is 2048, which exceeds 999, giving "2.0" with unit 1. Negative sizes give
	 * "?".
	 */
	private static String formatSize(long size) {
		if (size < 0) {
			return "?";
		}
		float sizeM = (float) size / (1024f * 1024f);
		int unit = 0;
		while (sizeM > 999f && unit < SIZE_UNITS.length - 1) {
			sizeM /= 1024f;
			unit += 1;
		}
		StringBuffer sb = new StringBuffer();
		int whole = (int) sizeM;
		sb.append(whole);
		sb.append('.');
		sb.append((int) (10f * (sizeM - whole)));
		sb.append(' ');
		sb.append(SIZE_UNITS[unit]);
		return sb.toString();
	}

	public final int computePreferredWidth() {
		Dimension iconSize = icon.constrainSize(Dimension.ZERO);
		Dimension titleSize = titleText.constrainSize(Dimension.ZERO);
		Dimension sizeSize = sizeText.constrainSize(Dimension.ZERO);
		// Both 6-pixel gaps are counted even when the icon or title is empty.
		return iconSize.width + 6 + titleSize.width + 6 + sizeSize.width;
	}

	public final int computePreferredHeight(int forWidth) {
		Dimension iconSize = icon.constrainSize(Dimension.ZERO);
		Dimension titleSize = titleText.constrainSize(Dimension.ZERO);
		// The size height comes from the font, so the row keeps a line of height even when the
		// size text is empty.
		int sizeHeight = sizeText.font.getHeight();
		return Math.max(iconSize.height, Math.max(titleSize.height, sizeHeight));
	}

	public final void setBounds2(Rect value) {
		Dimension iconSize = icon.constrainSize(Dimension.ZERO);
		Dimension titleSize = titleText.constrainSize(Dimension.ZERO);
		
		boolean iconShown = iconSize.width > 0 && iconSize.height > 0 ? true : false;
		boolean titleShown = titleSize.width > 0 && titleSize.height > 0 ? true : false;

		int iconX = 0, iconY = 0, iconWidth = 0, iconHeight = 0;
		if (iconShown) {
			iconWidth = iconSize.width;
			iconHeight = iconSize.height;
			iconX = value.x;
			iconY = value.y + (value.height - iconHeight) / 2;
		}
		icon.setBounds(iconX, iconY, iconWidth, iconHeight);
		
		int titleX = 0, titleY = 0, titleWidth = 0, titleHeight = 0;
		if (titleShown) {
			titleWidth = titleSize.width;
			titleHeight = titleSize.height;
			titleX = value.x + iconSize.width;
			if (iconSize.width > 0) {
				titleX += 6;
			}
			titleY = value.y + (value.height - titleHeight) / 2;
		}
		titleText.setBounds(titleX, titleY, titleWidth, titleHeight);

		// The remainder goes to the size text, clamped at 0. For a 200-pixel row with a 20-pixel
		// icon and an 80-pixel title, it gets 88 pixels at x + 112. Both gaps are subtracted even
		// without an icon.
		int sizeWidth = Math.max(value.width - iconSize.width - 6 - titleSize.width - 6, 0);
		int sizeHeight = sizeText.font.getHeight();
		int sizeX = value.x + value.width - sizeWidth;
		int sizeY = value.y + (value.height - sizeHeight) / 2;
		sizeText.setBounds(sizeX, sizeY, sizeWidth, sizeHeight);
	}

	public final void onStyleChanged(int style) {
		// The child text styles are derived from the row's style using sub ids 1 and 4.
		titleText.setStyle(IdCodec.withSub(style, 1));
		sizeText.setStyle(IdCodec.withSub(style, 4));
	}

	public final void applyStyleState() {
		super.applyStyleState();

		// Text alignment is set again after the base style is applied so the style cannot
		// override it.
		sizeText.setTextAlign(1);
	}
}
