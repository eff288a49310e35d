/*
 * Toolbar of five buttons: left (0), middle (1) and right (2), plus two extra buttons (3, 4) that
 * stay hidden unless extended mode is on, with an optional zoom popup added on demand. Per-button
 * states in states select icon sets that applyStyleState rebuilds from style resolvers. Key events
 * go either through trackpad navigation, where activeIndex marks the highlighted button, or
 * through a direct key-to-button mapping. A press is simulated with synthetic pointer events and
 * tracked in pressedIndex until releaseButton or cancelPress clears it. Layout is either an even
 * strip of cells or a cross centred on the middle button.
 */
package unnamed;

public final class InputToolbar extends FormItem {

	private LayoutGrid midIdleIcon;

	private LayoutGrid midTrackIcon;

	private LayoutGrid midFocusIcon;

	private LayoutGrid midPressIcon;

	private LayoutGrid leftIdleIcon;

	private LayoutGrid leftPressIcon;

	private LayoutGrid leftDisabledIcon;

	private LayoutGrid rightIdleIcon;

	private LayoutGrid rightPressIcon;

	private LayoutGrid rightDisabledIcon;

	private LayoutGrid extraIconA;

	private LayoutGrid extraIconB;

	private int midWidth, midHeight;

	private int leftWidth, leftHeight;

	private int rightWidth, rightHeight;

	private int extraHeightA;

	private int extraHeightB;

	private StyleResolver rightStyle;

	private StyleResolver midStyle;

	private StyleResolver leftStyle;

	private StyleResolver extraStyleA;

	private StyleResolver extraStyleB;

	private CaptionedItem[] buttons;

	/**
	 * Current state per button index; setState2 compares against it to skip redundant updates.
	 */
	private byte[] states;

	/**
	 * Index of the button holding a synthetic press, or -1 when none is held.
	 */
	private int pressedIndex = -1;

	private MenuPopupController zoomButtons;

	private boolean hasExtra;

	public boolean centerLayout;

	public boolean verticalLayout;

	/**
	 * Trackpad-selected button, or -1; the selected button paints its background.
	 */
	private int activeIndex;

	/**
	 * Matched in handleInput: a type 1 release of midKeyCode activates button 0, and one of
	 * leftKeyCode activates button 2.
	 */
	public int midKeyCode;

	public int leftKeyCode;

	public InputToolbar() {
		this.setHitTransparent(true);
		activeIndex = -1;
		buttons = new CaptionedItem[5];
		states = new byte[5];
		midIdleIcon = new LayoutGrid(2);
		midTrackIcon = new LayoutGrid(2);
		midFocusIcon = new LayoutGrid(2);
		midPressIcon = new LayoutGrid(2);
		leftIdleIcon = new LayoutGrid(2);
		leftPressIcon = new LayoutGrid(2);
		leftDisabledIcon = new LayoutGrid(2);
		rightIdleIcon = new LayoutGrid(2);
		rightPressIcon = new LayoutGrid(2);
		rightDisabledIcon = new LayoutGrid(2);
		extraIconA = new LayoutGrid(2);
		extraIconB = new LayoutGrid(2);
		
		// Buttons 0 and 2 are OverlayButtons, so setOverlayText works only for those indices; 1, 3
		// and 4 are plain CaptionedItems, with 3 and 4 starting hidden.
		OverlayButton overlayButton = new OverlayButton(1);
		buttons[0] = overlayButton;
		overlayButton.setContentIndex(6);
		overlayButton.setFlags(2, 2);
		addChild(overlayButton);
		CaptionedItem captionedItem = new CaptionedItem(1);
		buttons[1] = captionedItem;
		captionedItem.setContentIndex(3);
		captionedItem.setFlags(2, 2);
		addChild(buttons[1]);
		overlayButton = new OverlayButton(1);
		buttons[2] = overlayButton;
		overlayButton.setContentIndex(10);
		overlayButton.setFlags(2, 2);
		addChild(overlayButton);
		captionedItem = new CaptionedItem(1);
		buttons[3] = captionedItem;
		captionedItem.setHidden(true);
		captionedItem.setPadding(new Padding(2, 0, 1, 2));
		captionedItem.setContentIndex(10);
		addChild(captionedItem);
		captionedItem = new CaptionedItem(1);
		buttons[4] = captionedItem;
		captionedItem.setPadding(new Padding(2, 0, 1, 2));
		captionedItem.setHidden(true);
		captionedItem.setContentIndex(10);
		addChild(captionedItem);
		// states starts at 0, so -1 differs and runs the update methods, disabling the three main
		// buttons; the extras have no update method and take -1 directly.
		setState2(0, -1);
		setState2(1, -1);
		setState2(2, -1);
		states[3] = -1;
		states[4] = -1;
		// activeIndex was still -1 during the updates above, so no selection moved; trackpad mode
		// then starts on the middle button.
		if ( isTrackpadEnabled() ) {
			selectButton(1);
		}
	}

