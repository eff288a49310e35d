/*
 * VolumeSlider is a form item made of a slider ranging from 0 to 100 in steps of 10, with
 * decrement and increment buttons on either side. Button presses come back to matchesValue because
 * each button's target is this widget. Key presses arrive through dispatchCommand, which marks the
 * matching button pressed and steps the value; the release through dispatchInput un-presses it.
 * Every value change re-dispatches the item's own action and command to notify its listener. The
 * vertical flag chooses the key codes and whether the buttons are laid out left and right or above
 * and below the slider. onShow and onHide set and clear a flag on the root page.
 */
package unnamed;

public final class VolumeSlider extends FormItem {
	/**
	 * The two paddings are static, so every VolumeSlider shares the same two instances.
	 */
	private static final Padding incIcon = new Padding(4, 2, 4, 2);
	private static final Padding decIcon = new Padding(4, 2, 4, 2);
	public Slider slider;
	public CaptionedItem decButton;
	public CaptionedItem incButton;
	private boolean vertical;

	public VolumeSlider() {
		setSelectable(false);

		slider = createSlider();
		slider.setFlags(2, 3);
		slider.setMinValue(0.0F);
		slider.setMaxValue(100.0F);
		slider.setStep(10.0F);
		addChild(slider);

		incButton = new CaptionedItem(1);
		incButton.target = this;
		// matchesValue compares by reference. This works because the same string literals are used
		// here, and Java interns literals.
		incButton.action	= "com.altarel.mobile.ui.volume.inc";
		incButton.setPadding(incIcon);
		incButton.setSelectable(true);
		incButton.setScrollSpeed(150L, 600L);
		incButton.setFlags(2, 3);
		addChild(incButton);

		decButton = new CaptionedItem(1);
		decButton.target = this;
		decButton.action	= "com.altarel.mobile.ui.volume.dec";
		decButton.setPadding(decIcon);
		decButton.setSelectable(true);
		decButton.setScrollSpeed(150L, 600L);
		decButton.setFlags(2, 3);
		addChild(decButton);
	}

	private Slider createSlider() {
		final Slider object = new Slider();
		// The slider takes the vertical flag as it is when created and does not follow later
		// changes.
		object.vertical = vertical;
		return object;
	}

	@Override
	public final void onBackgroundChanged(final Painter painter) {
		// Only the two buttons receive the painter; the slider keeps its own background.
		incButton.setBackground3(painter);
		decButton.setBackground3(painter);
	}

	public final float getValue() {
		return slider.value;
	}

	public final void setValue(final float value) {
		slider.setValue(value);
	}

	private void updateDecrement(final LayoutGrid value) {
		decButton.setContentValue(value);
		// Each content update invalidates the whole item, not just the button, so the layout is
		// redone if the content size changes.
		invalidate();
	}

	private void updateIncrement(final LayoutGrid value) {
		incButton.setContentValue(value);
		invalidate();
	}

	@Override
	public final boolean matchesKey(final String command, final Actionable item) {
		if ("mobile.browser.select" == command) {
			// The select command disables the given item and is reported as handled; any other
			// command returns false and is left to others.
			item.setEnabled(false);
			return true;
		}

		return false;
	}

	@Override
	public final boolean matchesValue(final String action, final Actionable source) {
		if (action == "com.altarel.mobile.ui.volume.dec") {
			// The value moves by the slider's own step, so at 50 with step 10 a decrement asks for
			// 40; the item's action and command are then dispatched to report the change.
			setValue(slider.value - slider.step);
			dispatchCommand(getAction(), getCommand(), this);
			return true;
		} else if (action == "com.altarel.mobile.ui.volume.inc") {
			setValue(slider.value + slider.step);
			dispatchCommand(getAction(), getCommand(), this);
			return true;
		}

		return false;
	}

	@Override
	public final void dispatchCommand(final Event event) {
		if (!vertical) {
			// The key codes here must stay the same as those in dispatchInput, or a button could stay
			// pressed. The horizontal layout uses -4/-3 and the vertical layout uses -2/-1.
			switch (event.keyCode) {
				case -4:
					// The pressed look only appears when isSelectable2() holds, but the value
					// steps either way, just as a button click does.
					incButton.setState(1);
					incButton.setPaintBackground(isSelectable2());
					setValue(slider.value + slider.step);
					dispatchCommand(getAction(), getCommand(), this);
					break;
				case -3:
					decButton.setState(1);
					decButton.setPaintBackground(isSelectable2());
					setValue(slider.value - slider.step);
					dispatchCommand(getAction(), getCommand(), this);
					break;
				default:
					super.dispatchCommand(event);
					break;
			}
		} else {
			switch (event.keyCode) {
				case -2:
					incButton.setState(1);
					incButton.setPaintBackground(isSelectable2());
					setValue(slider.value + slider.step);
					dispatchCommand(getAction(), getCommand(), this);
					break;
				case -1:
					decButton.setState(1);
					decButton.setPaintBackground(isSelectable2());
					setValue(slider.value - slider.step);
					dispatchCommand(getAction(), getCommand(), this);
					break;
				default:
					super.dispatchCommand(event);
					break;
			}
		}
	}

	@Override
	public final void dispatchInput(final Event event) {
		if (!vertical) {
			switch (event.keyCode) {
				case -4:
					// Releasing returns the button to state 0 and always stops its background,
					// undoing the press from dispatchCommand.
					incButton.setState(0);
					incButton.setPaintBackground(false);
					break;
				case -3:
					decButton.setState(0);
					decButton.setPaintBackground(false);
					break;
				default:
					super.dispatchInput(event);
					break;
			}
		} else {
			switch (event.keyCode) {
				case -2:
					incButton.setState(0);
					incButton.setPaintBackground(false);
					break;
				case -1:
					decButton.setState(0);
					decButton.setPaintBackground(false);
					break;
				default:
					super.dispatchInput(event);
					break;
			}
		}
	}

