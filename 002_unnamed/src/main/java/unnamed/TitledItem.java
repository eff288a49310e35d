/*
 * A list item that shows a title, a subtitle and optional left and right images, each varying with
 * the item's state bits. Setters store per-state text, colors and images in tables and set a
 * presence bit in flags8: 1 title, 2 subtitle, 4 left, 8 right, 0x10 swapped. onStateBitsChanged
 * pushes the entries for the new state into the child widgets. applyStyleState reads resolvers
 * that onStyleChanged creates, so onStyleChanged must run first. Pointer and activate handlers
 * change the state according to kind.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TitledItem
	extends LabeledItem
	implements Stateful {
	/**
	 * Kinds 0, 2 and 3 step the state on activate, and kind 2 always steps to state 1. Kind 1 sets
	 * state 1 in onRelease and state 0 on hover or on a released drag. Kinds 2 and 3 also take the
	 * right image table from the style.
	 */
	private byte kind;
	private byte flags8;

	private LayoutGrid leftBox;
	private LayoutGrid rightBox;

	public TextElement titleItem;
	private StringList titleText;
	private ColorTable titleColor;
	private TextElement subtitleItem;
	private StringList subtitleText;
	private ColorTable subtitleColor;
	private ImagePanel leftImage;
	private ImagePanel rightImage;
	private Owner listener;
	private StyleResolver titleStyle;
	private StyleResolver subtitleStyle;

	public TitledItem(int kind) {
		super(2, 0);
		
		this.kind = (byte) kind;
		this.titleColor = new ColorTable(stateCount);
		this.titleText = new StringList(stateCount);
		this.subtitleColor = new ColorTable(stateCount);
		this.subtitleText = new StringList(stateCount);
		this.rightBox = new LayoutGrid(stateCount);
		this.leftBox = new LayoutGrid(1);

		this.titleItem = new MarqueeText();
		this.titleItem.setOverflowMode(1);
		addChild(titleItem);

		this.subtitleItem = new MarqueeText();
		this.subtitleItem.setOverflowMode(1);
		addChild(subtitleItem);

		this.leftImage = new ImagePanel();
		addChild(this.leftImage);

		this.rightImage = new ImagePanel();
		addChild(this.rightImage);
	}

	/**
	 * True when indexOfWithFlags finds a match against the title string or, failing that, against
	 * the subtitle string.
	 */
	public final boolean handleKey(String text, int flags) {
		if (StringUtils.indexOfWithFlags(text, titleItem.getString(), flags) >= 0)
			return true;
		if (StringUtils.indexOfWithFlags(text, subtitleItem.getString(), flags) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 2 always goes to state 1, so once there it stays; other kinds cycle, e.g. with
	 * stateCount 3, state 2 wraps to 0.
	 */
	private int nextState() {
		if (this.kind == 2) {
			return 1;
		}
		return (getState() + 1) % this.stateCount;
	}

	private void advanceState() {
		setState(nextState());
		return;
	}

	public final void setTitle(String text) {
		setTitleTextAt(text, 0);
	}

	/**
	 * The title bit follows whether the table is empty after the add. The shown text comes from
	 * the entry for the current stateBits, not from the state just written.
	 */
	public final void setTitleTextAt(String text, int state) {
		this.titleText.addItem(text, state);
		if (this.titleText.isEmpty()) {
			this.flags8 &= -2;
		} else {
			this.flags8 |= 1;
		}

		this.titleItem.setText(this.titleText.getString(this.stateBits, true));

		requestLayout();
	}

	private void setTitleFont(Font font) {
		this.titleItem.setFont(font);
		invalidate();
		return;
	}

	private void setTitleColor(ColorTable colors) {
		this.titleColor = colors;
		this.titleItem.setColor(this.titleColor.getColor(this.stateBits, true));
		return;
	}

	public final void setSubtitleText(String text) {
		setSubtitleTextAt(text, 0);
	}

	private void setSubtitleTextAt(String text, int state) {
		this.subtitleText.addItem(text, state);
		if (this.subtitleText.isEmpty()) {
			this.flags8 &= -3;
		} else {
			this.flags8 |= 2;
		}

		this.subtitleItem.setText(this.subtitleText.getString(this.stateBits, true));
		requestLayout();
	}

	private void setSubtitleFont(Font font) {
		this.subtitleItem.setFont(font);
		invalidate();
		return;
	}

	private void setSubtitleColor(ColorTable colors) {
		this.subtitleColor = colors;
		this.subtitleItem.setColor(this.subtitleColor.getColor(this.stateBits, true));
		return;
	}

	public final void setLeftImage(Bitmap image) {
		setLeftImageAt(image, 0);
	}

	private void setLeftImageAt(Bitmap image, int state) {
		this.leftBox.setCell(image, state);
		if (this.leftBox.isEmpty()) {
			this.flags8 &= -5;
		} else {
			this.flags8 |= 4;
		}

		layoutBox(this.leftImage, this.leftBox);
		return;
	}

	public final void setLeftBox(LayoutGrid grid) {
		this.leftBox.copyFrom(grid);
		if (this.leftBox.isEmpty()) {
			this.flags8 &= -5;
		} else {
			this.flags8 |= 4;
		}

		layoutBox(this.leftImage, this.leftBox);
		return;
	}

	private void setRightBox(LayoutGrid grid) {
		this.rightBox.copyFrom(grid);
		if (this.rightBox.isEmpty()) {
			this.flags8 &= -9;
		} else {
			this.flags8 |= 8;
		}

		this.rightImage.setImage(this.rightBox.getCell(this.stateBits, true));
		invalidate();
		return;
	}

	/**
	 * Copies the cells at 0, 256 and 512 from the grid into those offsets OR-ed with state, e.g.
	 * state 1 fills 1, 257 and 513.
	 */
	public final void setRightBoxAt(LayoutGrid grid, int state) {
		this.rightBox.setCell(grid.getCell(0, false), 0x0 | state);
		this.rightBox.setCell(grid.getCell(256, false), 0x100 | state);
		this.rightBox.setCell(grid.getCell(512, false), 0x200 | state);

		if (this.rightBox.isEmpty()) {
			this.flags8 &= -9;
		} else {
			this.flags8 |= 8;
		}

		this.rightImage.setImage(this.rightBox.getCell(this.stateBits, true));
		invalidate();
		return;
	}

	private void layoutBox(ImagePanel panel, LayoutGrid grid) {
		// Clears the low four state bits before lookup; onStateBitsChanged masks the same way, so both pick
		// the same left image.
		panel.setImage(grid.getCell(this.stateBits & 0xFFFFFFF0, true));
		invalidate();
		return;
	}

	private boolean isSwapped() {
		if ((this.flags8 & 0x10) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the new flag byte first and relays out only when the swap bit actually changes.
	 */
	public final void setSwapped(boolean swapped) {
		int i = this.flags8;
		if (swapped)
			i = (byte) (i | 0x10);
		else {
			i = (byte) (i & 0xFFFFFFEF);
		}

		if ((this.flags8 ^ i) != 0) {
			this.flags8 = (byte) i;
			requestLayout();
		}
		return;
	}

	public final void attach(Owner owner) {
		this.listener = owner;
	}

	private boolean hasTitle() {
		if ((this.flags8 & 0x1) != 0) {
			return true;
		}
		return false;
	}

	private boolean hasSubtitle() {
		if ((this.flags8 & 0x2) != 0) {
			return true;
		}
		return false;
	}

	private boolean hasLeftImage() {
		if ((this.flags8 & 0x4) != 0) {
			return true;
		}
		return false;
	}

	private boolean hasRightImage() {
		if ((this.flags8 & 0x8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Width is the left image, plus the widest entry of the title or subtitle, plus the right
	 * image. A gap of 6 is added once when any text sits beside any image, e.g. left 16 and text
	 * 80 with no right image gives 102.
	 */
	public final int computePreferredWidth() {
		boolean showTitle = hasTitle();
		boolean showSubtitle = hasSubtitle();
		boolean showLeft = hasLeftImage();
		boolean showRight = hasRightImage();

		int i = 0;
		if (showLeft) {
			i += this.leftBox.getMinimumWidth();
		}

		int textWidth = 0;
		if (showTitle) {
			textWidth = this.titleText.maxWidth(this.titleItem.font);
		}
		if (showSubtitle) {
			textWidth = Math
				.max(this.subtitleText.maxWidth(this.subtitleItem.font), textWidth);
		}
		i += textWidth;

		if (showRight) {
			i += this.rightBox.getMinimumWidth();
		}

		if (((showTitle) || (showSubtitle)) && ((showLeft) || (showRight))) {
			i += 6;
		}

		return i;
	}

	/**
	 * Height is the largest of the left image, the right image, and the first title and subtitle
	 * entries stacked; e.g. images 20 and 24 with text 12 and 10 gives 24.
	 */
	public final int computePreferredHeight(int width) {
		boolean showTitle = hasTitle();
		boolean showSubtitle = hasSubtitle();
		boolean showLeft = hasLeftImage();
		boolean showRight = hasRightImage();

		int i = 0;
		if (showLeft) {
			i = this.leftBox.getMinimumHeight();
		}

		int j = 0;
		if (showTitle) {
			j += this.titleText.getFirstItemHeight(this.titleItem.font);
		}

		int k = 0;
		if (showSubtitle) {
			k += this.subtitleText.getFirstItemHeight(this.subtitleItem.font);
		}

		int m = 0;
		if (showRight) {
			m = this.rightBox.getMinimumHeight();
		}

		return Math.max(Math.max(i, m), j + k);
	}

	/**
	 * Centers each image vertically against its edge and fits the text between the images, with a
	 * gap of 6 on each occupied side. When only the right image exists and the item is swapped,
	 * the right image takes the left slot and the left panel gets the empty right bounds.
	 */
	public final void setBounds2(Rect bounds) {
		int leftX = 0;
		int leftY = 0;
		int textLeft = 0;
		int textRight = 0;
		int rightX = 0;
		int rightY = 0;
		int leftWidth = 0;
		int leftHeight = 0;
		int rightWidth = 0;
		int rightHeight = 0;

		BaseWidget leftTarget = null;

		BaseWidget rightTarget = null;

		boolean showTitle = hasTitle();
		boolean showSubtitle = hasSubtitle();
		boolean showLeft = hasLeftImage();
		boolean showRight = hasRightImage();

		int leftBoxWidth = this.leftBox.getMinimumWidth();
		int leftBoxHeight = this.leftBox.getMinimumHeight();

		int rightBoxWidth = this.rightBox.getMinimumWidth();
		int rightBoxHeight = this.rightBox.getMinimumHeight();

		// Four cases: left only, right only (plain or swapped), neither, and both. Every branch
		// sets both targets, so the two setBounds calls below get non-null widgets.
		if ((!showLeft) || (!showRight)) {
			if ((showLeft) && (!showRight)) {
				leftWidth = leftBoxWidth;
				leftHeight = leftBoxHeight;
				leftX = bounds.x;
				leftY = bounds.y + (bounds.height - leftHeight) / 2;
				leftTarget = this.leftImage;
				rightWidth = 0;
				rightHeight = 0;
				rightX = 0;
				rightY = 0;
				rightTarget = this.rightImage;
			} else {
				if ((!showLeft) && (showRight)) {
					if (!isSwapped()) {
						leftWidth = 0;
						leftHeight = 0;
						leftX = 0;
						leftY = 0;
						leftTarget = this.leftImage;
						rightWidth = rightBoxWidth;
						rightHeight = rightBoxHeight;
						rightX = bounds.x + bounds.width - rightBoxWidth;
						rightY = bounds.y + (bounds.height - rightHeight) / 2;
						rightTarget = this.rightImage;
					} else {
						// swapped: the right image takes the left slot
						leftWidth = rightBoxWidth;
						leftHeight = rightBoxHeight;
						leftX = bounds.x;
						leftY = bounds.y + (bounds.height - leftHeight) / 2;
						leftTarget = this.rightImage;
						rightWidth = 0;
						rightHeight = 0;
						rightX = 0;
						rightY = 0;
						rightTarget = this.leftImage;
					}
				} else {
					leftWidth = 0;
					leftHeight = 0;
					leftX = 0;
					leftY = 0;
					leftTarget = this.leftImage;
					rightWidth = 0;
					rightHeight = 0;
					rightX = 0;
					rightY = 0;
					rightTarget = this.rightImage;
				}

			}

		} else {
			leftWidth = leftBoxWidth;
			leftHeight = leftBoxHeight;
			leftX = bounds.x;
			leftY = bounds.y + (bounds.height - leftHeight) / 2;
			leftTarget = this.leftImage;
			rightWidth = rightBoxWidth;
			rightHeight = rightBoxHeight;
			rightX = bounds.x + bounds.width - rightWidth;
			rightY = bounds.y + (bounds.height - rightHeight) / 2;
			rightTarget = this.rightImage;
		}

		leftTarget.setBounds(leftX, leftY, leftWidth, leftHeight);
		rightTarget.setBounds(rightX, rightY, rightWidth, rightHeight);

		// Text starts 6 past a non-empty left slot, e.g. left at x 0 with width 16 gives textLeft
		// 22; a zero width leaves the text at the bounds edge.
		if (leftWidth > 0)
			textLeft = leftX + leftWidth + 6;
		else
			textLeft = bounds.x;
		if (rightWidth > 0)
			textRight = rightX - 6;
		else {
			textRight = bounds.x + bounds.width;
		}

		int titleX = 0;
		int titleY = 0;
		int titleWidth = 0;
		int titleHeight = 0;
		if (showTitle) {
			titleHeight = this.titleItem.font.getHeight();
			titleWidth = Math.max(textRight - textLeft, 0);
			titleX = textLeft;

			// A title with no subtitle is centered vertically when it fits; with a subtitle, or
			// when too tall, it sits at the top.
			if ((!showSubtitle) && (bounds.height > titleHeight)) {
				titleY = (bounds.height - titleHeight) / 2 + bounds.y;
			} else {
				titleY = bounds.y;
			}
		}

		this.titleItem.setBounds(titleX, titleY, titleWidth, titleHeight);

		int subtitleX = 0;
		int subtitleY = 0;
		int subtitleWidth = 0;
		int subtitleHeight = 0;
		if (showSubtitle) {
			subtitleHeight = this.subtitleItem.font.getHeight();
			subtitleWidth = Math.max(textRight - textLeft, 0);
			subtitleX = textLeft;

			// A subtitle with no title is centered the same way; otherwise it sits on the bottom
			// edge, e.g. bounds y 0, height 30 and font 12 give y 18.
			if ((!showTitle) && (bounds.height > subtitleHeight)) {
				subtitleY = (bounds.height - subtitleHeight) / 2 + bounds.y;
			} else {
				subtitleY = bounds.y + bounds.height - subtitleHeight;
			}

		}

		this.subtitleItem.setBounds(subtitleX, subtitleY, subtitleWidth, subtitleHeight);
		return;
	}

	/**
	 * Refreshes only the parts whose presence bit is set, each from its table entry for the new
	 * state.
	 */
	public final void onStateBitsChanged(int state, int changes) {
		super.onStateBitsChanged(state, changes);

		if (hasTitle()) {
			this.titleItem.setText(this.titleText.getString(state, true));
			this.titleItem.setColor(this.titleColor.getColor(state, true));
		}

		if (hasSubtitle()) {
			this.subtitleItem.setText(this.subtitleText.getString(state, true));
			this.subtitleItem.setColor(this.subtitleColor.getColor(state, true));
		}

		if (hasLeftImage()) {
			Bitmap bitmap = (Bitmap) this.leftBox.getCell(state & 0xFFFFFFF0, true);
			this.leftImage.setImage(bitmap);
		}

		if (hasRightImage()) {
			this.rightImage.setImage(this.rightBox.getCell(state, true));
		}

		// The owner is told this item became current only when bit 0x4 of changes is set and the
		// state is now 1.
		if ((this.listener != null) && ((changes & 0x4) != 0) && (getState() == 1)) {
			this.listener.setCurrent(this);
		}
	}

	/**
	 * Passes the value on as the overflow mode of both text children. For value 9 it asks the root
	 * to select the title and falls back to the subtitle when that returns false.
	 */
	public final void onSpacingChanged(int align) {
		if (this.titleItem != null) {
			this.titleItem.setOverflowMode(align);
		}

		if (this.subtitleItem != null) {
			this.subtitleItem.setOverflowMode(align);
		}

		if ((align == 9) && (this.root != null)
			&& (!this.root.selectTask(this.titleItem))) {
			this.root.selectTask(this.subtitleItem);
		}
		return;
	}

	/**
	 * Disabled items ignore activation; for kinds 0, 2 and 3 the state changes before the command
	 * is dispatched.
	 */
	public final void activate() {
		if (!isEnabled()) {
			return;
		}

		if ((this.kind == 0) || (this.kind == 2) || (this.kind == 3)) {
			advanceState();
		}
		dispatchCommand(getAction(), getCommand(), this);
	}

	public final void onRelease() {
		if (this.kind == 1) {
			setState(1);
		}
	}

	public final void onHover(Point point, boolean released) {
		if (this.kind == 1) {
			setState(0);
		}

		// A released hover also activates the item, after kind 1 has been reset to state 0.
		if (released)
			activate();
	}

	public final void onPointerDrag(Event event, Point point,
		boolean released) {
		if ((released) && (this.kind == 1)) {
			setState(0);
		}
	}

	public final void onStyleChanged(int style) {
		super.onStyleChanged(style);
		// Resolvers for parts 1 and 2 are kept for applyStyleState, which uses them without a null
		// check.
		this.titleStyle = createStyleState(this.styleState, style, 1);
		this.subtitleStyle = createStyleState(this.styleState, style, 2);
	}

	public final void applyStyleState() {
		super.applyStyleState();
		setTitleFont(this.titleStyle.getFont());
		setTitleColor(this.titleStyle.getColorTable(-2147483643, this.stateCount, true));
		this.titleItem.setTextAlign(this.titleStyle.getStyleFlags());

		setSubtitleFont(this.subtitleStyle.getFont());
		setSubtitleColor(this.subtitleStyle.getColorTable(-2147483643, this.stateCount, true));
		this.subtitleItem.setTextAlign(this.subtitleStyle.getStyleFlags());

		// Only kinds 2 and 3 load the right image table from the style; other kinds keep what
		// setRightBoxAt stored.
		if ((this.kind == 2) || (this.kind == 3)) {
			setRightBox(this.styleState.getUrlTable(-2147483631, 2));
		}
	}

	public final String describe() {
		// Any non-zero state is reported as "1", so higher states look the same as state 1.
		if (getState() != 0) {
			return "1";
		}
		return "0";
	}
}