	private boolean matchesKey(int kind, int keyCode) {
		switch (kind) {
			case 1:
				if ( keyCode == midKeyCode ) {
					return true;
				}
				else {
					return false;
				}
			case 0:
				if ( keyCode == leftKeyCode ) {
					return true;
				}
				else {
					return false;
				}
		}
		return false;
	}

	/**
	 * Null when the zoom controller is absent or holds no menu; size and layout code treat both
	 * cases as having no zoom cell.
	 */
	private Menu getZoomImage() {
		if ( zoomButtons != null ) {
			return zoomButtons.menuView;
		}
		else {
			return null;
		}
	}

	/**
	 * Creates the zoom controller with its plus and minus images once and adds it as a child;
	 * later calls only swap the menu.
	 */
	public final void setHandler(Menu menu) {
		if ( zoomButtons == null ) {
			zoomButtons = new MenuPopupController();
			zoomButtons.setContent(Bitmap.fromUrl("theme://touch/footer_plus_n.png"), 0);
			zoomButtons.setContent(Bitmap.fromUrl("theme://touch/footer_minus_n.png"), 1);
			addChild(zoomButtons);
		}
		zoomButtons.setMenuView(menu);
	}

	/**
	 * States -1, 4 and any unknown value disable the button. If that button held the trackpad
	 * selection, the selection moves to button 0 when its hidden flag is clear, otherwise to
	 * button 2.
	 */
	private void updateMidButton(int state) {
		CaptionedItem captionedItem = buttons[1];
		switch (state) {
			case -1:
				captionedItem.setContentValue(midIdleIcon);
				captionedItem.setEnabled(false);
				if ( isTrackpadEnabled() && (activeIndex == 1) ) {
					if ( !buttons[0].hidden ) {
						selectButton(0);
					}
					else {
						selectButton(2);
					}
				}
				return;
			// States 0 to 3 pick the idle, track, focus or press icon and enable the button.
			case 0:
				captionedItem.setContentValue(midIdleIcon);
				captionedItem.setEnabled(true);
				return;
			case 1:
				captionedItem.setContentValue(midTrackIcon);
				captionedItem.setEnabled(true);
				return;
			case 2:
				captionedItem.setContentValue(midFocusIcon);
				captionedItem.setEnabled(true);
				return;
			case 3:
				captionedItem.setContentValue(midPressIcon);
				captionedItem.setEnabled(true);
				return;
			case 4:
				captionedItem.setContentValue(midIdleIcon);
				captionedItem.setEnabled(false);
				if ( isTrackpadEnabled() && (activeIndex == 1) ) {
					if ( !buttons[0].hidden ) {
						selectButton(0);
					}
					else {
						selectButton(2);
					}
				}
				return;
		}
		captionedItem.setContentValue(midIdleIcon);
		captionedItem.setEnabled(false);
		if ( isTrackpadEnabled() && (activeIndex == 1) ) {
			if ( !buttons[0].hidden ) {
				selectButton(0);
			}
			else {
				selectButton(2);
			}
		}
	}

	/**
	 * State -1 and unknown values disable the button and move a trackpad selection on it to the
	 * middle. 0 and 4 show the idle icon, not selectable. 1 shows the press icon, selectable with
	 * scroll speed (0, 50). 3 shows the disabled icon but stays enabled and selectable with scroll
	 * speed (1000, 50). 2 shows the press icon and leaves selectability as it was.
	 */
	private void updateLeftButton(int state) {
		CaptionedItem captionedItem = buttons[0];
		switch (state) {
			case -1:
				captionedItem.setContentValue(leftDisabledIcon);
				captionedItem.setEnabled(false);
				if ( isTrackpadEnabled() && (activeIndex == 0) ) {
					selectButton(1);
				}
				return;
			case 0:
				captionedItem.setContentValue(leftIdleIcon);
				captionedItem.setSelectable(false);
				captionedItem.setEnabled(true);
				return;
			case 1:
				captionedItem.setContentValue(leftPressIcon);
				captionedItem.setSelectable(true);
				captionedItem.setScrollSpeed(0, 50);
				captionedItem.setEnabled(true);
				return;
			case 2:
				captionedItem.setContentValue(leftPressIcon);
				captionedItem.setEnabled(true);
				return;
			case 3:
				captionedItem.setContentValue(leftDisabledIcon);
				captionedItem.setSelectable(true);
				captionedItem.setScrollSpeed(1000, 50);
				captionedItem.setEnabled(true);
				return;
			case 4:
				captionedItem.setContentValue(leftIdleIcon);
				captionedItem.setSelectable(false);
				captionedItem.setEnabled(true);
				return;
		}
		captionedItem.setContentValue(leftDisabledIcon);
		captionedItem.setEnabled(false);
		if ( isTrackpadEnabled() && (activeIndex == 0) ) {
			selectButton(1);
		}
	}

