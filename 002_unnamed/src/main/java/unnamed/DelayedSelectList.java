/*
 * Text panel that, while active, dispatches its select command once text input has been idle for a
 * delay. Each text change cancels any pending timer and posts a fresh TimedEntry. When that exact
 * timer fires, the panel's action and command are dispatched. Clearing text, hiding, adding a
 * child or deactivating cancels the pending timer, so nothing fires afterwards.
 */
package unnamed;

public final class DelayedSelectList extends BrowserTextPanel implements FrameListener {
	/**
	 * Idle time in milliseconds. Typing again within 800 ms restarts the countdown, so only the
	 * last change leads to a dispatch.
	 */
	private long delayMillis = 800;

	private boolean active;
	/**
	 * Holds only the currently pending timer, or null when none is pending.
	 */
	private TimedEntry delayTimer;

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
		delayTimer = new TimedEntry(delayMillis, this);
		GameMidlet.getInstance().postEvent(delayTimer);
	}

	private void cancelDelay() {
		if (delayTimer != null) {
			delayTimer.invalidate();
			delayTimer = null;
		}
	}

	public final void onTextChanged(TextInputField sender, String text) {
		super.onTextChanged(sender, text);

		if (!active) {
			return;
		}

		// remove any previous timer
		cancelDelay();

		// start timer
		startDelay();
	}

	public final void onTextCleared(TextInputField sender) {
		super.onTextCleared(sender);

		// stop any pending timer
		cancelDelay();
	}

	public final void onFrame(TimedEntry sender, long now) {
		// The identity check separates the delay timer from timers the base class posts. A
		// cancelled timer was nulled here, so it can never match.
		if (sender == delayTimer) {
			dispatchCommand(getAction(), getCommand(), this);
		} else {
			super.onFrame(sender, now);
		}
	}

	public final void onHide() {
		super.onHide();

		// clear any previous state
		cancelDelay();
	}

	public final void onChildAdded(BaseWidget child) {
		super.onChildAdded(child);

		// stop any pending timer
		cancelDelay();
	}

	public final ObjectVector createListeners() {
		ObjectVector listeners = new ObjectVector();

		// Adds one select menu item bound to the browser select command, with flag bits applied
		// before it is returned.
		MenuItem item = new MenuItem(BaseWidget.getThemeManager().getSoftKeyName(-4), 6, 0, "mobile.browser.select", null);
		item.setFlagBits(0, 2);
		listeners.add(item);

		return listeners;
	}

	public final void applyStyleState() {
		super.applyStyleState();

		setTextListener(styleState.getUrlTable(-2147483631, 1));
	}
}
