package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single-line text editing field widget.
 *
 * <p>It handles the basic anatomy of an editable text display:</p>
 * <ul>
 *   <li>Background painting</li>
 *   <li>Text rendering with scrolling if the text exceeds available width</li>
 *   <li>Caret (text cursor) display and blinking</li>
 *   <li>Text selection highlighting</li>
 *   <li>Input mode indicator icons</li>
 * </ul>
 *
 * <p>When focused, the field attaches to the active CommandBar2 input mode and
 * delegates keystrokes to it.</p>
 */
public final class TextInputField extends Widget implements FrameListener, Committable {

	/** TimedEntry used to blink the caret. */
	public TimedEntry blinkTimer;

	/**
	 * The flags control various aspects of field state:
	 *
	 * <dl>
	 *   <dt>bit 0: Focused</dt>
	 *   <dd>True if field has focus</dd>
	 *   
	 *   <dt>bit 1: Cursor Enabled</dt>
	 *   <dd>If set the caret is drawn whenever the field is focused</dd>
	 *   
	 *   <dt>bit 2: Cursor Visible</dt>
	 *   <dd>Set after caret movement, keeps the caret shown</dd>
	 *   
	 *   <dt>bit 3: Cursor Blink</dt>
	 *   <dd>Blink phase, toggled by the blink timer</dd>
	 *   
	 *   <dt>bit 4: Secure mode</dt>
	 *   <dd>If true text is masked on screen (for e.g. Password inputs)</dd>
	 *   
	 *   <dt>bit 5: Show modes</dt>
	 *   <dd>True if mode icons are shown</dd>
	 *   
	 *   <dt>bit 6: Auto select mode</dt>
	 *   <dd>If true the mode is reselected on focus and when the screen bounds change</dd>
	 *   
	 *   <dt>bit 7: Attached</dt>
	 *   <dd>True if the active mode is attached to this field</dd>
	 *   
	 *   <dt>bit 8: Dragged</dt>
	 *   <dd>True if a pointer drag left the initial press area</dd>
	 * </dl>
	 */
	public short flags12;

	/**
	 * Input mode indicator icons, indexed by the input mode combined with the
	 * state flags.
	 */
	public LayoutGrid trailingIcons;

	/**
	 * Icons displayed at the leading edge of the text input, indexed by state flags.
	 */
	public LayoutGrid leadingIcons;

	/**
	 * Image panel showing the current leading icon.
	 */
	public ImagePanel iconView;

	/** Text to display when field is empty. Default empty string. */
	public String hint;

	/** Text alignment. Default 2. */
	public byte justify;

	/** Buffer of text. Default empty. */
	public StringBuffer textBuffer;

	/**
	 * Caret position which indicates the cursor position in the text buffer
	 */
	public int caretPos;

	/** Selection length in characters. */
	public int selLength;

	/**
	 * Index of the first visible character in the text buffer. This may differ
	 * from the caret position when the text has been scrolled.
	 */
	public int viewStart;

	/**
	 * If isSecure() is true, the char used for masking text.
	 * Default 0x2022 (BULLET).
	 */
	public char maskChar;

	/** The font used to render text. */
	public Font font;

	/** Color table for the text, indexed by state flags. */
	public ColorTable palette;

	/**
	 * Color used to draw the hint when the field is empty
	 */
	public int fallbackColor;

	/**
	 * Set when the field gains focus; cleared by the first key other than -3 or -4.
	 * While set, a -5 key is swallowed.
	 */
	public boolean firstFocus = true;

	/**
	 * The active input mode for this field. Defaults to the first focusable
	 * default mode.
	 */
	public CommandBar2 activeMode;

	/**
	 * The input mode used when the screen layout is not in alternate mode.
	 * Defaults to `1`.
	 */
	public byte inputMode;

	/**
	 * The input mode used when the screen layout is in alternate mode.
	 * Defaults to `1`.
	 */
	public byte touchInputMode;

	/**
	 * Receives text change and focus loss notifications.
	 */
	public BrowserTextPanel listener;

	/** Caret position rectangle. */
	public Rect caretRect = new Rect();

	/** Computed text drawing area (between leading and trailing icons). */
	public Rect textArea = new Rect();

	/** Position rectangle for trailing icons. */
	public Rect trailingRect = new Rect();

	/**
	 * Painter used for the background when isPaintBackground() is true.
	 */
	private Decoration focusPainter;

	/**
	 * Area around the last pointer press inside the text area. Set in onPress(),
	 * reset in onPointerEvent(). Can be null.
	 */
	private Rect lastPointer;

	/**
	 * The default input modes, lazily created. The first focusable one is used.
	 */
	private static CommandBar2[] modes;

	/**
	 * Returns true.
	 */
	public final boolean clipsChildren() {
		return true;
	}