	/**
	 * Same mapping as updateLeftButton, using the right icons; a trackpad selection on button 2
	 * falls back to the middle.
	 */
	private void updateRightButton(int state) {
		CaptionedItem captionedItem = buttons[2];
		switch (state) {
			case -1:
				captionedItem.setContentValue(rightDisabledIcon);
				captionedItem.setEnabled(false);
				if ( isTrackpadEnabled() && (activeIndex == 2) ) {
					selectButton(1);
				}
				return;
			case 0:
				captionedItem.setContentValue(rightIdleIcon);
				captionedItem.setSelectable(false);
				captionedItem.setEnabled(true);
				return;
			case 1:
				captionedItem.setContentValue(rightPressIcon);
				captionedItem.setSelectable(true);
				captionedItem.setScrollSpeed(0, 50);
				captionedItem.setEnabled(true);
				return;
			case 2:
				captionedItem.setContentValue(rightPressIcon);
				captionedItem.setEnabled(true);
				return;
			case 3:
				captionedItem.setContentValue(rightDisabledIcon);
				captionedItem.setSelectable(true);
				captionedItem.setScrollSpeed(1000, 50);
				captionedItem.setEnabled(true);
				return;
			case 4:
				captionedItem.setContentValue(rightIdleIcon);
				captionedItem.setSelectable(false);
				captionedItem.setEnabled(true);
				return;
		}
		captionedItem.setContentValue(rightDisabledIcon);
		captionedItem.setEnabled(false);
		if ( isTrackpadEnabled() && (activeIndex == 2) ) {
			selectButton(1);
		}
	}

	public final int getState2(int index) {
		return states[index];
	}

	/**
	 * For indices 3 and 4 the state is only stored. An unchanged state returns before
	 * requestLayout, and values are stored as bytes.
	 */
	public final void setState2(int index, int state) {
		if ( states[index] == state ) {
			return;
		}
		switch (index) {
			case 0:
				updateLeftButton(state);
				break;
			case 1:
				updateMidButton(state);
				break;
			case 2:
				updateRightButton(state);
				break;
		}
		states[index] = (byte) state;
		requestLayout();
	}

	/**
	 * Re-applies the stored states so the buttons take the icon sets just rebuilt; a disabled
	 * state can move the trackpad selection here.
	 */
	private void refreshButtons() {
		updateMidButton(states[1]);
		updateRightButton(states[2]);
		updateLeftButton(states[0]);
	}

	public final void setLabel(int index, String action) {
		buttons[index].action = action;
	}

	/**
	 * Only indices 0 and 2 hold OverlayButtons; any other index makes the cast throw
	 * ClassCastException.
	 */
	public final void setOverlayText(int index, String text) {
		((OverlayButton) buttons[index]).overlayText = text;
	}

	public final void setHandler(int index, KeyValueMatcher listener) {
		buttons[index].target = listener;
	}

	/**
	 * Height is the tallest main button plus its insets, raised to the zoom popup's height if
	 * present; extended mode stacks both extra heights and their insets on top. E.g. a main
	 * maximum of 24, extra heights 10 and 12 and extra insets of 3 each give 24 + 22 + 6 = 52.
	 */
	public final int computePreferredHeight(int hint) {
		Padding midInsets = buttons[1].getInsets();
		Padding leftInsets = buttons[0].getInsets();
		Padding rightInsets = buttons[2].getInsets();
		Padding insets4 = buttons[3].getInsets();
		Padding insets5 = buttons[4].getInsets();
		int max = Math.max(midHeight + midInsets.getHeight(), Math.max(leftHeight + leftInsets.getHeight(), rightHeight + rightInsets.getHeight()));
		if ( getZoomImage() != null ) {
			max = Math.max(max, zoomButtons.constrainSize(Dimension.ZERO).height);
		}
		if ( hasExtra ) {
			max += extraHeightB + extraHeightA;
			max += insets4.getHeight();
			max += insets5.getHeight();
		}
		return max;
	}

