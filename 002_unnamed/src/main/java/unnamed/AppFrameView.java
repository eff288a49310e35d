/*
 * Keeps a single frame widget as the only child managed here and sizes it to the screen layout's
 * main area. The bounds are reapplied whenever the frame is set, on every layout pass, and when
 * the frame-change notification arrives from the event bus, which the constructor subscribes to.
 */
package unnamed;

public class AppFrameView extends Window implements Committable {

	public BaseWidget frame;

	public AppFrameView() {
		super(1, 1000);
		EventBus.getInstance().addListener(this, "mobile.ui.app.frame.didChange");
		setStyle(Integer.MIN_VALUE);
	}

	public final void setFrame(BaseWidget frame) {
		// Only a change of frame swaps the child and repaints. Setting the same frame again
		// does nothing.
		if (this.frame != frame) {
			if (this.frame != null) {
				removeChild(this.frame);
			}
			this.frame = frame;
			if (this.frame != null) {
				// The bounds are applied before the frame is attached, so it is added already at
				// main-area size.
				updateFrameState();
				addChild(this.frame);
			}
			repaint();
		}
	}

	public final void layout2(Rect oldBounds) {
		super.layout2(oldBounds);

		updateFrameState();
	}

	public final void onNotification(String eventName, Object sender, Object context) {
		if (eventName == "mobile.ui.app.frame.didChange") {
			updateFrameState();
		}
	}

	private void updateFrameState() {
		if (frame != null) {
			ScreenLayout screen = ScreenLayout.getInstance();
			frame.setBounds(screen.getMainArea());
		}
	}
}