	@Override
	public final void onStateBitsChanged(final int state, final int changeMask) {
		super.onStateBitsChanged(state, changeMask);

		// When mask bit 2 is set, state bit 0x200 being clear means enabled, and it is applied to
		// the slider and both buttons together so they never disagree.
		if ((changeMask & 2) != 0) {
			final boolean enabled = (state & 0x200) == 0;
			slider.setEnabled(enabled);
			decButton.setEnabled(enabled);
			incButton.setEnabled(enabled);
		}

		if ((changeMask & 1) != 0) {
			// When mask bit 1 is set, the slider's background follows state bit 0x100.
			slider.setPaintBackground((state & 0x100) != 0);
		}
	}

	@Override
	public final int computePreferredWidth() {
		final Dimension sliderSize = slider.constrainSize(Dimension.ZERO);
		final Dimension decSize = decButton.constrainSize(Dimension.ZERO);
		final Dimension incSize = incButton.constrainSize(Dimension.ZERO);
		if (!vertical) {
			// Along the main axis the sizes add up, so a 20-wide decrement, 100-wide slider and
			// 20-wide increment need 140; across it only the largest counts.
			return decSize.width + sliderSize.width + incSize.width;
		}
		return Math.max(decSize.width, Math.max(sliderSize.width, incSize.width));
	}

	@Override
	public final int computePreferredHeight(final int width) {
		final Dimension sliderSize = slider.constrainSize(Dimension.ZERO);
		final Dimension decSize = decButton.constrainSize(Dimension.ZERO);
		final Dimension incSize = incButton.constrainSize(Dimension.ZERO);
		if (vertical) {
			return decSize.height + sliderSize.height + incSize.height;
		}
		return Math.max(decSize.height, Math.max(sliderSize.height, incSize.height));
	}

	@Override
	public final void setBounds2(final Rect bounds) {
		int x;
		int y;
		int width;
		int height;
		if (!vertical) {
			// The decrement button takes its preferred width, or its height when vertical, at the
			// start edge and the full cross size.
			final Dimension decSize = decButton.constrainSize(Dimension.ZERO);
			x = bounds.x;
			y = bounds.y;
			width = decSize.width;
			height = bounds.height;
		} else {
			final Dimension decSize = decButton.constrainSize(Dimension.ZERO);
			x = bounds.x;
			y = bounds.y;
			width = bounds.width;
			height = decSize.height;
		}
		final int decX = x;
		final int decY = y;
		final int decWidth = width;
		final int decHeight = height;
		decButton.setBounds(x, y, width, height);

		if (!vertical) {
			final Dimension incSize = incButton.constrainSize(Dimension.ZERO);
			// The increment button is pinned to the far edge, so with x 0, width 100 and a 20-wide
			// button it spans 80 to 100.
			x = bounds.x + bounds.width - incSize.width;
			y = bounds.y;
			width = incSize.width;
			height = bounds.height;
		} else {
			final Dimension incSize = incButton.constrainSize(Dimension.ZERO);
			x = bounds.x;
			y = bounds.y + bounds.height - incSize.height;
			width = bounds.width;
			height = incSize.height;
		}
		final int incWidth = width;
		final int incHeight = height;
		incButton.setBounds(x, y, width, height);

		// The slider fills the space between the two buttons
		if (!vertical) {
			x = decX + decWidth;
			y = bounds.y;
			// Clamped at zero: if bounds are 30 wide with 20-wide buttons at each end, the slider
			// gets width 0 rather than -10 and the buttons overlap.
			width = Math.max(bounds.width - decWidth - incWidth, 0);
			height = bounds.height;
		} else {
			x = bounds.x;
			y = decY + decHeight;
			width = bounds.width;
			height = Math.max(bounds.height - decHeight - incHeight, 0);
		}
		slider.setBounds(x, y, width, height);
	}

	@Override
	public final void onChildUpdated(final BaseWidget child, final int state) {
		if (child == slider) {
			// Only slider updates matter: state 2 shows the item's background when selectable,
			// states 3 and 4 hide it, and other states change nothing.
			switch (state) {
				case 2:
					setPaintBackground(isSelectable2());
					break;
				case 3:
				case 4:
					setPaintBackground(false);
					break;
			}
		}
	}

	@Override
	public final void onStyleChanged(final int level) {
		slider.setStyle(level);
	}

	@Override
	public final void applyStyleState() {
		super.applyStyleState();
		// After the base state is applied, two tables are fetched from the style state and set as
		// the button contents, decrement first.
		updateDecrement(styleState.getUrlTable(-2147483629, 2));
		updateIncrement(styleState.getUrlTable(-2147483630, 2));
	}

	@Override
	public final void setAction(final String action) {
		super.setAction(action);
		// The slider is given the same action, so it and the container report under one action.
		slider.action = action;
	}

	@Override
	public final void onHide() {
		final BrowserPage page;
		if ((page = getRootContainer()) != null) {
			// Clearing the property to null on hide pairs with the TRUE set on show; with no root
			// container nothing is recorded.
			page.setProperty("PAGE_CONTAINS_VOLUME", (Object) null);
		}
	}

	@Override
	public final void onShow() {
		final BrowserPage page;
		if ((page = getRootContainer()) != null) {
			page.setProperty("PAGE_CONTAINS_VOLUME", Boolean.TRUE);
		}
	}

	@Override
	public final void setCommand(final KeyValueMatcher target) {
		super.setCommand(target);
		// The slider shares the container's command target, as setAction shares its action.
		slider.target = target;
	}
}