	public final int computePreferredWidth() {
		Padding ownInsets = getInsets();
		Padding midInsets = buttons[1].getInsets();
		Padding leftInsets = buttons[0].getInsets();
		Padding rightInsets = buttons[2].getInsets();
		int result;
		// Strip mode sums the main buttons' widths and insets, adds the toolbar's own insets only
		// when that sum is positive, then adds the zoom width; vertical mode takes the largest
		// per-button value instead.
		if ( !verticalLayout ) {
			int widthSum = midWidth + leftWidth + rightWidth;
			widthSum += midInsets.getWidth();
			widthSum += leftInsets.getWidth();
			widthSum += 2 * rightInsets.getWidth();
			if ( (result = widthSum) > 0 ) {
				result += ownInsets.getWidth();
			}
			if ( getZoomImage() != null ) {
				result += zoomButtons.constrainSize(Dimension.ZERO).width;
			}
		}
		else {
			result = Math.max(midHeight + midInsets.getWidth(), Math.max(leftHeight + leftInsets.getWidth(), rightHeight + rightInsets.getWidth()));
			if ( getZoomImage() != null ) {
				result = Math.max(result, zoomButtons.constrainSize(Dimension.ZERO).width);
			}
		}
		return result;
	}

	/**
	 * centerLayout picks the cross arrangement; otherwise the bounds are divided into an even
	 * strip.
	 */
	public final void setBounds2(Rect b) {
		if ( centerLayout ) {
			layoutVertical(b);
		}
		else {
			layoutHorizontal(b);
		}
	}

	/**
	 * Partitions the bounds into a row of buttons (vertical layout: a column, right button on top)
	 * and, if the zoom image is present, an additional cell on the trailing side.
	 *
	 * @param b the widget bounds to lay out
	 */
	private void layoutHorizontal(Rect b) {
		int span = verticalLayout ? b.height : b.width;
		boolean hasZoom = getZoomImage() != null;
		int cellCount = 3;
		if ( hasZoom ) {
			cellCount++;
		}
		// Integer division leaves a remainder that is split to centre the cells; e.g. width 101
		// with three cells gives 33-pixel cells, remainder 2, starting 1 pixel in. Extra buttons 3
		// and 4 are not positioned here.
		int cellSize = span / cellCount;
		int remainder = span - (cellSize * cellCount);
		if ( verticalLayout ) {
			// vertical layout: place buttons into vertical cells top-to-bottom, starting with the right button
			int cellOffsetY = b.y + (remainder / 2);
			buttons[2].setBounds(b.x, cellOffsetY, b.width, cellSize);
			cellOffsetY += cellSize;
			buttons[1].setBounds(b.x, cellOffsetY, b.width, cellSize);
			cellOffsetY += cellSize;
			buttons[0].setBounds(b.x, cellOffsetY, b.width, cellSize);
			if ( hasZoom ) {
				cellOffsetY += cellSize;
				zoomButtons.setBounds(b.x, cellOffsetY, b.width, cellSize);
				zoomButtons.setAnchorSide(1);
			}
		}
		else {
			// horizontal layout: place buttons into horizontal cells left-to-right
			int cellOffsetX = b.x + (remainder / 2);
			buttons[0].setBounds(cellOffsetX, b.y, cellSize, b.height);
			cellOffsetX += cellSize;
			buttons[1].setBounds(cellOffsetX, b.y, cellSize, b.height);
			cellOffsetX += cellSize;
			buttons[2].setBounds(cellOffsetX, b.y, cellSize, b.height);
			if ( hasZoom ) {
				cellOffsetX += cellSize;
				zoomButtons.setBounds(cellOffsetX, b.y, cellSize, b.height);
				zoomButtons.setAnchorSide(0);
			}
		}
	}

