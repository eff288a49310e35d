/*
 * Draws a horizontally scrolling, endlessly wrapping strip of cover bitmaps, with a title, an
 * "n/m" index, two arrow buttons, and top and bottom labels showing the selected entry's texts.
 * ensureItemLayout lazily turns the entries' cover sizes into per-item width, start and centre
 * tables. A single pixel value, position, is wrapped through those tables to find the selected
 * item, and painting, loading, tapping and scrolling all read the same tables. Keys, arrow
 * actions, drags and flings change position either at once through scrollTo or through timer
 * tweens whose frames call back into onSelectValue. After each completed scroll a snap tween
 * centres the selected cover.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CoverFlowMenu extends FormItem {

	private static final Padding leftArrowPadding;

	private static final Padding rightArrowPadding;
	
	/**
	 * Arrow buttons whose action strings come back to this item through matchesValue; their bounds
	 * span the cover strip's full height at its left and right edges.
	 */
	private CaptionedItem leftArrow;

	private CaptionedItem rightArrow;

	private MarqueeText titleLabel;

	private ColorTable titleColor;

	/**
	 * Cached "n/m" text, rebuilt by updateSelectionText only while FLAG_SELECTION_TEXT_DIRTY is
	 * set.
	 */
	private String selectionText;

	private Font indexFont;

	/**
	 * Widest of '/' and the digits in indexFont; -1 or 0 means it must be measured again.
	 */
	private int digitWidth;

	private Rect indexBounds;

	private MarqueeText topLabel;

	private ColorTable topLabelColor;

	private MarqueeText bottomLabel;

	private ColorTable bottomLabelColor;

	/**
	 * Covers of all entries in list order; null means the layout tables are stale and the next
	 * ensureItemLayout rebuilds every table below.
	 */
	private Bitmap[] covers;

	private Rect coverflowBounds;
	
	/**
	 * Left edge of each item's slot in strip coordinates, plus one extra entry holding the strip's
	 * total width, so item i spans itemStarts[i] up to itemStarts[i + 1].
	 */
	private short[] itemStarts;

	private short[] itemCenters;

	/**
	 * Each slot's width is split into a left half (width / 2) and a right half that takes the
	 * extra pixel of an odd width, so the two halves always add up to the slot width.
	 */
	private short[] leftHalfWidths;

	private short[] rightHalfWidths;

	private short[] coverOffsetsX;

	private short[] coverOffsetsY;

	private short[] itemWidths;

	/**
	 * Sum of all slot widths, the period after which position wraps.
	 */
	private short totalWidth;

	private short maxCoverHeight;

	/**
	 * Left half of the first slot, added to position so that position 0 lands on item 0's centre
	 * rather than its left edge.
	 */
	private int startOffset;

	/**
	 * Unbounded scroll value in pixels; only wrapPosition maps it into 0..totalWidth-1.
	 */
	private int position;

	/**
	 * The running kind -2 scroll tween, kept so a further scrollBy continues from its current and
	 * target values.
	 */
	private Tween pendingScrollEvent;

	private ObjectVector items = new ObjectVector();

	/**
	 * Gap in pixels added to each cover's width to form its slot, clamped to 0..32767 by
	 * setSetSpacing so it fits a short.
	 */
	private short spacing2;

	private short flags9;
	
	private static final int FLAG_SELECTION_TEXT_DIRTY = 0x1;

	private static final int FLAG_SHOW_INDEX = 0x2;
	
	private static final int FLAG_SCROLLING = 0x4; // selection background is not painted while set

	private static final int FLAG_PRESSED_ON_SELECTION = 0x10; // only the selected cover is painted
	
	private static final int FLAG_DRAGGED_SIDEWAYS = 0x20;
	
	private static final int FLAG_BOTTOM_LABEL_VISIBLE = 0x40;

	private static final int FLAG_HAS_TOP_TEXT = 0x80;
	
	private static final int FLAG_HAS_BOTTOM_TEXT = 0x100;

	private static final int FLAG_INDEX_ENABLED = 0x200;

	/**
	 * Set to TOUCHSTATE_NONE on press, raised to TAP by onHover and to DRAG once the pointer
	 * leaves pressBounds; read on release.
	 */
	private byte touchState;

	/**
	 * Tolerance square around the press point, sized by Event.getRepeatDelay(); null after
	 * release.
	 */
	private Rect pressBounds;

	private StyleResolver titleStyle;

	private Painter normalBackground;
	
	private Painter focusBackground;
	
	private Padding backgroundPadding;

	private StyleResolver topStyle;

	private StyleResolver bottomStyle;

	private StyleResolver valueStyle;

	private int shadowType;
	
	private String rightOverlayKey;

	private String leftOverlayKey;
	
	/**
	 * Screen rectangle of the selected cover, recomputed on each paint and reused for the overlays
	 * and the selection background.
	 */
	private Rect selectedRect;
	
	private StyleResolver arrowStyle;
	
	private static final int TOUCHSTATE_NONE = 0;

	private static final int TOUCHSTATE_TAP = 1;

	private static final int TOUCHSTATE_DRAG = 2;
	
	static {
		// Mirrored paddings for the two arrows.
		leftArrowPadding = new Padding(2, 2, 2, 4);
		rightArrowPadding = new Padding(2, 4, 2, 2);
	}

	public CoverFlowMenu() {
		// The index shows only while both FLAG_SHOW_INDEX and FLAG_INDEX_ENABLED are set; both
		// start on.
		flags9 |= FLAG_SHOW_INDEX;
		flags9 |= 0x8;
		flags9 |= FLAG_INDEX_ENABLED;
		indexFont = FontCache.getInstance().getFont(0, 0);
		indexBounds = new Rect();
		titleColor = new ColorTable(1);
		topLabelColor = new ColorTable(1);
		bottomLabelColor = new ColorTable(1);
		// An empty array rather than null, so ensureItemLayout returns it as is until
		// clearItemLayout first drops it.
		covers = new Bitmap[0];
		coverflowBounds = new Rect();
		selectedRect = new Rect();

		leftArrow = new CaptionedItem(1);
		leftArrow.setSelectable(true);
		leftArrow.setScrollSpeed(250L, -1L);
		leftArrow.action = "com.altarel.mobile.ui.coverflow.left";
		leftArrow.target = this;
		leftArrow.setPadding(leftArrowPadding);
		leftArrow.setFlags(2, 2);
		addChild(leftArrow);

		rightArrow = new CaptionedItem(1);
		rightArrow.setSelectable(true);
		rightArrow.setScrollSpeed(250L, -1L);
		rightArrow.action = "com.altarel.mobile.ui.coverflow.right";
		rightArrow.target = this;
		rightArrow.setPadding(rightArrowPadding);
		rightArrow.setFlags(2, 2);
		addChild(rightArrow);
		
		titleLabel = new MarqueeText();
		titleLabel.setOverflowMode(1);
		addChild(titleLabel);
		
		topLabel = new MarqueeText();
		topLabel.setTextAlign(2);
		topLabel.setOverflowMode(1);
		addChild(topLabel);
		
		bottomLabel = new MarqueeText();
		bottomLabel.setTextAlign(2);
		bottomLabel.setOverflowMode(1);
		// Starts hidden to match FLAG_BOTTOM_LABEL_VISIBLE being clear.
		bottomLabel.setHidden(true);
		addChild(bottomLabel);
	}
	
	/**
	 * Reports whether keyString is found in the title or in the selected entry's top or bottom
	 * text, checked in that order; returns false when the list is empty.
	 */
	public final boolean handleKey(String keyString, int keyCode) {
		int indexOf = StringUtils.indexOfWithFlags(keyString, titleLabel.text, keyCode);
		if (indexOf != -1) {
			return true;
		}
		int selectedIndex = getSelectedIndex();
		if (selectedIndex == -1 || items.isEmpty()) {
			return false;
		}
		StoreListScreen.Entry item = (StoreListScreen.Entry)items.get(selectedIndex);
		indexOf = StringUtils.indexOfWithFlags(keyString, item.topText, keyCode);
		if (indexOf != -1) {
			return true;
		}
		indexOf = StringUtils.indexOfWithFlags(keyString, item.bottomText, keyCode);
		if (indexOf != -1) {
			return true;
		}
		return false;
	}

	private boolean hasIndexLabel() {
		if ((flags9 & (FLAG_INDEX_ENABLED | FLAG_SHOW_INDEX)) == (FLAG_INDEX_ENABLED | FLAG_SHOW_INDEX)) {
			return true;
		}
		return false;
	}

	/**
	 * Switches the style-controlled half of the index condition; it only repaints, without a new
	 * layout pass.
	 */
	public final void setFocusable3(boolean focusable3) {
		final short oldFlags = flags9;
		short newFlags = flags9;
		if (focusable3) {
			newFlags |= FLAG_SHOW_INDEX;
		} else {
			newFlags &= ~FLAG_SHOW_INDEX;
		}
		if ((oldFlags ^ newFlags) != 0) {
			flags9 = newFlags;
			repaint();
		}
	}

	/**
	 * A page can switch the "n/m" index off; the style then cannot show it again.
	 */
	public final void setShowCounter(boolean show) {
		// The new flags are written before the comparison, so invalidate and repaint run only on a
		// real change.
		final short oldFlags = flags9;
		if (show) {
			flags9 |= FLAG_INDEX_ENABLED;
		} else {
			flags9 &= ~FLAG_INDEX_ENABLED;
		}
		if (oldFlags != flags9) {
			invalidate();
			repaint();
		}
	}

	private boolean isBottomLabelVisible() {
		if ((flags9 & FLAG_BOTTOM_LABEL_VISIBLE) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the flag and the label's hidden state in step; invalidate is needed because
	 * computePreferredHeight and setBounds2 give the bottom label space only while it is visible.
	 */
	public final void setBottomLabelVisible(boolean visible) {
		final short oldFlags = flags9;
		short newFlags = flags9;
		if (visible) {
			newFlags |= FLAG_BOTTOM_LABEL_VISIBLE;
		} else {
			newFlags &= ~FLAG_BOTTOM_LABEL_VISIBLE;
		}
		if ((oldFlags ^ newFlags) != 0) {
			flags9 = newFlags;
			bottomLabel.setHidden(!visible);
			invalidate();
			repaint();
		}
	}

	private void setShadowType(int argb) {
		if (argb != shadowType) {
			shadowType = argb;
			repaint();
		}
	}

	/**
	 * The label flags are set only from non-empty texts and are never cleared here, so one entry
	 * with top text reserves the top label row for the whole list.
	 */
	public final void addItem(StoreListScreen.Entry item) {
		items.add(item);
		if (StringUtils.isNotEmpty(item.topText)) {
			flags9 |= FLAG_HAS_TOP_TEXT;
		}
		if (StringUtils.isNotEmpty(item.bottomText)) {
			flags9 |= FLAG_HAS_BOTTOM_TEXT;
		}
		flags9 |= FLAG_SELECTION_TEXT_DIRTY;
		// For the first entry, position is still 0 and scrollTo would return early, so the labels
		// are filled directly.
		if (items.count == 1) {
			topLabel.setText(item.topText);
			bottomLabel.setText(item.bottomText);
		}
		// Dropping the tables makes the next ensureItemLayout include the new cover.
		clearItemLayout();
		invalidate();
	}

	/**
	 * Clearing both text flags removes the label rows from the next layout; position is left as it
	 * is.
	 */
	public final void clearItems() {
		items.clear();
		flags9 |= FLAG_SELECTION_TEXT_DIRTY;
		flags9 &= ~FLAG_HAS_TOP_TEXT;
		flags9 &= ~FLAG_HAS_BOTTOM_TEXT;
		clearItemLayout();
		invalidate();
	}

	/**
	 * Pauses loading of every cover that is currently on screen; a completed scroll resumes them
	 * through updateActiveItems(false).
	 */
	public final void markPending() {
		updateActiveItems(true);
	}
	
	/**
	 * Walks the same on-screen set that paintCovers draws: the selected cover, then slots
	 * leftwards while a slot's right edge, relative to the centre, stays right of -halfWidth, then
	 * rightwards while its left edge stays left of halfWidth. Indices wrap, so a short list can
	 * visit one cover more than once.
	 */
	private void updateActiveItems(boolean pending) {
		Bitmap[] covers_ = ensureItemLayout();
		if (covers_.length == 0) {
			return;
		}
		// The bound also includes coverflowBounds.x, just as in paintCovers, so both walks stop at
		// the same slot.
		int halfWidth = coverflowBounds.x + (coverflowBounds.width / 2);
		int scrollOffset = wrapPosition(position);
		int selectedIndex = getSelectedIndex();
		// Distance of the selected slot's centre from the view centre; it is negative when
		// position has moved past that centre.
		int selectedX = itemCenters[selectedIndex] - scrollOffset;
		Bitmap selectedCover = covers_[selectedIndex];
		selectedCover.setLoadPaused(pending);
		{
			// left cover loop
			int x = selectedX - leftHalfWidths[selectedIndex];
			// x is moved from the selected centre, past its left half and the previous slot's
			// right half, to the previous slot's centre; each step of the loop repeats this.
			int i = wrapItemIndex(selectedIndex - 1);
			x -= rightHalfWidths[i];
			while ((x + rightHalfWidths[i]) > -halfWidth) {
				Bitmap cover = covers_[i];
				cover.setLoadPaused(pending);
				x -= leftHalfWidths[i];
				i = wrapItemIndex(i - 1);
				x -= rightHalfWidths[i];
			}
		}
		{
			// right cover loop
			int x = selectedX + rightHalfWidths[selectedIndex];
			int i = wrapItemIndex(selectedIndex + 1);
			x += leftHalfWidths[i];
			while (x - leftHalfWidths[i] < halfWidth) {
				Bitmap cover = covers_[i];
				cover.setLoadPaused(pending);
				x += rightHalfWidths[i];
				i = wrapItemIndex(i + 1);
				x += leftHalfWidths[i];
			}
		}
	}

	/**
	 * Cancels loading on every cover in the list, visible or not.
	 */
	public final void clearPending() {
		Bitmap[] covers_ = ensureItemLayout();
		for (int i = 0; i < covers_.length; i++) {
			Bitmap cover = covers_[i];
			cover.cancelLoad();
		}
	}
	
	private void setSpacing(int spacing) {
		if (spacing2 != spacing) {
			// Takes effect only when ensureItemLayout next builds the slot widths.
			spacing2 = (short)Math.max(Math.min(spacing, 32767), 0);
			repaint();
		}
	}

	/**
	 * Returns the selected entry's data, or null when nothing is selected or the list is empty.
	 */
	public final Object getPayload() {
		int index = getSelectedIndex();
		if (index != -1 && !items.isEmpty()) {
			StoreListScreen.Entry item = (StoreListScreen.Entry)items.get(index);
			return item.data;
		}
		return null;
	}

	/**
	 * Writes to the selected entry when there is one; otherwise the data goes to the base item.
	 */
	public final void setData(Object data) {
		int index = getSelectedIndex();
		if (index != -1 && !items.isEmpty()) {
			StoreListScreen.Entry item = (StoreListScreen.Entry)items.get(index);
			item.data = data;
			return;
		}
		super.setData(data);
	}

	public final void setTitle(String text) {
		titleLabel.setText(text);
		requestLayout();
	}

	private void setTitleFont(Font font) {
		titleLabel.setFont(font);
		invalidate();
	}

	private void setTitleColor(ColorTable color) {
		titleColor = color;
		// Applies the colour for the current state bits at once; onStateBitsChanged keeps it
		// current afterwards.
		titleLabel.setColor(titleColor.getColor(stateBits, true));
	}

	private String getSelectionText() {
		updateSelectionText();
		return selectionText;
	}

	private void setIndexFont(Font font) {
		if (font != indexFont) {
			indexFont = font;
			digitWidth = -1;
			invalidate();
		}
	}

	private void setTopFont(Font font) {
		topLabel.setFont(font);
		invalidate();
	}

	private void setTopColor(ColorTable color) {
		topLabelColor = color;
		topLabel.setColor(topLabelColor.getColor(stateBits, true));
	}

	private void setBottomFont(Font font) {
		bottomLabel.setFont(font);
		invalidate();
	}

	private void setBottomColor(ColorTable color) {
		bottomLabelColor = color;
		bottomLabel.setColor(bottomLabelColor.getColor(stateBits, true));
	}

	/**
	 * Passes one overflow mode to all three labels. For mode 9 it offers them to root.selectTask
	 * in order title, top, then bottom (only if visible) and stops at the first one accepted.
	 */
	public final void onSpacingChanged(int halign) {
		titleLabel.setOverflowMode(halign);
		topLabel.setOverflowMode(halign);
		bottomLabel.setOverflowMode(halign);
		if (halign == 9) {
			if (root != null && !root.selectTask(titleLabel) && !root.selectTask(topLabel) && isBottomLabelVisible()) {
				root.selectTask(bottomLabel);
			}
		}
	}

	/**
	 * Only the exact state values 256 and 0 have a painter; any other value yields null, which
	 * paintBackground skips.
	 */
	private Painter getBackground(int stateBits) {
		if (stateBits == 256) {
			return focusBackground;
		} else if (stateBits == 0) {
			return normalBackground;
		}
		return null;
	}
	
	private void setBackground(Painter background, int stateBits) {
		boolean changed = false;
		if (stateBits == 256) {
			changed = focusBackground != background;
			focusBackground = background;
		} else if (stateBits == 0) {
			changed = normalBackground != background;
			normalBackground = background;
		}
		if (changed) {
			repaint();
		}
	}

	/**
	 * Stores its own copy, so later changes to the passed Padding do not affect painting; an equal
	 * but distinct object still counts as a change.
	 */
	private void setBackgroundPadding(Padding padding) {
		if (backgroundPadding != padding) {
			if (padding != null) {
				backgroundPadding = new Padding(padding);
			} else {
				backgroundPadding = null;
			}
			repaint();
		}
	}

	/**
	 * Maps position into 0..totalWidth-1 after adding startOffset. Example with slot widths 10 and
	 * 7 (total 17, startOffset 5): position 0 gives 5, position 12 gives 0, and position -6 gives
	 * -1 % 17 = -1, then 16. It returns 0 when there are no slots.
	 */
	private int wrapPosition(int position) {
		if (totalWidth == 0) {
			return 0;
		}
		position += startOffset;
		if (position >= 0 && position < totalWidth) {
			return position;
		}
		position %= totalWidth;
		if (position < 0) {
			position = totalWidth + position;
		}
		return position;
	}

	/**
	 * Wraps an index into 0..covers.length-1, so -1 becomes the last index; returns 0 for an empty
	 * list.
	 */
	private int wrapItemIndex(int index) {
		if (covers.length == 0) {
			return 0;
		}
		if (index >= 0 && index < covers.length) {
			return index;
		}
		index %= covers.length;
		if (index < 0) {
			index += covers.length;
		}
		return index;
	}

	/**
	 * Linear search of the half-open slot ranges. With widths 10 and 7, a wrapped value of 13
	 * falls in [10, 17) and gives item 1. An empty strip gives 0.
	 */
	private int itemIndexAt(int position) {
		Bitmap[] covers_ = ensureItemLayout();
		position = wrapPosition(position);
		if (totalWidth == 0) {
			return 0;
		}
		for (int i = 0; i < covers_.length; i++) {
			short a = itemStarts[i + 0];
			short b = itemStarts[i + 1];
			if ((position >= a) && (position < b)) {
				return i;
			}
		}
		return -1;
	}

	private int indexAtPoint(Point point) {
		if (!coverflowBounds.containsPoint(point)) {
			return -1;
		}
		// The point's offset from this item's horizontal middle is added to position, so a tap
		// right of centre hits the slot that lies that far to the right.
		int index = itemIndexAt(position + (point.x - (width / 2)));
		return index;
	}

	/**
	 * The single place position changes: it refreshes the labels from the entry now under the
	 * centre and marks the index text dirty. Equal values are ignored, so neither the labels nor
	 * the repaint are touched.
	 */
	private void scrollTo(int value) {
		if (position == value) {
			return;
		}
		position = value;
		int index = itemIndexAt(position);
		StoreListScreen.Entry item = (StoreListScreen.Entry)items.get(index);
		topLabel.setText(item.topText);
		bottomLabel.setText(item.bottomText);
		flags9 |= FLAG_SELECTION_TEXT_DIRTY;
		repaint();
	}

	private int getSelectedIndex() {
		return itemIndexAt(position);
	}

	private void setSelectedIndex(int index, boolean animate) {
		Bitmap[] covers_ = ensureItemLayout();
		// Sign gives the direction. Example with 5 covers, from 0 to index 4: |4| > 2, so diff
		// becomes 4 - 5 = -1 and the strip steps one slot left across the wrap.
		int diff = index - getSelectedIndex();
		// take the shorter way round the wrapped list
		if (Math.abs(diff) > covers_.length / 2) {
			if (diff < 0) {
				diff += covers_.length;
			} else {
				diff -= covers_.length;
			}
		}
		scrollBy(diff, animate);
	}

	/**
	 * Converts a step count into pixels by adding the facing half-widths of each neighbouring
	 * pair. With widths 10 and 7 and item 0 selected, one step right is rightHalf[0] + leftHalf[1]
	 * = 5 + 3 = 8, which moves position from 0 to item 1's centre. Lists of zero or one cover
	 * never scroll.
	 */
	private void scrollBy(int index, boolean animate) {
		Bitmap[] covers_ = ensureItemLayout();
		if (covers_.length <= 1 || index == 0) {
			return;
		}
		int selectedIndex = getSelectedIndex();
		int diff = 0;
		if (index < 0) {
			int negIndex = 0;
			while (negIndex > index) {
				int cover_index = wrapItemIndex(selectedIndex + negIndex);
				int previousIndex = wrapItemIndex(selectedIndex + negIndex - 1);
				diff = diff - leftHalfWidths[cover_index] - rightHalfWidths[previousIndex];
				negIndex--;
			}
		} else {
			for (int i = 0; i < index; i++) {
				int cover_index = wrapItemIndex(selectedIndex + i);
				int nextIndex = wrapItemIndex(selectedIndex + i + 1);
				diff = diff + rightHalfWidths[cover_index] + leftHalfWidths[nextIndex];
			}
		}
		int currentValue;
		int nextValue;
		// a running scroll is continued from its own values
		if (pendingScrollEvent != null) {
			// Element 0 of the tween's result array is taken as the current value and element 0 of
			// its payload as the old target, so repeated key presses add up instead of restarting
			// from a half-scrolled position.
			currentValue = ((int[])pendingScrollEvent.getResult())[0];
			nextValue = ((int[])pendingScrollEvent.getPayload())[0] + diff;
		} else {
			currentValue = position;
			nextValue = currentValue + diff;
		}
		FrameRateTimer timer = FrameRateTimer.getInstance();
		// Drops any running tween for this item before starting a new one or jumping.
		timer.cancelTasksFor(this);
		if (animate) {
			AnimatedIntValue anim = newScrollEvent(-2, currentValue, nextValue);
			if (anim != null) {
				timer.schedule(anim);
			}
		} else {
			scrollTo(nextValue);
		}
	}

	/**
	 * Computes how far the wrapped position is from the selected slot's centre and schedules a 350
	 * ms snap of that size. Example with widths 10/7: position 11 wraps to 16, which is in item 1
	 * centred at 13, so the snap goes to 8. Returns whether a snap was scheduled.
	 */
	private boolean alignToCenter() {
		int scrollOffset = wrapPosition(position);
		int index = getSelectedIndex();
		int diff = itemCenters[index] - scrollOffset;
		int currentValue = position;
		int nextValue = currentValue + diff;
		if (currentValue != nextValue) {
			AnimatedIntValue anim = newSnapEvent(-3, currentValue, nextValue);
			FrameRateTimer timer = FrameRateTimer.getInstance();
			timer.schedule(anim);
			return true;
		}
		return false;
	}

	/**
	 * The three builders differ only in easing mode and duration: 250 ms for scrolls, 400 ms for
	 * flings and 350 ms for snaps.
	 */
	private AnimatedIntValue newScrollEvent(int kind, int currentValue, int nextValue) {
		AnimatedIntValue anim = new AnimatedIntValue(this, kind, currentValue, nextValue);
		anim.setEasingMode(1);
		anim.setDuration(250L);
		return anim;
	}

	private AnimatedIntValue newFlingEvent(int kind, int currentValue, int nextValue) {
		AnimatedIntValue anim = new AnimatedIntValue(this, kind, currentValue, nextValue);
		anim.setEasingMode(1);
		anim.setDuration(400L);
		return anim;
	}

	private AnimatedIntValue newSnapEvent(int kind, int currentValue, int nextValue) {
		AnimatedIntValue anim = new AnimatedIntValue(this, kind, currentValue, nextValue);
		anim.setEasingMode(3);
		anim.setDuration(350L);
		return anim;
	}

	/**
	 * Only kind -2 (scroll and fling) tweens are recorded as pending and suppress the selection
	 * background; snaps of kind -3 leave both as they are.
	 */
	public final void onSelect(Tween tween) {
		final int kind = tween.kind;
		if (kind == -2) {
			pendingScrollEvent = tween;
			flags9 |= FLAG_SCROLLING;
		} else {
			super.onSelect(tween);
		}
	}

	public final void onSelectFlagged(Tween tween, boolean completion) {
		final int kind = tween.kind;
		if (kind == -2 || kind == -3) {
			// A completed scroll that is off centre hands over to a snap and keeps the scrolling
			// state until that snap ends, because a centred snap then returns false here.
			if (completion && alignToCenter()) {
				return;
			}
			flags9 &= ~FLAG_SCROLLING;
			pendingScrollEvent = null;
			if (completion) {
				updateActiveItems(false);
			}
			repaint();
		} else {
			super.onSelectFlagged(tween, completion);
		}
	}

	/**
	 * Each animation frame carries the new position in element 0 of an int array.
	 */
	public final void onSelectValue(Tween tween, final Object value) {
		int kind = tween.kind;
		if (kind == -2 || kind == -3) {
			int scrollTo = ((int[])value)[0];
			scrollTo(scrollTo);
		} else {
			super.onSelectValue(tween, value);
		}
	}

	public final void onStateBitsChanged(int stateBits, int changedBits) {
		super.onStateBitsChanged(stateBits, changedBits);
		titleLabel.setColor(titleColor.getColor(stateBits, true));
		topLabel.setColor(topLabelColor.getColor(stateBits, true));
		bottomLabel.setColor(bottomLabelColor.getColor(stateBits, true));
		// Arrow enabled state is re-evaluated only when bit 2 changes; the arrows are disabled
		// while bit 0x200 of stateBits is set.
		if ((changedBits & 2) != 0) {
			if ((stateBits & 0x200) != 0) {
				leftArrow.setEnabled(false);
				rightArrow.setEnabled(false);
				return;
			}
			leftArrow.setEnabled(true);
			rightArrow.setEnabled(true);
		}
	}
	
	/**
	 * Builds all tables in one pass over the entries, then vertical offsets, then starts and
	 * centres. Example: covers 8 and 5 wide with spacing 2 give slots 10 and 7, halves 5/5 and
	 * 3/4, starts 0, 10, 17 and centres 5 and 5 + 5 + 3 = 13. This item becomes each cover's
	 * listener, so loaded images trigger onChange.
	 */
	private Bitmap[] ensureItemLayout() {
		if (covers != null) {
			return covers;
		}
		int count_ = items.count;
		covers = new Bitmap[count_];
		itemStarts = new short[count_ + 1];
		itemCenters = new short[count_];
		leftHalfWidths = new short[count_];
		rightHalfWidths = new short[count_];
		itemWidths = new short[count_];
		coverOffsetsX = new short[count_];
		coverOffsetsY = new short[count_];
		maxCoverHeight = 0;
		startOffset = 0;
		for (int i = 0; i < count_; i++) {
			StoreListScreen.Entry item = (StoreListScreen.Entry)items.get(i);
			Bitmap pending = item.cover;
			short coverWidth = pending.width;
			short coverHeight = pending.height;
			covers[i] = pending;
			covers[i].listener = this;
			itemWidths[i] = (short)(coverWidth + spacing2);
			leftHalfWidths[i] = (short)(itemWidths[i] / 2);
			rightHalfWidths[i] = leftHalfWidths[i];
			if ((itemWidths[i] % 2) != 0) {
				rightHalfWidths[i] += 1;
			}
			totalWidth = (short)(totalWidth + itemWidths[i]);
			maxCoverHeight = (short)Math.max(maxCoverHeight, coverHeight);
			// Half the cover width, subtracted from a slot centre to get the cover's left edge.
			coverOffsetsX[i] = (short)(coverWidth / 2);
		}
		startOffset = count_ > 0 ? leftHalfWidths[0] : 0;
		for (int i = 0; i < count_; i++) {
			StoreListScreen.Entry item = (StoreListScreen.Entry)items.get(i);
			Bitmap pending = item.cover;
			short coverHeight = pending.height;
			// Centres each cover vertically in the tallest cover's height; a 60-high cover under
			// an 80 maximum gets 10.
			coverOffsetsY[i] = (short)((maxCoverHeight - coverHeight) / 2);
		}
		short tx = 0;
		short tw = count_ > 0 ? leftHalfWidths[0] : 0;
		for (int i = 0; i < count_; i++) {
			itemStarts[i] = tx;
			itemCenters[i] = tw;
			tx += itemWidths[i];
			if (i < (count_ - 1)) {
				tw += rightHalfWidths[i] + leftHalfWidths[i + 1];
			}
		}
		itemStarts[count_] = tx;
		return covers;
	}

	/**
	 * Detaches and cancels every cover before dropping the tables, so old bitmaps stop calling
	 * onChange.
	 */
	private void clearItemLayout() {
		if (covers == null) {
			return;
		}
		for (int i = 0; i < covers.length; i++) {
			covers[i].listener = null;
			covers[i].cancelLoad();
		}
		covers = null;
		itemStarts = null;
		itemCenters = null;
		leftHalfWidths = null;
		rightHalfWidths = null;
		itemWidths = null;
		coverOffsetsX = null;
		coverOffsetsY = null;
		totalWidth = 0;
		maxCoverHeight = 0;
	}
	
	/**
	 * Width of title plus a 6-pixel gap plus the index text, or the strip width minus 2 if that is
	 * larger.
	 */
	public final int computePreferredWidth() {
		int contentWidth = titleLabel.font.stringWidth(titleLabel.text);
		if (hasIndexLabel()) {
			if (contentWidth > 0) {
				contentWidth += 6;
			}
			contentWidth += indexFont.stringWidth(getSelectionText());
		}
		return Math.max(contentWidth, -1 + totalWidth - 1);
	}

	/**
	 * Sums the header row (the taller of title and index), 6 pixels, the tallest cover, another 6,
	 * and each label row in use. Example: title 14, index 12, covers 80, top label 12 gives 14 + 6
	 * + 80 + 6 + 12 = 118.
	 */
	public final int computePreferredHeight(int whint) {
		ensureItemLayout();
		int contentHeight = 0;
		if (StringUtils.isNotEmpty(titleLabel.text)) {
			contentHeight = titleLabel.font.getHeight();
		}
		if (hasIndexLabel()) {
			contentHeight = Math.max(contentHeight, indexFont.getHeight());
		}
		contentHeight += 6;
		contentHeight += maxCoverHeight;
		contentHeight += 6;
		if ((flags9 & FLAG_HAS_TOP_TEXT) != 0) {
			contentHeight += topLabel.font.getHeight();
		}
		if ((flags9 & FLAG_HAS_BOTTOM_TEXT) != 0) {
			if (isBottomLabelVisible()) {
				contentHeight += bottomLabel.font.getHeight();
			}
		}
		return contentHeight;
	}

	/**
	 * Lays out top to bottom: index and title share the first row, the title narrowed by the index
	 * width and a 6-pixel gap; the strip starts 6 pixels below that row. The bottom label sits at
	 * the rect's bottom and the top label directly above it.
	 */
	public final void setBounds2(Rect rect) {
		boolean hasTitle = StringUtils.isNotEmpty(titleLabel.text);
		boolean hasTopLabel = (flags9 & FLAG_HAS_TOP_TEXT) != 0;
		boolean hasBottomLabel = (flags9 & FLAG_HAS_BOTTOM_TEXT) != 0;
		int titleHeight = 0;
		int indexHeight = 0;
		int topLabelHeight = 0;
		int indexWidth = 0;
		int itemCount = items.count;
		if (hasIndexLabel()) {
			indexWidth = measureIndexWidth(itemCount);
			indexHeight = indexFont.getHeight();
			topLabelHeight = indexHeight;
		}
		indexBounds.width = indexWidth;
		indexBounds.height = indexHeight;
		indexBounds.alignTo(24, rect);
		int titleX = 0;
		int titleY = 0;
		int titleWidth = 0;
		if (hasTitle) {
			titleHeight = titleLabel.font.getHeight();
			titleX = rect.x;
			titleY = rect.y;
			if (indexBounds.width > 0) {
				titleWidth = rect.width - indexBounds.width;
				titleWidth -= 6;
			} else {
				titleWidth = rect.width;
			}
			if (titleWidth < 0) {
				titleWidth = 0;
			}
		}
		titleLabel.setBounds(titleX, titleY, titleWidth, titleHeight);
		ensureItemLayout();
		coverflowBounds.x = rect.x;
		coverflowBounds.y = rect.y + Math.max(titleHeight, topLabelHeight) + 6;
		coverflowBounds.width = rect.width;
		coverflowBounds.height = maxCoverHeight;
		Dimension arrowSize;
		int w;
		int h;
		int x;
		int y;
		arrowSize = leftArrow.constrainSize(Dimension.ZERO);
		w = arrowSize.width;
		h = coverflowBounds.height;
		x = rect.x;
		// h equals the strip height, so the centring term is 0 and the arrows start at the strip's
		// top.
		y = coverflowBounds.y + ((coverflowBounds.height - h) / 2);
		leftArrow.setBounds(x, y, w, h);
		arrowSize = rightArrow.constrainSize(Dimension.ZERO);
		w = arrowSize.width;
		h = coverflowBounds.height;
		x = (rect.x + rect.width) - w;
		y = coverflowBounds.y + ((coverflowBounds.height - h) / 2);
		rightArrow.setBounds(x, y, w, h);
		int btmX = 0;
		int btmY = 0;
		int btmWidth = 0;
		int btmHeight = 0;
		if (hasBottomLabel) {
			if (isBottomLabelVisible()) {
				btmHeight = bottomLabel.font.getHeight();
				btmWidth = rect.width;
				btmX = rect.x + ((rect.width - btmWidth) / 2);
				btmY = rect.y + rect.height - btmHeight;
			}
		}
		bottomLabel.setBounds(btmX, btmY, btmWidth, btmHeight);
		int topX = 0;
		int topY = 0;
		int topWidth = 0;
		int topHeight = 0;
		if (hasTopLabel) {
			topHeight = topLabel.font.getHeight();
			topWidth = rect.width;
			topX = rect.x;
			topY = rect.y + rect.height - btmHeight - topHeight;
		}
		topLabel.setBounds(topX, topY, topWidth, topHeight);
	}

	private int getDigitWidth() {
		if (digitWidth <= 0) {
			int w = indexFont.charWidth('/');
			for (char c = '0'; c <= '9'; c++) {
				w = Math.max(w, indexFont.charWidth(c));
			}
			digitWidth = w;
		}
		return digitWidth;
	}

	/**
	 * Reserves room for "count/count" at the widest digit: 42 items give 2 digits, 5 characters.
	 */
	private int measureIndexWidth(int count) {
		int digits = StringUtils.digitCount(count);
		return getDigitWidth() * ((digits * 2) + 1);
	}

	/**
	 * Only while isFocusable2() holds: -4 presses the right arrow and steps one slot right, -3
	 * presses the left arrow and steps left. dispatchInput undoes the highlight.
	 */
	public final void dispatchCommand(Event event) {
		if (!isFocusable2()) {
			super.dispatchCommand(event);
			return;
		}
		switch (event.keyCode) {
			case -4 : 
				rightArrow.setState(1);
				rightArrow.setPaintBackground(true);
				scrollBy(1, true);
				break;
			case -3 :
				leftArrow.setState(1);
				leftArrow.setPaintBackground(true);
				scrollBy(-1, true);
				break;
			default :
				super.dispatchCommand(event);
				break;
		}
	}

	public final void dispatchInput(Event event) {
		if (!isFocusable2()) {
			super.dispatchInput(event);
			return;
		}
		switch (event.keyCode) {
			case -4 :
				rightArrow.setState(0);
				rightArrow.setPaintBackground(false);
				break;
			case -3 :
				leftArrow.setState(0);
				leftArrow.setPaintBackground(false);
				break;
			default :
				super.dispatchInput(event);
				break;
		}
	}

	/**
	 * One-based "n/m" text. An empty list yields "0/0", because itemIndexAt returns 0 for an empty
	 * strip and the increment is skipped.
	 */
	private void updateSelectionText() {
		if ((flags9 & FLAG_SELECTION_TEXT_DIRTY) != 0) {
			StringBuffer sb = null;
			int count = items.count;
			int index = getSelectedIndex();
			if (count > 0) {
				index++;
			}
			sb = new StringBuffer(20);
			sb.append(index);
			sb.append('/');
			sb.append(count);
			selectionText = sb.toString();
			flags9 &= ~FLAG_SELECTION_TEXT_DIRTY;
		}
	}
	
	/**
	 * Builds an ARGB gradient that keeps argb's colour and ramps alpha per row y as y * 255 / (h -
	 * 1), or in reverse when horizontal is false; h = 3 gives 0, 127 and 255.
	 */
	private static Bitmap createGradient(int w, int h, int argb, boolean horizontal) {
		int[] buffer = new int[h * w];
		int color = (argb & 0xffffff);
		final int denom = h - 1;
		for (int y = 0; y < h; y++) {
			int alpha = (horizontal ? y : h - 1 - y) * 255 / denom;
			int pixel = ((alpha << 24) | color);
			for (int x = 0; x < w; x++) {
				buffer[(x * h) + y] = pixel;
			}
		}
		return Bitmap.fromRgb(buffer, h, w, true);
	}

	public final boolean clipsChildren() {
		return true;
	}

	/**
	 * Paints the index first, then (only when the strip is dirty) the covers clipped to the strip,
	 * then the shadow overlays and, outside scrolls and while bit 0x200 is clear, the selection
	 * background around the selected cover.
	 */
	public final void paintContent2(Graphics g, Rect dirtyRegion) {
		final int stateBits = this.stateBits;
		boolean focused = (stateBits & 0x100) != 0;
		boolean enabled = (stateBits & 0x200) == 0;
		if (hasIndexLabel()) {
			updateSelectionText();
			g.setColor(titleColor.getColor(stateBits, true));
			TextRenderer.drawAligned(selectionText, indexBounds.x, indexBounds.y, indexBounds.width, g, indexFont, 2, 1);
		}
		if (!coverflowBounds.intersects(dirtyRegion)) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int scrollOffset = wrapPosition(position);
		int selectedIndex = getSelectedIndex();
		int itemX = itemCenters[selectedIndex] - scrollOffset;
		g.clipRect(coverflowBounds.x, coverflowBounds.y, coverflowBounds.width, coverflowBounds.height);
		paintCovers(g, dirtyRegion, coverflowBounds, selectedIndex, itemX);
		// Restores the clip saved above so the overlays and background can draw outside the strip.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		Bitmap[] covers_ = ensureItemLayout();
		int itemX2 = coverflowBounds.x + (coverflowBounds.width / 2);
		selectedRect.x = itemX - coverOffsetsX[selectedIndex] + itemX2;
		selectedRect.y = coverflowBounds.y + coverOffsetsY[selectedIndex];
		Bitmap pending = covers_[selectedIndex];
		selectedRect.width = pending.width;
		selectedRect.height = pending.height;
		paintSelectionOverlays(g, coverflowBounds, selectedRect);
		if (enabled && (flags9 & FLAG_SCROLLING) == 0) {
			paintBackground(g, selectedRect, focused);
		}
	}

	/**
	 * Draws the selected cover whole, then walks neighbours outward as updateActiveItems does,
	 * stopping early once a cover lies wholly outside the dirty region's horizontal span.
	 * Neighbours are drawn from an inner region inset 3 pixels on each side.
	 */
	private void paintCovers(Graphics g, Rect dirtyRegion, Rect bounds, int selectedIndex, int itemX) {
		Bitmap[] covers_ = ensureItemLayout();
		int halfWidth = bounds.x + (bounds.width / 2);
		int clipLeft = dirtyRegion.x;
		int clipRight = dirtyRegion.getRight();
		int itemX2 = itemX - coverOffsetsX[selectedIndex] + halfWidth;
		int itemY = bounds.y + coverOffsetsY[selectedIndex];
		Bitmap pending = covers_[selectedIndex];
		pending.paint(g, itemX2, itemY);
		if ((flags9 & FLAG_PRESSED_ON_SELECTION) != 0) {
			return;
		}
		int x = itemX - leftHalfWidths[selectedIndex];
		int i = wrapItemIndex(selectedIndex - 1);
		x -= rightHalfWidths[i];
		while (x + rightHalfWidths[i] > -halfWidth) {
			Bitmap cover = covers_[i];
			itemX2 = x - coverOffsetsX[i] + halfWidth;
			itemY = bounds.y + coverOffsetsY[i];
			if (itemX2 + itemWidths[i] < clipLeft) {
				break;
			}
			cover.paintRegion(g, itemX2, itemY + 3, 3, 3, cover.width - 6, cover.height - 6);
			x -= leftHalfWidths[i];
			i = wrapItemIndex(i - 1);
			x -= rightHalfWidths[i];
		}
		x = itemX + rightHalfWidths[selectedIndex];
		i = wrapItemIndex(selectedIndex + 1);
		x += leftHalfWidths[i];
		while (x - leftHalfWidths[i] < halfWidth) {
			Bitmap cover = covers_[i];
			itemX2 = x - coverOffsetsX[i] + halfWidth;
			itemY = bounds.y + coverOffsetsY[i];
			if (itemX2 >= clipRight) {
				return;
			}
			cover.paintRegion(g, itemX2, itemY + 3, 3, 3, cover.width - 6, cover.height - 6);
			x += rightHalfWidths[i];
			i = wrapItemIndex(i + 1);
			x += leftHalfWidths[i];
		}
	}

	/**
	 * The painter is chosen by focus and grown outward by backgroundPadding on each side.
	 */
	private void paintBackground(Graphics g, Rect bounds, boolean focused) {
		Painter background;
		if (focused) {
			background = getBackground(256);
		} else {
			background = getBackground(0);
		}
		if (background != null) {
			int paddingLeft = 0;
			int paddingRight = 0;
			int paddingTop = 0;
			int paddingBottom = 0;
			if (backgroundPadding != null) {
				paddingLeft = backgroundPadding.left;
				paddingTop = backgroundPadding.top;
				paddingRight = backgroundPadding.right;
				paddingBottom = backgroundPadding.bottom;
			}
			background.paint(g, bounds.x - paddingLeft, bounds.y - paddingTop, bounds.width + paddingLeft + paddingRight, bounds.height + paddingTop + paddingBottom);
		}
	}

	/**
	 * Shades the strip to the left and right of the selected cover, but only for an opaque
	 * shadowType.
	 */
	private void paintSelectionOverlays(Graphics g, Rect coverflowBounds2, Rect rp) {
		if (!ColorUtil.isOpaque(this.shadowType)) {
			return;
		}
		int overlayLeft = (rp.x - coverflowBounds2.x);
		int overlayRight = (coverflowBounds2.x + coverflowBounds2.width) - (rp.x + rp.width);
		if (overlayLeft > 0) {
			Bitmap leftOverlay = getOverlay(overlayLeft, coverflowBounds2.height, false);
			leftOverlay.paint(g, coverflowBounds2.x, coverflowBounds2.y);
		}
		if (overlayRight > 0) {
			Bitmap rightOverlay = getOverlay(overlayRight, coverflowBounds2.height, true);
			rightOverlay.paint(g, rp.x + rp.width, coverflowBounds2.y);
		}
	}

	/**
	 * Reuses the cached gradient under the key last used for that side while its size still
	 * matches. Otherwise it builds one and stores it under a new key that encodes width, height
	 * and side.
	 */
	private Bitmap getOverlay(int w, int h, boolean flippedX) {
		String key = flippedX ? rightOverlayKey : leftOverlayKey;
		Bitmap overlay = null;
		if (key != null) {
			overlay = ResourceCache.get(key);
		}
		if (overlay != null) {
			final short oldWidth = overlay.width;
			final short oldHeight = overlay.height;
			if (oldWidth != w || oldHeight != h) {
				overlay = null;
			}
		}
		if (overlay == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("cv.overlay");
			sb.append(w);
			sb.append('x');
			sb.append(h);
			sb.append(flippedX ? 'r' : 'l');
			key = sb.toString();
			if (flippedX) {
				rightOverlayKey = key;
			} else {
				leftOverlayKey = key;
			}
			overlay = createGradient(h, w, shadowType, flippedX);
			ResourceCache.put(key, overlay, 1);
		}
		return overlay;
	}

	private void repaintCoverflow() {
		repaintRect(coverflowBounds);
	}

	public final void onChange(Bitmap image) {
		repaintCoverflow();
	}

	/**
	 * Pointer press: a press on the selected cover hides its neighbours until a drag starts; the
	 * tap state and sideways flag are reset.
	 */
	public final void onBoundsChanged(Point point) {
		int tolerance = Event.getRepeatDelay();
		int indexAtPoint = indexAtPoint(point);
		if (indexAtPoint == getSelectedIndex()) {
			flags9 |= FLAG_PRESSED_ON_SELECTION;
			repaintCoverflow();
		}
		flags9 &= ~FLAG_DRAGGED_SIDEWAYS;
		touchState = TOUCHSTATE_NONE;
		pressBounds = new Rect(point, tolerance);
	}

	/**
	 * Moving outside the tolerance square turns the gesture into a drag, and a horizontal
	 * departure stops the owner panel from scrolling. Each event then shifts position by -event.x.
	 */
	public final void onPointerEvent(Event event, Point point) {
		int eventX = event.x;
		if (touchState != TOUCHSTATE_DRAG) {
			if (!pressBounds.containsPoint(point)) {
				touchState = TOUCHSTATE_DRAG;
				flags9 &= ~FLAG_PRESSED_ON_SELECTION;
				repaintCoverflow();
				if (pressBounds.containsColumn(point.x) == false) {
					getOwnerPanel().setScrollable(false);
				}
			}
		}
		if ((flags9 & FLAG_DRAGGED_SIDEWAYS) == 0) {
			if (pressBounds.containsColumn(point.x) == false) {
				flags9 |= FLAG_DRAGGED_SIDEWAYS;
				getOwnerPanel().setScrollable(false);
			}
		}
		scrollTo(position - eventX);
	}

	public final void onHover(Point point, boolean invalidated) {
		if (touchState == TOUCHSTATE_NONE) {
			touchState = TOUCHSTATE_TAP;
		}
	}
	
	/**
	 * Release: restores panel scrolling and cancels running tweens before acting. A tap selects or
	 * activates, a drag flings, and a press that never reached onHover does nothing.
	 */
	public final void onPointerDrag(Event event, Point point, boolean isInPoint) {
		pressBounds = null;
		flags9 &= ~FLAG_PRESSED_ON_SELECTION;
		getOwnerPanel().setScrollable(true);
		FrameRateTimer timer = FrameRateTimer.getInstance();
		timer.cancelTasksFor(this);
		switch (touchState) {
			case TOUCHSTATE_TAP : {
				onTap(point);
				break;
			}
			case TOUCHSTATE_DRAG : {
				onFlick(event);
				break;
			}
		}
	}

	/**
	 * Tapping another cover scrolls to it the shorter way; tapping the selected one fires this
	 * item's command.
	 */
	private void onTap(Point point) {
		int index = indexAtPoint(point);
		if (index == -1) {
			return;
		}
		if (index != (getSelectedIndex())) {
			setSelectedIndex(index, true);
		} else {
			dispatchCommand(getAction(), getCommand(), this);
		}
	}

	/**
	 * A throw under 3 pixels just snaps to the nearest centre; otherwise a 400 ms fling runs and,
	 * on completion, onSelectFlagged snaps.
	 */
	private void onFlick(Event event) {
		int currentValue = position;
		int nextValue = currentValue - Event.scaleDelta(event.width);
		if (Math.abs(currentValue - nextValue) < 3) {
			alignToCenter();
		} else {
			AnimatedIntValue anim = newFlingEvent(-2, currentValue, nextValue);
			if (anim != null) {
				FrameRateTimer timer = FrameRateTimer.getInstance();
				timer.schedule(anim);
			}
		}
	}

	public final boolean matchesKey(String key, Actionable option) {
		// Keys are compared by identity with ==, so only the same interned string constants match.
		if (key == "mobile.browser.select" || (key == "com.altarel.mobile.ui.coverflow.left") || (key == "com.altarel.mobile.ui.coverflow.right")) {
			option.setEnabled(isEnabled());
			return true;
		} else {
			return super.matchesKey(key, option);
		}
	}

	public final boolean matchesValue(String key, Actionable option) {
		if (key == "com.altarel.mobile.ui.coverflow.left") {
			scrollBy(-1, true);
			return true;
		} else if (key == "com.altarel.mobile.ui.coverflow.right") {
			scrollBy(1, true);
			return true;
		} else if (key == "mobile.browser.select") {
			dispatchCommand(getAction(), getCommand(), this);
			return true;
		}
		return false;
	}

	/**
	 * Must run before applyStyleState, which reads all five resolvers.
	 */
	public final void onStyleChanged(int styleID) {
		titleStyle = createStyleState(styleState, styleID, 1);
		topStyle = createStyleState(styleState, styleID, 4);
		bottomStyle = createStyleState(styleState, styleID, 3);
		valueStyle = createStyleState(styleState, styleID, 2);
		arrowStyle = createStyleState(styleState, styleID, 33);
	}

	/**
	 * The index font and show-index flag come from topStyle, the top label from bottomStyle, the
	 * bottom label from valueStyle, and both selection backgrounds and their padding from
	 * arrowStyle.
	 */
	public final void applyStyleState() {
		super.applyStyleState();
		setTitleFont(titleStyle.getFont());
		setTitleColor(titleStyle.getColorTable(-2147483643, 1, true));
		setIndexFont(topStyle.getFont());
		setFocusable3(topStyle.getBoolean(-2147483597, true));
		setTopFont(bottomStyle.getFont());
		setTopColor(bottomStyle.getColorTable(-2147483643, 1, true));
		setBottomFont(valueStyle.getFont());
		setBottomColor(valueStyle.getColorTable(-2147483643, 1, true));
		setBackground(arrowStyle.makeBorderKeyed(Integer.MIN_VALUE, -2147483647, 0), 0);
		setBackground(arrowStyle.makeBorderKeyed(Integer.MIN_VALUE, -2147483647, 256), 256);
		setBackgroundPadding(arrowStyle.getInsets());
		setShadowType(styleState.getIntFrom(-2147483591, false));
		leftArrow.setContentValue(styleState.getUrlTable(-2147483629, 2));
		rightArrow.setContentValue(styleState.getUrlTable(-2147483630, 2));
		setSpacing(styleState.getIntOr(-2147483627, true, 0));
	}

}
