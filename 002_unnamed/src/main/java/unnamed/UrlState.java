/*
 * Pairs a page URL with its focused element index, which is zero when built from a URL alone.
 */
package unnamed;

/**
 * Page navigation state storage.
 */
public final class UrlState {
	
	public final String url;
	public final int index;

	public UrlState(final BrowserPage page) {
		this.url = page.url;
		this.index = page.indexOfFocused();
	}

	public UrlState(final String url) {
		this.url = url;
		this.index = 0;
	}

}