	/**
	 * Pins the center button to the middle of the bounds, then flanks it left/right
	 * (and above/below, when extended mode is on) so the whole cluster stays centered.
	 *
	 * @param b the widget bounds to lay out
	 */
	private void layoutVertical(Rect b) {
		// Sizing first means the width and height read below reflect each button's default size.
		buttons[0].applyDefaultSize();
		buttons[1].applyDefaultSize();
		buttons[2].applyDefaultSize();
		int centerWidth = buttons[1].width;
		int centerHeight = buttons[1].height;
		int centerX = b.x + ((b.width - centerWidth) / 2);
		int centerY = b.y + ((b.height - centerHeight) / 2);
		buttons[1].setLocation(centerX, centerY);
		// The left button ends at the middle button's left edge and the right one begins at its
		// right edge, each centred vertically by its own height.
		int width = buttons[0].width;
		int height = buttons[0].height;
		int startX = centerX - width;
		int startY = b.y + ((b.height - height) / 2);
		buttons[0].setLocation(startX, startY);
		height = buttons[2].height;
		startX = centerX + centerWidth;
		startY = b.y + ((b.height - height) / 2);
		buttons[2].setLocation(startX, startY);
		if ( hasExtra ) {
			int width2 = buttons[3].width;
			int height2 = buttons[3].height;
			int startX2 = b.x + ((b.width - width2) / 2);
			// The upper extra button ends at the center button's top. The lower one starts at the
			// center button's bottom.
			buttons[3].setLocation(startX2, centerY - height2);
			width2 = buttons[4].width;
			height2 = buttons[4].height;
			startX2 = b.x + ((b.width - width2) / 2);
			buttons[4].setLocation(startX2, centerY + centerHeight);
		}
	}

	/**
	 * Clicks the middle button by pressing and releasing it in one call; nothing happens while the
	 * toolbar is disabled.
	 */
	public final void activate() {
		if ( !isEnabled() ) {
			return;
		}
		pressButton(1);
		releaseButton();
	}

	public final boolean matchesKey(String option, Actionable state) {
		// Compares by reference, so the option must be the same String instance as this literal;
		// for it, the given state is enabled when the toolbar is enabled and the middle button is
		// not hidden.
		if ( "mobile.browser.select" == option ) {
			state.setEnabled(isEnabled() && !buttons[1].hidden);
			return true;
		}
		return false;
	}

	private static boolean isTrackpadEnabled() {
		return AppConfig.getInstance().getBoolean("mobile.ui.input.trackpad", false);
	}

	public final void dispatchCommand(Event event) {
		if ( isTrackpadEnabled() ) {
			handleTrackpadEvent(event);
		}
		else {
			handleKey(event);
		}
	}

	/**
	 * Any held press is released first. Keys -5, -4 and -3 are swallowed, and -2 and -1 are
	 * swallowed too in extended mode; other keys reach the superclass.
	 */
	public final void dispatchInput(Event event) {
		releaseButton();
		switch (event.keyCode) {
			case -5:
			case -4:
			case -3:
				return;
			case -2:
			case -1:
				if ( hasExtra ) {
					return;
				}
				break;
		}
		super.dispatchInput(event);
	}

	/**
	 * Buttons fire on key release: -5 middle, -4 right, -3 left, and in extended mode -1 upper
	 * extra and -2 lower extra; press events of these keys are ignored. Other keys release any
	 * held button before going to the superclass.
	 */
	private void handleKey(Event event) {
		switch (event.keyCode) {
			case -5:
				if ( event.pressed ) {
					return;
				}
				pressButton(1);
				return;
			case -4:
				if ( event.pressed ) {
					return;
				}
				pressButton(2);
				return;
			case -3:
				if ( event.pressed ) {
					return;
				}
				pressButton(0);
				return;
			case -2:
				if ( !hasExtra ) {
					releaseButton();
					super.dispatchCommand(event);
				}
				else {
					if ( event.pressed ) {
						return;
					}
					pressButton(4);
					return;
				}
				return;
			case -1:
				if ( !hasExtra ) {
					releaseButton();
					super.dispatchCommand(event);
				}
				else {
					if ( event.pressed ) {
						return;
					}
					pressButton(3);
					return;
				}
				return;
			default:
				releaseButton();
				super.dispatchCommand(event);
				return;
		}
	}

	/**
	 * Returns true when the key is consumed. For a matched key, a type 1 release activates the
	 * button without cancelling an earlier press, a type 1 press is swallowed, and other event
	 * types release the held button.
	 */
	public final boolean handleInput(Event event) {
		if ( matchesKey(1, event.keyCode) ) {
			if ( event.type == 1 ) {
				if ( event.pressed ) {
					return true;
				}
				else {
					activateButton(0);
					return true;
				}
			}
			else {
				releaseButton();
				return true;
			}
		}
		else if ( !matchesKey(0, event.keyCode) ) {
			return false;
		}
		else if ( event.type != 1 ) {
			releaseButton();
			return true;
		}
		else if ( event.pressed ) {
			return true;
		}
		else {
			activateButton(2);
			return true;
		}
	}

