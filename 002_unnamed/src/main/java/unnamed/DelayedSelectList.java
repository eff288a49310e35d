package unnamed;

/**
 * Text field that dispatches its action once typing pauses for 800 ms, but only while active.
 */
public final class DelayedSelectList extends TextInputField implements TimerListener {
	private long delayMillis = 800;

	private boolean active;
	private StallTimer delayTimer;

	public DelayedSelectList() {
		lines = 3;
	}

	public final void setActive(boolean value) {
		if (active != value) {
			// update state
			active = value;

			// cancel delay
			if (!active) {
				cancelDelay();
			}
		}
	}

	private void startDelay() {
		delayTimer = new StallTimer(delayMillis, this);
		AppMidlet.getInstance().postEvent(delayTimer);
	}

	private void cancelDelay() {
		if (delayTimer != null) {
			delayTimer.invalidate();
			delayTimer = null;
		}
	}

	/**
	 * Each change restarts the delay, so only the last keystroke in a burst triggers a dispatch.
	 */
	public final void onTextChanged(TextEntry sender, String text) {
		super.onTextChanged(sender, text);

		if (!active) {
			return;
		}

		// remove any previous timer
		cancelDelay();

		// start timer
		startDelay();
	}

	public final void onTextCleared(TextEntry sender) {
		super.onTextCleared(sender);

		// stop any pending timer
		cancelDelay();
	}

	public final void onFrame(StallTimer sender, long now) {
		// Only the current delay timer dispatches; a cancelled timer has been replaced and falls
		// through to the base.
		if (sender == delayTimer) {
			dispatch(getAction(), getCommand(), this);
		} else {
			super.onFrame(sender, now);
		}
	}

	/**
	 * Any pending dispatch from before the field was shown is dropped.
	 */
	public final void onShow() {
		super.onShow();

		// clear any previous state
		cancelDelay();
	}

	public final void onChildAdded(InputLayer child) {
		super.onChildAdded(child);

		// stop any pending timer
		cancelDelay();
	}

	public final ArrayList createListeners() {
		ArrayList listeners = new ArrayList();

		MenuItem item = new MenuItem(InputLayer.getThemeManager().getSoftKeyName(-4), 6, 0, "mobile.browser.select", null);
		item.setFlagBits(0, 2);
		listeners.add(item);

		return listeners;
	}

	public final void applyStyleState() {
		super.applyStyleState();

		setTextListener(styleState.getTextListener(-2147483631, 1));
	}
}
