package unnamed;

public class BrowserTextPanel extends LabeledItem
{
	// ui members
	public TextInputField textField;
	public CaptionedItem selectButton;
	// callback members
	private BrowserTextPanel parentListener;

	public int lines = 2;

	public BrowserTextPanel()
	{
		// ui members
		this.textField = new TextInputField();
		this.textField.listener = this;
		this.textField.action = "mobile.browser.newline";
		this.textField.target = this;
		this.textField.setFlags(0, 4);
		this.textField.setFlags(2, 2);
		this.addChild(this.textField);
		// select button
		this.selectButton = new CaptionedItem(1);
		this.selectButton.action = "mobile.browser.newline";
		this.selectButton.target = this;
		this.selectButton.setHidden(true);
		this.selectButton.setSuppressed(true);
		this.selectButton.setLocked(true);
		this.selectButton.setFlags(0, 4);
		this.selectButton.setFlags(2, 2);
		this.addChild(this.selectButton);
		this.setLocked(true);
	}

	/**
	 * Method called when hardware key is pressed in this text field
	 */
	public final boolean handleKey(String function, int type)
	{
		// A key is consumed when the field's current text yields a match for it under the given
		// flags.
		if (StringUtils.indexOfWithFlags(function, this.textField.copyText(), type) != -1)
		{
			// consume the key
			return true;
		}
		// not handled
		return false;
	}

	// set whether the text should be secured (hidden)
	public final void setSecure(final boolean secure)
	{
		this.textField.setSecure(secure);
	}

	// set the text to be displayed if empty of characters
	public final void setHint(final String hint)
	{
		this.textField.setHint(hint);
	}

	// set the expected text input mode
	public final void setInputMode(int mode)
	{
		this.textField.setInputMode(mode);
	}

	// bring up virtual keyboard
	public final void activate()
	{
		this.textField.activate();
	}

	// activate the text field when focused
	public final void onHover(Point location, boolean focused)
	{
		if (focused)
		{
			this.activate();
		}
	}

	// overridden to handle select button options
	public final boolean matchesValue(String option, Actionable region)
	{
		// Compared by reference, so only the same string instances as the literals match.
		if (option == "mobile.browser.newline" ||
			option == "mobile.browser.select")
		{
			// this is invoked when the select button in a textfield is pressed
			if (this.isEnabled())
			{
				// Action is dispatched only while enabled, but the option is reported handled
				// either way.
				dispatchCommand(this.getAction(), this.getCommand(), this);
			}
			// we've handled the event
			return true;
		}
		return super.matchesValue(option, region);
	}

	// bring up keyboard for text entry
	public final boolean submitText()
	{
		if (this.isActivatable())
		{
			// set the key view to the text field
			return this.root.setKeyView((CommandChain)this.textField);
		}
		return false;
	}

	// check if we are able to be activated
	public final boolean isActivatable()
	{
		// Not activatable once the text field is already the key view, so submitText doesn't
		// re-set it.
		if (super.isActivatable() &&
			this.root.keyView != this.textField)
			return true;
		return false;
	}

	// build the context menu items
	public ObjectVector createListeners()
	{
		ObjectVector listeners = new ObjectVector();
		MenuItem menu = new MenuItem(BaseWidget.getThemeManager().getSoftKeyName(-5), 6, 0, "mobile.browser.select", null);
		listeners.add(menu);
		return listeners;
	}

	//
	// TextListener callback
	//

	// description method uses text panel text
	public final String describe()
	{
		return this.textField.copyText();
	}

	// set the text in this text field
	public final void setText(String text)
	{
		this.textField.setText(text);
	}

	// set multitap listener
	public final void setTextListener(LayoutGrid listener)
	{
		this.textField.setIcons(listener);
		this.invalidate();
	}

	public final boolean hasSelectButton()
	{
		boolean actionable = false;
		// True only when an action is set and the select button is not hidden.
		return (actionable = this.getAction() != null) &&
			!this.selectButton.hidden;
	}

	public final void setSelectVisible(boolean visible)
	{
		if (this.getAction() != null)
		{
			// The button's hidden flag is set to the inverse of the argument, and only when an
			// action exists.
			this.selectButton.setHidden(!visible);
			this.invalidate();
		}
	}