	/**
	 * Maps key events to button transitions for trackpad mode: firing the active button,
	 * or hopping selection between groups (left | middle | right | extras).
	 *
	 * @param e the input event
	 */
	private void handleTrackpadEvent(Event e) {
		switch (e.keyCode) {
		case -5:
			if (!e.pressed) {
				pressButton(activeIndex);
				return;
			}
			// A press of -5 is consumed with no effect; its release fires the selected button.
			break;
		case -4:
			// jump to middle group first
			if (activeIndex == 0 && !buttons[1].hidden) {
				selectButton(1);
				return;
			}
			// then to the right group
			if ((activeIndex == 1 || activeIndex == 3 || activeIndex == 4) && !buttons[2].hidden) {
				selectButton(2);
				return;
			}
			// When no move applies, the event ends here and is not forwarded.
			break;
		case -3:
			// jump to middle group first
			if (activeIndex == 2 && !buttons[1].hidden) {
				selectButton(1);
				return;
			}
			// then to the left group
			if ((activeIndex == 1 || activeIndex == 3 || activeIndex == 4) && !buttons[0].hidden) {
				selectButton(0);
				return;
			}
			break;
		case -1:
			if (hasExtra) {
				// jump to middle group first
				if (activeIndex == 4 && !buttons[1].hidden) {
					selectButton(1);
					return;
				}
				// then to the upper extra button
				if ((activeIndex == 1 || activeIndex == 2 || activeIndex == 0) && !buttons[3].hidden) {
					selectButton(3);
					return;
				}
				break;
			}
			// without extra buttons, falls through to the default handling
		case -2:
			if (hasExtra) {
				// jump to middle group first
				if (activeIndex == 3 && !buttons[1].hidden) {
					selectButton(1);
					return;
				}
				// then to the lower extra button
				if ((activeIndex == 1 || activeIndex == 2 || activeIndex == 0) && !buttons[4].hidden) {
					selectButton(4);
					return;
				}
				break;
			}
		default:
			releaseButton();
			super.dispatchCommand(e);
		}
	}

	/**
	 * Moves the background highlight from the old selection to the new one; -1 clears the
	 * selection.
	 */
	private void selectButton(int selectIndex) {
		if ( activeIndex != -1 ) {
			buttons[activeIndex].setPaintBackground(false);
		}
		activeIndex = selectIndex;
		if ( activeIndex != -1 ) {
			buttons[selectIndex].setPaintBackground(true);
		}
	}

	/**
	 * Cancels any earlier press before starting this one.
	 */
	private void pressButton(int buttonIndex) {
		cancelPress();
		activateButton(buttonIndex);
	}

	/**
	 * Builds a type 3 event at the button's location, converted by convertPoint against a null
	 * widget, delivers pointer-down, and adds pointer-hold unless the trackpad flag is set.
	 */
	private void activateButton(int pressIndex) {
		CaptionedItem captionedItem = buttons[pressIndex];
		// Nothing happens when the button's hidden flag is set, and pressedIndex is left
		// unchanged.
		if ( captionedItem.hidden ) {
			return;
		}
		pressedIndex = pressIndex;
		Event pressEvent = new Event(3, convertPoint(captionedItem.getBounds().getLocation(), (BaseWidget) null), 0, 0, 0, 0);
		captionedItem.handlePointerDown(pressEvent);
		if ( !Event.isTrackpadFlag() ) {
			captionedItem.handlePointerHold(pressEvent);
		}
	}

	/**
	 * If the pressed button has become hidden, pressedIndex stays set and nothing is sent.
	 * Otherwise the press is cleared, and a button in state 1 gets a type 5 event: a flick unless
	 * the trackpad flag is set, then an up. Its highlight returns if the toolbar paints background
	 * or the button is selected.
	 */
	private void releaseButton() {
		int type = pressedIndex;
		if ( type == -1 ) {
			return;
		}
		CaptionedItem captionedItem = buttons[type];
		if ( captionedItem.hidden ) {
			return;
		}
		pressedIndex = -1;
		if ( captionedItem.getState() == 1 ) {
			Point point = convertPoint(captionedItem.getBounds().getLocation(), (BaseWidget) null);
			Event pointerClickedEvent = new Event(5, point, 0, 0, 0, 0);
			if ( !Event.isTrackpadFlag() ) {
				captionedItem.handlePointerFlick(pointerClickedEvent);
			}
			captionedItem.handlePointerUp(pointerClickedEvent);
			if ( isPaintBackground() || (activeIndex == type) ) {
				captionedItem.setPaintBackground(true);
			}
		}
	}

