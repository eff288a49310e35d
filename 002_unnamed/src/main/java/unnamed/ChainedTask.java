package unnamed;

/**
 * Forwards each call to both children; begin and finish run in opposite order so the second child
 * wraps the first.
 */
public final class ChainedTask extends MenuBuilder {
	private MenuBuilder2 firstChild;
	private MenuBuilder secondChild;

	public ChainedTask(MenuBuilder next) {
		this(7, next);
	}

	private ChainedTask(int kind, MenuBuilder next) {
		super(kind);
		
		this.firstChild = new MenuBuilder2();
		this.secondChild = next;
	}

	/**
	 * Only the first child answers evaluate and reset.
	 */
	public final Object evaluate(MenuItem item) {
		return this.firstChild.getItem(item);
	}

	public final void visitChildren(Window window) {
		this.firstChild.visitChildren(window);
		this.secondChild.visitChildren(window);
	}

	/**
	 * Intentionally accepts and ignores input.
	 */
	public final void consume(ObjectVector values, boolean[] flags, int count) {
	}

	public final void reset(MenuItem item) {
		this.firstChild.reset(item);
	}

	public final void begin() {
		this.secondChild.begin();
		this.firstChild.begin();
	}

	public final void accept(AppConfig config) {
		this.firstChild.accept(config);
		this.secondChild.accept(config);
	}

	public final boolean matches(InputEvent event) {
		if (this.firstChild.matches(event)) {
			return true;
		}
		if (this.secondChild.matches(event)) {
			return true;
		}
		return false;
	}

	public final void finish() {
		this.secondChild.finish();
		this.firstChild.finish();
	}
}