	public TextInputField() {
		leadingIcons = new LayoutGrid(1);
		iconView = new ImagePanel();
		addChild(iconView);

		textBuffer = new StringBuffer();
		hint = "";
		// Bit 1 enables the cursor and bit 6 turns on automatic mode selection.
		flags12 |= 2;
		flags12 |= 0x40;
		trailingIcons = new LayoutGrid(4);
		justify = 2;
		palette = new ColorTable(1);
		maskChar = '\u2022';
		inputMode = 1;
		touchInputMode = 1;
		// Passing null picks the default mode. The field is not focused yet, so nothing is
		// attached.
		switchMode(null);

		font = FontCache.getInstance().getFont(0, 0);
		EventBus.getInstance().addListener(this, "mobile.ui.screen.bounds.didChange");

	}

	private static CommandBar2 selectDefaultMode() {
		// The mode list is built once and shared by all fields. Its order is the priority, and the
		// first focusable mode wins.
		if (TextInputField.modes == null) {
			CommandBar2 textInput = null;
			textInput = TextInputPanel.getInstance();

			TextInputField.modes = new CommandBar2[] {
					KeyHandler.getInstance(),
					KeyMapInput.getInstance(),
					textInput,
			};
		}

		for (int i = 0; i < TextInputField.modes.length; ++i) {
			if (TextInputField.modes[i].isFocusable()) {
				return TextInputField.modes[i];
			}
		}

		return null;
	}