	/**
	 * Like releaseButton, but delivers a type 6 event to handlePointerCancel; the highlight is
	 * restored only when the toolbar paints background.
	 */
	private void cancelPress() {
		int cancelIndex = pressedIndex;
		if ( cancelIndex == -1 ) {
			return;
		}
		Widget button = buttons[cancelIndex];
		if ( button.hidden ) {
			return;
		}
		pressedIndex = -1;
		if ( button.getState() == 1 ) {
			button.handlePointerCancel(new Event(6));
			if ( isPaintBackground() ) {
				button.setPaintBackground(true);
			}
		}
	}

	public final void setBackground2(Painter background) {
		for (int i = 0; i < 5; i++) {
			buttons[i].setBackground3(background);
		}
	}

	/**
	 * Change bit 2 enables all five buttons when state bit 512 is clear and disables them
	 * otherwise. Change bit 1 copies state bit 256 to every button's background flag, and clearing
	 * that bit releases a held button.
	 */
	public final void onStateBitsChanged(int state, int changes) {
		super.onStateBitsChanged(state, changes);
		if ( (changes & 2) != 0 ) {
			boolean z = (state & 512) == 0;
			for (int i = 0; i < 5; i++) {
				buttons[i].setEnabled(z);
			}
		}
		if ( (changes & 1) != 0 ) {
			boolean bval = (state & 256) != 0;
			for (int i2 = 0; i2 < 5; i2++) {
				buttons[i2].setPaintBackground(bval);
			}
			if ( !bval ) {
				releaseButton();
			}
		}
	}

	/**
	 * Hiding cancels a held press rather than completing it.
	 */
	public final void onHide() {
		cancelPress();
	}

	/**
	 * Child results 3 and 4 restore the child's highlight while the toolbar paints background.
	 */
	public final void onChildUpdated(BaseWidget child, int result) {
		if ( ((result == 4) || (result == 3)) && isPaintBackground() ) {
			((CaptionedItem) child).setPaintBackground(true);
		}
		super.onChildUpdated(child, result);
	}

	/**
	 * Extra buttons get their hidden flag set to the inverse of the mode.
	 */
	public final void setExtended(boolean enabled) {
		// hasExtra also makes keys -1 and -2 press the extra buttons instead of being forwarded,
		// and adds the extra heights to the preferred height.
		hasExtra = enabled;
		buttons[3].setHidden(!enabled);
		buttons[4].setHidden(!enabled);
	}

	/**
	 * Combines two button states: 3 yields the other state; 0 and 4 survive 0 or 3; 1 survives 1
	 * or 3; any other pair gives -1; other accumulators are returned unchanged. E.g. (3, 1) gives
	 * 1, (0, 3) gives 0 and (1, 0) gives -1.
	 */
	public static byte mergeState(byte accumulator, byte other) {
		switch (accumulator) {
			case 0:
			case 4:
				if ( (other == 0) || (other == 3) ) {
					return accumulator;
				}
				else {
					return -1;
				}
			case 1:
				if ( (other == 1) || (other == 3) ) {
					return accumulator;
				}
				else {
					return -1;
				}
			case 3:
				return other;
		}
		return accumulator;
	}

	/**
	 * Pressed and held gives 3, pressed only gives 0, held only gives 1, and neither gives -1.
	 */
	public static byte stateFor(boolean pressed, boolean held) {
		if ( pressed ) {
			if ( held ) {
				return 3;
			}
			else {
				return 0;
			}
		}
		else if ( held ) {
			return 1;
		}
		else {
			return -1;
		}
	}

	/**
	 * Resolves style sub-states 5, 6, 7, 42 and 43 for the right, left, middle and two extra
	 * buttons; this must run before applyStyleState, which dereferences them.
	 */
	public final void onStyleChanged(int i) {
		rightStyle = createStyleState(styleState, i, 5);
		leftStyle = createStyleState(styleState, i, 6);
		midStyle = createStyleState(styleState, i, 7);
		extraStyleA = createStyleState(styleState, i, 42);
		extraStyleB = createStyleState(styleState, i, 43);
	}

