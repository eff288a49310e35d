/*
 * Returns layout mode 1 for a popup or when the frame's page is locked, and 0 otherwise, including
 * when there is no frame.
 */
package unnamed;

public final class MenuItemState extends AppFrameView {
	private BrowserPage getOwnerMenu() {
		BrowserView view;
		if ((view = (BrowserView) this.frame) != null) {
			return view.page;
		}
		return null;
	}

	public final int getLayoutMode() {
		BrowserPage page;
		if (isPopup()) {
			return 1;
		}
		if ((page = getOwnerMenu()) == null) {
			return 0;
		}

		if (page.isLocked()) {
			return 1;
		}
		return 0;
	}
}
