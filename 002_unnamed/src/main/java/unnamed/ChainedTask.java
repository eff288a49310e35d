/*
 * Combines a new toolbar menu builder with a second builder supplied by the caller so that both
 * act as one builder. Build and config calls reach the first child and then the second. Resume and
 * dirty refresh run in the opposite order, second child first. Event handling stops at the first
 * child that accepts the event, so the second child is asked only when the first declines.
 */
package unnamed;

public final class ChainedTask extends MenuBuilder {
	private ToolbarMenuBuilder firstChild;
	private MenuBuilder secondChild;

	public ChainedTask(MenuBuilder next) {
		this(7, next);
	}

	private ChainedTask(int kind, MenuBuilder next) {
		super(kind);
		
		this.firstChild = new ToolbarMenuBuilder();
		this.secondChild = next;
	}

	/**
	 * Only the first child answers getValue and setTarget.
	 */
	public final Object getValue(MenuItem item) {
		return this.firstChild.getValue(item);
	}

	public final void build(Window window) {
		this.firstChild.build(window);
		this.secondChild.build(window);
	}

	/**
	 * Does nothing, so items passed here reach neither child.
	 */
	public final void buildItems(ObjectVector values, boolean[] flags, int count) {
	}

	public final void setTarget(MenuItem item) {
		this.firstChild.setTarget(item);
	}

	public final void onResume() {
		this.secondChild.onResume();
		this.firstChild.onResume();
	}

	public final void applyConfig(AppConfig config) {
		this.firstChild.applyConfig(config);
		this.secondChild.applyConfig(config);
	}

	public final boolean canHandle(Event event) {
		if (this.firstChild.canHandle(event)) {
			return true;
		}
		if (this.secondChild.canHandle(event)) {
			return true;
		}
		return false;
	}

	public final void refreshIfDirty() {
		this.secondChild.refreshIfDirty();
		this.firstChild.refreshIfDirty();
	}
}