	public final void applyStyleState() {
		super.applyStyleState();
		buttons[1].setPadding(midStyle.getInsets());
		midIdleIcon = buildIconSet(midStyle, -2147483631, 0);
		midTrackIcon = buildIconSet(midStyle, -2147483631, 1);
		midFocusIcon = buildIconSet(midStyle, -2147483631, 2);
		midPressIcon = buildIconSet(midStyle, -2147483631, 3);
		// Sizes take the maximum over all state icons, so a button's size does not depend on its
		// current state.
		midWidth = Math.max(midIdleIcon.getMinimumWidth(), midTrackIcon.getMinimumWidth());
		midWidth = Math.max(midWidth, midFocusIcon.getMinimumWidth());
		midWidth = Math.max(midWidth, midPressIcon.getMinimumWidth());
		midHeight = Math.max(midIdleIcon.getMinimumHeight(), midTrackIcon.getMinimumHeight());
		midHeight = Math.max(midHeight, midFocusIcon.getMinimumHeight());
		midHeight = Math.max(midHeight, midPressIcon.getMinimumHeight());
		buttons[0].setPadding(leftStyle.getInsets());
		leftIdleIcon = buildIconSet(leftStyle, -2147483631, 0);
		leftPressIcon = buildIconSet(leftStyle, -2147483631, 1);
		leftDisabledIcon = buildIconSet(leftStyle, -2147483631, 2);
		leftWidth = Math.max(leftIdleIcon.getMinimumWidth(), leftPressIcon.getMinimumWidth());
		leftWidth = Math.max(leftWidth, leftDisabledIcon.getMinimumWidth());
		leftHeight = Math.max(leftIdleIcon.getMinimumHeight(), leftPressIcon.getMinimumHeight());
		leftHeight = Math.max(leftHeight, leftDisabledIcon.getMinimumHeight());
		buttons[2].setPadding(rightStyle.getInsets());
		rightIdleIcon = buildIconSet(rightStyle, -2147483631, 0);
		rightPressIcon = buildIconSet(rightStyle, -2147483631, 1);
		rightDisabledIcon = buildIconSet(rightStyle, -2147483631, 2);
		rightWidth = Math.max(rightIdleIcon.getMinimumWidth(), rightPressIcon.getMinimumWidth());
		rightWidth = Math.max(rightWidth, rightDisabledIcon.getMinimumWidth());
		rightHeight = Math.max(rightIdleIcon.getMinimumHeight(), rightPressIcon.getMinimumHeight());
		rightHeight = Math.max(rightHeight, rightDisabledIcon.getMinimumHeight());
		buttons[3].setPadding(extraStyleA.getInsets());
		// Extra buttons use a single icon table, variant 2, and only its height feeds the layout.
		extraIconA = extraStyleA.getUrlTable(-2147483631, 2);
		extraIconA.getMinimumWidth();
		extraHeightA = extraIconA.getMinimumHeight();
		buttons[4].setPadding(extraStyleB.getInsets());
		extraIconB = extraStyleB.getUrlTable(-2147483631, 2);
		extraIconB.getMinimumWidth();
		extraHeightB = extraIconB.getMinimumHeight();
		// The buttons still hold the previous icon tables until this re-applies the states.
		refreshButtons();
	}

	/**
	 * Fills six cells: the plain lookup of i2 under cell 0, keys combined with 512 and 256 under
	 * cells 512 and 256, and 1024-combined keys under cells 1, 513 and 257.
	 */
	private static LayoutGrid buildIconSet(StyleResolver style, int i, int i2) {
		LayoutGrid layoutTable = new LayoutGrid(2);
		layoutTable.setCell(style.getUrlKeyed(i, i2), 0);
		layoutTable.setCell(style.getUrlKeyed(i, 512 | i2), 512);
		layoutTable.setCell(style.getUrlKeyed(i, 256 | i2), 256);
		layoutTable.setCell(style.getUrlKeyed(i, 1024 | i2), 1);
		layoutTable.setCell(style.getUrlKeyed(i, 1024 | i2 | 512), 513);
		layoutTable.setCell(style.getUrlKeyed(i, 1024 | i2 | 256), 257);
		return layoutTable;
	}

	/**
	 * Button that dispatches its overlay text as a command from its drag and pointer callbacks.
	 *
	 */
	private static final class OverlayButton extends CaptionedItem {

		public String overlayText;

		OverlayButton(int contentIndex) {
			super(contentIndex);
		}

		public final void onDragEvent(Event e, Point p, boolean handled) {
			super.onDragEvent(e, p, handled);
			// Dispatches overlayText to target only when the superclass did not handle the drag.
			if ( !handled ) {
				dispatch(overlayText, target, this);
			}
		}

		public final void onPointerEvent(Event e, Point p, boolean pointerCancelled, boolean isInside) {
			super.onPointerEvent(e, p, pointerCancelled, isInside);
			// Dispatches only when isInside is true.
			if ( isInside ) {
				dispatch(overlayText, target, this);
			}
		}
	}
}