	/**
	 * True if the input mode is picked automatically (on focus and when the
	 * screen bounds change).
	 */
	private boolean isAutoSelect() {
		if ((flags12 & 64) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Switches to a new CommandBar-based input mode for the field. Detaches the
	 * previous mode (if focused), attaches the new one, creates default mode
	 * indicator icons if needed, and lays out the field.
	 */
	private void switchMode(CommandBar2 mode) {
		// A null argument always goes on to reselect the default mode, even if it is the current
		// one.
		if (mode != null && this.activeMode == mode) {
			return;
		}

		boolean wasFocused = isFocused();
		boolean wasActive = false;

		if (wasFocused) {
			wasActive = this.activeMode.isActive();
			detachMode();
		}

		trailingIcons.clear();
		this.activeMode = mode;

		// selectDefaultMode can return null when no mode is focusable, and isActive below would
		// then have no object to call.
		if (this.activeMode == null) {
			this.activeMode = selectDefaultMode();
		}

		boolean isActive = this.activeMode.isActive();

		if (!isActive) {
			// Fill the indicator icons for each of the four input modes, normal and state 256
			for (int i = 0; i < 4; ++i) {
				LayoutGrid grid;
				if ((grid = CommandBar2.createDefault()) != null) {
					trailingIcons.setCell(grid.getCell(0, true), i | 0);
					trailingIcons.setCell(grid.getCell(256, true), i | 0x100);
				}
			}
		}

		if (wasFocused) {
			// Only a change in the mode's active state needs work. A mode that became active takes
			// over input, so the caret blink stops. One that became inactive is attached and the
			// blink restarts. If it stays inactive it is just reattached, because detachMode ran
			// above.
			if (wasActive ^ isActive) {
				if (isActive) {
					stopBlink();
				} else {
					attachMode();
					startBlink();
				}
			} else if (!isActive) {
				attachMode();
			}
		}

		requestLayout();
		repaint();
	}

	/**
	 * Getter for the input mode of the field, chosen by whether the screen layout
	 * is in alternate mode (`ScreenLayout.isAlternateMode()`)
	 */
	public final int getInputMode() {
		ScreenLayout screenLayout = ScreenLayout.getInstance();
		if (screenLayout.isAlternateMode()) {
			return this.touchInputMode;
		} else {
			return this.inputMode;
		}
	}

	/**
	 * Setter for the input mode of the field, chosen by whether the screen layout
	 * is in alternate mode (`ScreenLayout.isAlternateMode()`)
	 */
	public final void setInputMode(int mode) {
		if (getInputMode() == mode) {
			return;
		}

		// The stored mode is clamped to [0, 3]
		byte clamped = (byte) Math.max(Math.min(mode, 3), 0);

		ScreenLayout screenLayout = ScreenLayout.getInstance();
		if (screenLayout.isAlternateMode()) {
			this.touchInputMode = clamped;
		} else {
			this.inputMode = clamped;
		}

		if (this.isFocused()) {
			this.activeMode.setInputMode(mode);
		}

		requestLayout();
		repaint();
	}

	public final void setIcons(LayoutGrid icons) {
		this.leadingIcons.copyFrom(icons);
		Bitmap image = (Bitmap) this.leadingIcons.getCell(this.stateFlags & ~0xF, true);
		this.iconView.setImage(image);
		requestLayout();
	}

	private int paletteColor(int param) {
		return this.palette.getColor(param, false);
	}

	private void setPalette(ColorTable param) {
		this.palette = param;
		this.repaint();
	}

	private void setFallbackColor(int param) {
		if (this.fallbackColor != param) {
			this.fallbackColor = param;
			this.repaint();
		}
	}

	/**
	 * Sets the background painter for state 256 or state 0.
	 */
	private void setPainter(Decoration chrome, int stateMask) {
		// Only states 256 and 0 are stored; any other mask just repaints.
		if (stateMask == 256) {
			this.focusPainter = chrome;
		} else if (stateMask == 0) {
			this.border = chrome;
		}
		repaint();
	}

	public final void activate() {
		if (this.activeMode.isActive()) {
			attachMode();
			return;
		}
		if (!isFocused()) {
			focus(true);
		}
	}

	/**
	 * Reads the text from the field
	 */
	public final String copyText() {
		return this.textBuffer.toString();
	}

	public final void setText(String newText) {
		// Null and empty text both give an empty buffer. Selection and scroll are reset before the
		// caret is moved to 0.
		if (StringUtils.isNotEmpty(newText)) {
			this.textBuffer = new StringBuffer(newText);
		} else {
			this.textBuffer = new StringBuffer();
		}

		selLength = 0;
		this.viewStart = 0;
		setCaret(0);
		this.repaint();
	}

	public final void setHint(String newHint) {
		// Compares references. A null hint is stored as "" so later reads never see null.
		if (this.hint != newHint) {
			this.hint = newHint != null ? newHint : "";
			if (this.textBuffer.length() == 0) {
				this.repaint();
			}
		}
	}

	private void setFont(Font newFont) {
		// Only apply font changes when required
		if (this.font != newFont) {
			this.font = newFont;
			this.requestLayout();
			this.repaint();
		}
	}

	public final void onStateChanged(int stateBits, int change) {
		super.onStateChanged(stateBits, change);

		if (!this.leadingIcons.isEmpty()) {
			Bitmap image = this.leadingIcons.getCell(stateBits, true);
			this.iconView.setImage(image);
		}

	}

	public final Dimension constrainSize(Dimension constraint) {
		Dimension constrainedSize = new Dimension(0, 0);
		Padding insets = getInsets();

		// A zero width means "measure the content". The width is leading icons + 4 px gap (only if
		// icons exist) + text width + trailing icons + 4, then insets. For example 16 + 4 + 40 +
		// 10 + 4 = 74 before insets.
		if (constraint.width == 0) {
			constrainedSize.width += this.leadingIcons.getMinimumWidth();

			if (constrainedSize.width > 0) {
				constrainedSize.width += 4;
			}

			constrainedSize.width += this.font.stringWidth(this.getDisplayText());

			constrainedSize.width += this.trailingIcons.getMinimumWidth();
			constrainedSize.width += 4;

			if (constrainedSize.width > 0) {
				constrainedSize.width += insets.getWidth();
			}
		} else {
			constrainedSize.width = constraint.width;
		}

		int heightLeading = this.leadingIcons.getMinimumHeight();
		int heightFont = this.font.getHeight();
		int heightTrailing = this.trailingIcons.getMinimumHeight();

		int heightContent = Math.max(
				Math.max(heightLeading, heightFont),
				heightTrailing);

		constrainedSize.height = heightContent;
		if (constrainedSize.height > 0) {
			constrainedSize.height += insets.getHeight();
		}

		// The height is clamped to a positive constraint, but the width is taken as given.
		if (constraint.height > 0 && constrainedSize.height > constraint.height) {
			constrainedSize.height = constraint.height;
		}

		return constrainedSize;
	}

	/**
	 * Handler for notification events. Reacts to the screen bounds change
	 * notification.
	 *
	 * @param name Name of notification
	 * @param arg1 First notification argument
	 * @param arg2 Second notification argument
	 */
	public final void onNotification(String name, Object arg1, Object arg2) {
		if (name == "mobile.ui.screen.bounds.didChange") {
			this.onBoundsChanged();
		}
	}

	/**
	 * Called when the screen bounds change; reselects the input mode if
	 * automatic selection is enabled.
	 * **/
	private void onBoundsChanged() {
		if (!this.isAutoSelect()) {
			return;
		}
		CommandBar2 newMode = TextInputField.selectDefaultMode();
		if (newMode != this.activeMode) {
			this.switchMode(newMode);
		}
	}

	public final void layout() {
		Rect contrentBounds = this.getContentBounds();
		int leftInset = 0;
		int topInset = 0;
		int rightInset = 0;
		int bottomInset = 0;
		int leadingWidth = this.leadingIcons.getMinimumWidth();
		int leadingHeight = this.leadingIcons.getMinimumHeight();

		int imageX = contrentBounds.x + leftInset;
		int imageY = contrentBounds.y + (contrentBounds.height - leadingHeight) / 2;
		this.iconView.setBounds(imageX, imageY, leadingWidth, leadingHeight);
		this.trailingRect.width = this.trailingIcons.getMinimumWidth();
		this.trailingRect.height = this.trailingIcons.getMinimumHeight();
		this.trailingRect.x = Math.max(contrentBounds.width - this.trailingRect.width, 0);
		this.trailingRect.y = contrentBounds.y + (contrentBounds.height - this.trailingRect.height) / 2;
		// The text width is what is left after each present icon and its 4 px gap. For example 120
		// - (10 + 4) - (16 + 4) = 86, and it never goes below 0.
		int availableWidth = contrentBounds.width;
		if (this.trailingRect.width > 0) {
			availableWidth -= this.trailingRect.width;
			availableWidth -= 4;
		}

		if (leadingWidth > 0) {
			availableWidth -= leadingWidth;
			availableWidth -= 4;
		}

		this.textArea.width = Math.max(availableWidth, 0);
		this.textArea.height = this.font.getHeight();

		this.textArea.x = contrentBounds.x + leftInset;

		if (leadingWidth > 0) {
			this.textArea.x += leadingWidth;
			this.textArea.x += 4;
		}

		// The single text line is centred vertically when there is room, otherwise it is
		// top-aligned.
		if (contrentBounds.height > this.textArea.height) {
			this.textArea.y = contrentBounds.y + (contrentBounds.height - this.textArea.height) / 2;
		} else {
			this.textArea.y = contrentBounds.y + topInset;
		}

		// After a resize the caret may fall outside the new text area, so the view is rescrolled
		// before the caret rectangle is recomputed.
		if (this.isFocused() && (this.caretRect.x < this.textArea.x || this.caretRect.x >= this.textArea.getRight())) {
			this.scrollToCaret();
		}

		this.updateCaretRect();
	}

	/**
	 * @return the field value (masked if secure) if its length is greater than zero,
	 *         else the hint when not focused, else an empty string
	 */
	private String getDisplayText() {
		String displayText = "";
		// An empty field shows the hint only while unfocused, so a focused empty field shows
		// nothing but the caret.
		if (this.textBuffer.length() > 0) {
			if (!this.isSecure()) {
				displayText = this.textBuffer.toString();
			} else {
				displayText = this.getMaskedText();
			}
		} else {
			if (!this.isFocused() && this.hint != null) {
				displayText = this.hint;
			}
		}
		return displayText;
	}

	/**
	 * Masks the text like a password; only the selected characters are shown.
	 * 
	 * @return the masked text
	 */
	private String getMaskedText() {
		StringBuffer textBuf = this.textBuffer;
		int len = textBuf.length();
		int sel = this.selLength;
		int cpos = this.caretPos;
		char mask = this.maskChar;
		StringBuffer masked = new StringBuffer(len);
		int i;
		// Only the characters in [caretPos, caretPos + selLength) stay readable and every other
		// one becomes maskChar. For example "abcd" with caret 1 and selection 2 shows "•bc•".
		for (i = 0; i < cpos; ++i) {
			masked.append(mask);
		}

		while (i < cpos + sel) {
			masked.append(textBuf.charAt(i));
			++i;
		}

		while (i < len) {
			masked.append(mask);
			++i;
		}

		return masked.toString();
	}

	/**
	 * Sets the Caret (cursor position), marks its old and new rectangle areas as dirty
	 */
	private void setCaret(int newPos) {
		this.repaintRect(this.caretRect);
		// The position is clamped to [0, length], so callers may pass out-of-range values such as
		// caretPos - 1 at the start.
		if (newPos < 0) {
			this.caretPos = 0;
		} else if (newPos > this.textBuffer.length()) {
			this.caretPos = this.textBuffer.length();
		} else {
			this.caretPos = newPos;
		}

		this.selLength = 0;
		scrollToCaret();
		updateCaretRect();
		this.repaintRect(this.caretRect);
	}

	private void scrollToCaret() {
		// With no text width yet (before layout) the fitting loop below would make no progress, so
		// scrolling is skipped.
		if (this.textArea.width == 0) {
			return;
		}

		// Widths are measured on the display text, so in secure mode they follow the mask
		// characters, not the real ones.
		String displayText = this.getDisplayText();
		int caretLeft = this.font.substringWidth(displayText, 0, this.viewStart);
		// Calculate pixel width from start of text to caret position
		int caretPixel = this.font.substringWidth(displayText, 0, this.caretPos);
		// Calculate pixel width from start of text to caret position + selection
		// length/span
		int caretRight = this.selLength > 0 ? this.font.substringWidth(displayText, 0, this.caretPos + this.selLength)
				: caretPixel;

		int offset = caretLeft;
		int area = this.textArea.width - 1;
		// If the caret and the end of the selection already lie inside the visible width, the view
		// start is kept.
		if (caretPixel >= offset && caretRight < offset + area) {
			return;
		}

		// Walk the text in chunks that each fit the area width. The view starts at the first chunk
		// whose end reaches caretPos + selLength. For example, with 10 characters per chunk and
		// the caret at 23, the view starts at 20.
		int currentPixelPos = 0;
		while (true) {
			int textLength = TextWrapper.fitWidth(area, this.font, displayText, currentPixelPos);
			if (currentPixelPos + textLength >= this.caretPos + this.selLength) {
				this.viewStart = currentPixelPos;
				this.repaintRect(this.textArea);
				return;
			}

			// When a selection starts inside this chunk, the next chunk starts at the caret so the
			// selection's start stays visible.
			if (this.selLength > 0 && currentPixelPos < this.caretPos
					&& currentPixelPos + textLength > this.caretPos) {
				currentPixelPos = this.caretPos;
			} else {
				currentPixelPos += textLength;
			}
		}

	}

	/**
	 * Inserts the given text at the caret.
	 */
	public final void insert(String text) {
		this.insertText(text, false);
	}

	/**
	 * Inserts the given text at the caret and selects it
	 */
	public final void insertSelected(String text) {
		this.insertText(text, true);
	}

	private void insertText(String text, boolean isSelected) {
		int length;
		length = text.length();

		// If there is nothing to insert and nothing selected, the call does nothing. An empty
		// insert still deletes a selection.
		if (length == 0 && this.selLength == 0) {
			return;
		}

		// Selected text is replaced by the new text.
		if (this.selLength > 0) {
			this.textBuffer.delete(this.caretPos, this.caretPos + this.selLength);
			this.selLength = 0;
		}

		if (length > 0) {
			this.textBuffer.insert(this.caretPos, text);
			if (!isSelected) {
				this.setCaret(this.caretPos + length);
				this.notifyChange(text);
			} else {
				this.selLength = length;
				this.scrollToCaret();
			}
		}

		this.repaintRect(this.textArea);
	}

	/**
	 * Commits the selected text: moves the caret past it and notifies the listener.
	 */
	public final void cutSelection() {
		if (this.selLength <= 0) {
			return;
		}

		String buf = this.textBuffer.toString();
		// The committed text is taken before setCaret clears the selection.
		String cut = buf.substring(this.caretPos, this.caretPos + this.selLength);
		this.setCaret(this.caretPos + this.selLength);
		this.notifyChange(cut);
		this.repaintRect(this.textArea);
	}

	private void notifyChange(String event) {
		if (this.listener != null) {
			this.listener.onTextChanged(this, event);
		}
	}

	public final void performAction(int action, Object arg) {
		switch (action) {
			case 0: {
				this.moveRight();
				break;
			}
			case 1: {
				this.moveLeft();
				break;
			}
			case 2: {
				this.sendPrevious();
				break;
			}
			case 3: {
				this.sendNext();
				break;
			}
			case 4: {
				this.deleteBackward();
				break;
			}
			case 5: {
				this.fireAction();
				break;
			}
			case 6: {
				this.dispatchKey((Event) arg);
				break;
			}
			case 7: {
				this.cycleInputMode();
				break;
			}
		}
	}

	public final void clear() {
		this.setText(null);
	}

	private void dispatchKey(Event parameter) {
		switch (parameter.type) {
			case 1: {
				super.dispatchCommand(parameter);
				break;
			}
			case 2: {
				super.dispatchInput(parameter);
				break;
			}
		}
	}

	/**
	 * Triggers a confirmation.
	 */
	private void fireAction() {
		// If the component is disabled ignore the event
		if (!this.isEnabled()) {
			return;
		}

		// Leave editing before firing the action
		this.unfocus();
		if (this.action != null) {
			this.dispatch(this.action, this.target, this);
		}
	}

	private void sendPrevious() {
		super.dispatchCommand(new Event(1, -1, 0, false));

	}

	private void sendNext() {
		super.dispatchCommand(new Event(1, -2, 0, false));

	}

	private void moveLeft() {
		if (this.caretPos == 0) {
			this.setCursorVisible(false);
			return;
		}
		this.setCaret(this.caretPos - 1);
		this.setCursorVisible(true);
	}

	private void moveRight() {
		int length;

		// At either end the caret does not move and is no longer pinned visible.
		if ((length = this.textBuffer.length()) == 0 || this.caretPos == length) {
			this.setCursorVisible(false);
			return;
		}
		this.setCaret(this.caretPos + 1);
		this.setCursorVisible(true);
	}

	private void deleteBackward() {
		if (this.caretPos == 0) {
			this.setCursorVisible(false);
			return;
		}

		this.textBuffer.deleteCharAt(this.caretPos - 1);
		// Keeps the view start inside the shortened text. Otherwise the view could begin past the
		// end.
		if (this.viewStart >= this.textBuffer.length()) {
			this.viewStart = 0;
		}
		this.setCaret(this.caretPos - 1);

		this.notifyChange("");
		this.setCursorVisible(true);
		this.repaintRect(this.textArea);
	}

	private void cycleInputMode() {
		byte mode;
		boolean isAlternateMode = ScreenLayout.getInstance().isAlternateMode();
		mode = isAlternateMode ? this.touchInputMode : this.inputMode;
		// Steps through modes 0 to 3 and wraps 3 back to 0, storing into the slot for the current
		// layout.
		if (++mode >= 4) {
			mode = 0;
		}
		if (isAlternateMode) {
			this.touchInputMode = mode;
		} else {
			this.inputMode = mode;
		}

		// Delegate to the active mode attached to the text input
		if (this.isFocused()) {
			this.activeMode.setInputMode(mode);
		}
		this.requestLayout();
		this.repaint();
	}

	/**
	 * Returns the text in the field
	 */
	public final String getText() {
		return this.textBuffer.toString();
	}

	/**
	 * Returns the hint
	 */
	public final String getHint() {
		return this.hint;
	}

	/**
	 * Whether input is masked in the field.
	 */
	public final boolean isSecure() {
		if ((flags12 & 0x10) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Set whether input is masked in the field.
	 */
	public final void setSecure(boolean isSecure) {
		short prev = this.flags12;
		// Repaints only when the secure bit actually changes.
		short flags = isSecure ? (short) (prev | 0x10) : (short) (prev & ~0x10);
		if ((this.flags12 ^ flags) != 0) {
			this.flags12 = flags;
			this.repaint();
		}
	}

	/**
	 * Attach the active mode to the field
	 */
	private void attachMode() {
		// Bit 7 guards against attaching twice, so onShow runs only once per attachment.
		if (this.isAttached2()) {
			return;
		}
		this.activeMode.editor = this;
		this.activeMode.setInputMode(this.getInputMode());
		this.activeMode.onShow();

		short prev = this.flags12;
		this.flags12 = (short) (prev | 0x80);
	}

	/**
	 * Detached the active mode from the field
	 */
	private void detachMode() {
		// Guards against detaching twice, so onHide runs only once per attachment.
		if (!this.isAttached2()) {
			return;
		}
		this.activeMode.onHide();
		this.activeMode.editor = null;

		short prev = this.flags12;
		this.flags12 = (short) (prev & ~0x80);
	}

	/**
	 * Whether the activeMode is attached to the text field
	 */
	private boolean isAttached2() {
		if ((flags12 & 0x80) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the field is focused
	 */
	private boolean isFocused() {
		if ((flags12 & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Focuses the field if it is enabled and not yet focused. If automatic mode
	 * selection is enabled the `activeMode` is reselected.
	 */
	public final void focus(boolean auto) {
		if (!this.isEnabled() || this.isFocused()) {
			return;
		}
		// Focusing clears the pinned-visible bit and puts the caret after the last character.
		this.firstFocus = true;

		short prev = this.flags12;
		this.flags12 = (short) (prev | 1);
		prev = this.flags12;
		this.flags12 = (short) (prev & ~4);
		// With automatic selection the mode is reselected before attaching, because it can differ
		// after layout or bounds changes.
		if ((this.flags12 & 0x40) != 0) {
			this.switchMode(TextInputField.selectDefaultMode());
		}

		this.setCaret(this.textBuffer.length());
		// An active mode handles input itself, so only an inactive one is attached and given a
		// blinking caret.
		if (!this.activeMode.isActive()) {
			this.attachMode();
			this.startBlink();
		}
	}

	public final void unfocus() {
		if (!this.isFocused()) {
			return;
		}

		short prev = this.flags12;
		this.flags12 = (short) (prev & ~1);

		prev = this.flags12;
		this.flags12 = (short) (prev & ~4);

		// The blink only runs for inactive modes, matching focus().
		if (!this.activeMode.isActive()) {
			this.stopBlink();
		}

		// The mode is detached before the listener is told, so the listener sees an unattached
		// field.
		this.detachMode();
		this.notifyFocusLost();
	}

	private void notifyFocusLost() {
		if (this.listener != null) {
			this.listener.onTextCleared(this);
		}
	}

	public final void onHidden() {
		this.unfocus();
	}

	public final void onChildAdded(BaseWidget widget) {
		if (widget != null) {
			return;
		}
		this.unfocus();
	}

	private void startBlink() {
		// Ticks first after 600 ms and then every 600 ms. Bit 3 starts set, so the caret is
		// visible at once.
		this.blinkTimer = new TimedEntry(600L, 600L, this);
		GameMidlet.getInstance().postEvent(this.blinkTimer);

		short prev = this.flags12;
		this.flags12 = (short) (prev | 8);
	}

	private void stopBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.invalidate();
			this.blinkTimer = null;
		}
		this.repaintRect(this.caretRect);
	}

	public final void onFrame(TimedEntry frameEvent, long frameData) {
		if (frameEvent != this.blinkTimer) {
			return;
		}
		// Bit 3 flips every 600 ms. Only the caret is repainted, and only when there is no
		// selection, because the caret is not drawn while text is selected.
		this.flags12 = (short) (this.flags12 ^ 8);
		if (this.selLength == 0) {
			this.repaintRect(this.caretRect);
		}
	}

	/**
	 * Whether the cursor is enabled
	 */
	private boolean isCursorEnabled() {
		if ((this.flags12 & 2) != 0) {
			return true;
		}
		return false;
	}

	private void setCursorVisible(boolean isVisible) {
		short prev = this.flags12;

		// Repaints only when bit 2 actually changes.
		short flags = isVisible ? (short) (prev | 4) : (short) (prev & ~4);
		if ((this.flags12 ^ flags) != 0) {
			this.flags12 = flags;
			this.repaintRect(this.caretRect);
		}

	}

	private int getCursorColor() {
		// The state-256 palette colour is used while the focus background is painted, so the caret
		// contrasts with it.
		return this.isPaintBackground() ? this.paletteColor(256) : this.paletteColor(0);
	}

	/**
	 * Updates the caret's rectangle position
	 */
	private void updateCaretRect() {
		Rect caretRect = this.caretRect;
		String buf = this.getDisplayText();
		caretRect.y = this.textArea.y + 1;
		caretRect.x = this.textArea.x;
		// The caret x is the pixel width of the visible text from viewStart up to the caret.
		caretRect.x += this.font.substringWidth(buf, this.viewStart, this.caretPos - this.viewStart);
		caretRect.width = 1;
		caretRect.height = this.textArea.height - 2;
	}

	/**
	 * Fills the given caret's rectangle with this color if blink is set
	 */
	private static void fillCaret(Graphics graphics, Rect caretRect, int color, boolean blink) {
		if (!blink) {
			return;
		}

		graphics.setColor(color);
		graphics.fillRect(caretRect.x, caretRect.y, caretRect.width, caretRect.height);
	}

	private static int getSelectionColor() {
		return -256;
	}

	/**
	 * Fetches the current Selection area
	 */
	private Rect getSelectionRect() {
		Rect selRect = new Rect();
		String buf = this.getDisplayText();
		selRect.y = this.textArea.y + 1;
		selRect.x = this.textArea.x;
		// If the selection starts before the first visible character, the highlight begins at the
		// text area's left edge and covers only the visible part.
		if (this.caretPos > this.viewStart) {
			selRect.x += this.font.substringWidth(buf, this.viewStart, this.caretPos - this.viewStart);
			selRect.width = this.font.substringWidth(buf, this.caretPos, this.selLength);
		} else {
			selRect.width = this.font.substringWidth(buf, this.viewStart,
					this.caretPos + this.selLength - this.viewStart);
		}

		selRect.height = this.textArea.height - 2;
		return selRect;
	}

	private static void fillRect(Graphics graphics, Rect rect, int color) {
		graphics.setColor(color);
		graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Focuses the field, if it is interactive, when it becomes the key view
	 */
	public final boolean acquireFocus() {
		if (this.isInteractive()) {
			this.focus(false);
			return true;
		}
		return false;
	}

	/**
	 * Unfocuses the field when it stops being the key view, if CommandChain allows it
	 */
	public final boolean releaseFocus() {
		if (!CommandChain.isEnabledDefault()) {
			return false;
		}

		this.unfocus();
		return true;
	}

	/**
	 * If the field is focused, send the event to the active mode; otherwise use
	 * the default handling.
	 */
	public final void dispatchCommand(Event event) {
		if (this.isFocused()) {
			if (!this.activeMode.isActive()) {
				boolean firstFocus = this.firstFocus;
				int keyCode = event.keyCode;
				if (keyCode != -3 && keyCode != -4) {
					this.firstFocus = false;
				}

				// The first -5 after gaining focus is swallowed when there is no action, or when
				// the mode has a large mode, so the key that focused the field does not also fire.
				// Keys -3 and -4 leave the flag set, so moving first does not use up this grace.
				if (keyCode == -5 && firstFocus && (this.action == null || this.activeMode.hasLargeMode())) {
					return;
				}
			} else {
				// Unmodified events other than -5 get the default handling
				if (!event.hasModifier() && event.keyCode != -5) {
					super.dispatchCommand(event);
					return;
				}
				this.attachMode();
			}

			this.activeMode.onEvent(event);
		} else {
			super.dispatchCommand(event);

		}

	}

	/**
	 * Default handler for a key. If the field is focused and its mode is not
	 * active the key goes to the mode, otherwise to the default handler
	 */
	public final void dispatchInput(Event key) {
		if (this.isFocused() && !this.activeMode.isActive()) {
			this.activeMode.onEvent(key);
			this.setCursorVisible(false);
			return;
		}
		super.dispatchInput(key);
	}

	/**
	 * Default handler for touch screen press. If the component is focused, the
	 * press is inside the text area and its mode is not active, the press area is
	 * recorded and the caret is moved to the pressed position.
	 */
	public final void onPress(Point pos) {
		if (!this.isFocused()) {
			return;
		}
		if (!this.textArea.containsPoint(pos)) {
			return;
		}
		if (this.activeMode.isActive()) {
			return;
		}

		// The press area is a square around the point sized by the repeat delay, so small jitter
		// does not count as a drag.
		int fuzz = Event.getRepeatDelay();
		this.lastPointer = new Rect(pos, fuzz);

		short prev = this.flags12;
		this.flags12 = (short) (prev & ~256);
		int off = this.caretIndexAt(pos);
		this.setCaret(off);
		this.setCursorVisible(true);
	}

	/**
	 * Default handler for touch screen drag events. Moves the caret to the drag
	 * position; once the drag leaves the pressed area, scrolling is disabled.
	 */
	public final void onDrag(Point pos, boolean isDrag) {
		if (!isDrag) {
			return;
		}
		if (!this.isFocused()) {
			return;
		}
		if (this.activeMode.isActive()) {
			return;
		}

		if (this.lastPointer == null) {
			return;
		}
		if (!this.textArea.containsPoint(pos)) {
			return;
		}

		// Bit 8 is set once per press, when the pointer first leaves the press area. From then on
		// the container's scrolling is off, so the drag moves the caret.
		boolean flag = (this.flags12 & 256) != 0;
		if (!flag && !this.lastPointer.containsPoint(pos)) {
			this.flags12 |= 256;
			this.getOwnerPanel().setScrollable(false);
		}

		int off = this.caretIndexAt(pos);
		this.setCaret(off);
	}

	/**
	 * Default handler for pointer release. Re-enables scrolling and, if the field
	 * is focused and its mode not active, moves the caret to the position.
	 */
	public final void onPointerEvent(Event event, Point pos, boolean pressed, boolean parentHandled) {
		// Any pointer release re-enables scrolling and forgets the press area, even when the rest
		// of the handler returns early.
		this.setCursorVisible(false);
		this.getOwnerPanel().setScrollable(true);
		this.lastPointer = null;

		if (!pressed) {
			return;
		}
		if (parentHandled) {
			return;
		}
		if (!this.isFocused()) {
			return;
		}
		if (this.activeMode.isActive()) {
			return;
		}
		if (!this.textArea.containsPoint(pos)) {
			return;
		}

		int off = this.caretIndexAt(pos);
		this.setCaret(off);
	}

	/**
	 * Default handler for touch screen event inside the text area. Attaches the
	 * mode if it is active, otherwise focuses the field
	 */
	public final void onDragEvent(Event event, Point pos, boolean dragEvent) {
		if (!this.textArea.containsPoint(pos)) {
			return;
		}

		if (this.activeMode.isActive()) {
			this.attachMode();
		} else {
			if (!this.isFocused()) {
				this.focus(true);
			}
		}
	}


	/**
	 * Returns the character index at the given pixel position.
	 */
	private int caretIndexAt(Point pos) {
		String buf = this.getDisplayText();
		int dx = pos.x - this.textArea.x;

		// Adding the width of the scrolled-off prefix makes the fit count an index into the whole
		// text rather than into the visible part.
		if (this.viewStart > 0) {
			dx += this.font.substringWidth(buf, 0, this.viewStart);
		}

		int pos2 = TextWrapper.fitWidth(dx, this.font, buf, 0);
		return pos2;
	}

	public final void paintContent3(Graphics g, Rect clip) {
		short flags = this.stateFlags;
		boolean focused = this.isFocused();
		String buf = this.getDisplayText();

		// Mode icons are drawn only when bit 5 is set and the field is focused. The cell index
		// combines the input mode with the state flags.
		if ((this.flags12 & 0x20) != 0 && this.isFocused()) {
			int modeFlags = this.getInputMode() | flags;
			Bitmap indicator = this.trailingIcons.getCell(modeFlags, true);
			if (indicator != null) {
				indicator.paintAligned(g, this.trailingRect.x, this.trailingRect.y, this.trailingRect.width, this.trailingRect.height, 3);
			}

		}

		if (focused && this.selLength > 0) {
			TextInputField.fillRect(g, this.getSelectionRect(), TextInputField.getSelectionColor());
		}

		int color;
		// An empty field draws the hint in the fallback colour. A fully transparent colour skips
		// text drawing.
		if (this.textBuffer.length() > 0) {
			color = this.palette.getColor(flags, true);
		} else {
			color = this.fallbackColor;
		}

		if (ColorUtil.alpha(color) > 0) {
			g.setColor(color);
			TextRenderer.drawInBox(buf, this.viewStart, buf.length() - this.viewStart, this.textArea.x, this.textArea.y, this.textArea.width, g, this.font, 0);
		}

		boolean show = (this.flags12 & 4) != 0;
		// The caret is painted only while focused with no selection, and only if the cursor is
		// enabled or has been pinned visible.
		if (focused && this.selLength == 0 && (show || this.isCursorEnabled())) {
			int cursorColor = this.getCursorColor();
			// The caret is shown if either the pinned-visible bit (4) or the blink phase bit (8)
			// is set, so it stays solid right after caret movement.
			boolean blink = (this.flags12 & 12) != 0;
			TextInputField.fillCaret(g, this.caretRect, cursorColor, blink);
		}

	}

	public final void paintBorder(Graphics g, Rect clip) {
		// The focus painter replaces the border painter while the background is painted. Neither
		// is painted if it is null.
		if (this.isPaintBackground()) {
			if (this.focusPainter != null) {
				this.focusPainter.paint(g, 0, 0, this.width, this.height);
			}
		} else if (this.border != null) {
			this.border.paint(g, 0, 0, this.width, this.height);
		}

	}

	public final void applyStyleState() {
		super.applyStyleState();
		this.setPainter(styleState.getDecorationAt(256), 256);
		this.setFont(styleState.getFont());
		// PALETTE
		this.setPalette(styleState.getColorTable(-2147483643, 1, true));
		this.setFallbackColor(styleState.getIntFrom(-2147483620, false));

	}
}