	//
	// TextInputField callbacks
	//

	// callback from TextInputField
	public void onTextChanged(TextInputField field, String value)
	{
		// chain to optional listener
		if (this.parentListener != null)
		{
			this.parentListener.onTextChanged(field, value);
		}
	}

	// callback from TextInputField
	public void onTextCleared(TextInputField field)
	{
		// chain to optional listener
		if (this.parentListener != null)
		{
			this.parentListener.onTextCleared(field);
		}
	}

	// only do select button if the action has been set
	public final void setAction(String action)
	{
		super.setAction(action);
		this.setSelectVisible((action != null));
		this.setSelectVisible((action != null));
	}

	// overridden to add select button size
	public final int computePreferredWidth()
	{
		// get the sizes
		Dimension textSize = this.textField.constrainSize(Dimension.ZERO);
		Dimension selectSize;
		int selectWidth = 0;
		// Four-pixel gap between field and button, matching spare in setBounds2.
		int spare = 4;
		if (this.getAction() != null)
		{
			selectSize = this.selectButton.constrainSize(Dimension.ZERO);
			selectWidth = selectSize.width;
		}

		int width = 0;
		// text size
		width += textSize.width;
		// separation between components
		width += spare;
		// select button
		width += selectWidth;
		return width;
	}

	// overridden to add select button size
	public final int computePreferredHeight(int buf)
	{
		// get the sizes
		Dimension textSize = this.textField.constrainSize(Dimension.ZERO);
		Dimension buttonSize;
		int height = 0;
		if (this.getAction() != null)
		{
			buttonSize = this.selectButton.constrainSize(Dimension.ZERO);
			height = buttonSize.height;
		}

		// Height is the taller of field and button; the button counts only when an action is set.
		return Math.max(textSize.height, height);
	}

	// overridden to add in spare and select space
	public final void setBounds2(Rect bounds)
	{
		// calculate where to put the buttons
		int buttonX = 0;
		int buttonY = 0;
		int buttonWidth = 0;
		int buttonHeight = 0;
		int totalButtonWidth = 0;
		int spare = 4;

		// With no select button it gets zero bounds and the field takes all width but the gap.
		if (this.hasSelectButton())
		{
			// layout the select button
			Dimension buttonSize = this.selectButton.constrainSize(Dimension.ZERO);
			buttonX = bounds.x + bounds.width - buttonSize.width;
			buttonY = bounds.y + ((bounds.height - buttonSize.height) / 2);
			buttonWidth = buttonSize.width;
			buttonHeight = buttonSize.height;
			// totals for text layout
			totalButtonWidth = buttonSize.width;

		}
		this.selectButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
		// text field coords and size
		int fieldWidth = Math.max(bounds.width - spare - totalButtonWidth, 0);
		int fieldHeight = this.textField.constrainSize(Dimension.ZERO).height;
		int fieldX = bounds.x;
		int fieldY = bounds.y + ((bounds.height - fieldHeight) / 2);
		// field layout
		this.textField.setBounds(fieldX, fieldY, fieldWidth, fieldHeight);
	}

	// overridden to support enabling
	public final void onStateBitsChanged(int flags, int mask)
	{
		super.onStateBitsChanged(flags, mask);
		// set background flag if requested
		if ((mask & 1) != 0)
		{
			this.textField.setPaintBackground((flags & 0x100) != 0);
		}
		if ((mask & 2) != 0)
		{
			boolean enabled = ((flags & 0x200) == 0);
			this.textField.setEnabled(enabled);
			this.selectButton.setEnabled(enabled);
		}
	}

	// set activation for the text in this panel
	public final void setHighlight(boolean active, int depth)
	{
		super.setHighlight(active, depth);
		if (active)
		{
			// Highlighting hands keyboard focus to the inner field, not to this panel.
			this.root.setKeyView((CommandChain)this.textField);
		}
		else
		{
			// notify the text area is being deactivated
			this.textField.unfocus();
		}
	}

	// overridden to copy style to select button
	public final void onStyleChanged(int focus)
	{
		// let textarea grab style
		this.textField.setStyle(IdCodec.withSub(focus, 12));
		this.selectButton.setStyle(IdCodec.withSub(focus, 46));
	}
}
