package unnamed;

/**
 * A page built by BrowserPageParser from a server document: its header is the toolbar, its body
 * the menu bar and its footer the right bar. It carries the page options of the document.
 */
public class Page extends BrowserPage {
    public String subtitle;
    public long timestamp;
    private boolean noHistory;
    /**
     * Defaults to true, so a page scrolls unless its options turn scrolling off.
     */
    private boolean scrollable = true;
    private boolean dialogMenu;

    /**
     * In the soft-key layout commands go to the soft keys rather than to a button bar.
     */
    public static boolean isSoftKeyLayout() {
        // Reads a setting of the base class, so the answer is the same for every page.
        return !BrowserPage.isButtonsEnabled();
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** A page without history is left out of the back list when the user moves on. */
    public final void setNoHistory(boolean noHistory) {
        this.noHistory = noHistory;
    }

    public final boolean isNoHistory() {
        return noHistory;
    }

    /** A page that does not scroll selects its default item without moving the view to it. */
    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public final void setDialogMenu(boolean dialogMenu) {
        this.dialogMenu = dialogMenu;
    }

    public final boolean isDialogMenu() {
        return dialogMenu;
    }

    public void focusDefault(boolean notify) {
        // A non-scrolling page always passes false to the base class, whatever the caller asked
        // for.
        super.focusDefault(notify && scrollable);
    }
}
