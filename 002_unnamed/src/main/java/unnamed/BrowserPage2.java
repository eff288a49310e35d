/*
 * Gives a page its load callbacks and a way to rebuild itself. Both load callbacks end in the
 * empty, overridable hooks onEnter and onLoad, and the start callback first passes the page URL to
 * setTitle2. open clears the menu bar, reruns both hooks, restores the shown commands, lays the
 * bar out and then sets focus. The navigation helpers turn a locale key or a string into
 * upper-case title items on the toolbar.
 */
package unnamed;

public class BrowserPage2 extends BrowserPage {

    public BrowserPage2() {
        this(null);
    }

    public BrowserPage2(String url) {
        super();
        setURL(url);
        setShown(false);
        setAutoFocus(true);
    }

    /**
     * Sealed so that a subclass can only change load behaviour through onEnter and onLoad.
     */
    public final void onLoadStart() {
        setTitle2(this.url);
        onEnter();
    }

    public final void onLoadEnd() {
        onLoad();
    }

    public void onEnter() {
    }

    public void onLoad() {
    }

    public final void reloadPage() {
        // Passing a null item makes open fall back to the page's default focus, with animation.
        SizedWidget defaultItem = null;
        open(defaultItem, true);
    }

    public void open(SizedWidget defaultItem, boolean animate) {
        // The bar is emptied before onEnter runs, so items added by the hooks replace the old ones
        // and are not appended to them.
        this.getMenuBar().removeAllChildren2();
        onEnter();
        setCommands(this.shownCommands);
        onLoad();
        dispose();
        getMenuBar().layoutIfDirty(getMenuBar().width, 0, new Rect());
        // An item that is given but not interactive is treated like no item, and focus goes to the
        // page default.
        if (defaultItem != null && defaultItem.isInteractive()) {
            this.focusItem(defaultItem, false);
        } else {
            this.focusDefault(animate);
        }
    }

    public void setTitle2(String title) {
    }

    public final void navigateToKey(int navID, boolean animate) {
        String navSTR = LocaleManager.getTextSafe(navID);
        navigate(navSTR, animate);
    }

    public final void navigate(String navSTR, boolean animate) {
        // Null or empty text skips the upper-casing and is handed on unchanged.
        if (StringUtils.isNotEmpty(navSTR)) {
            navSTR = navSTR.toUpperCase();
        }

        Component.getDisplayHolder().addTitleItems(getToolbar(), navSTR, animate, null);
    }

    public final void navigateToIndex(int index) {
        navigateToKey(index, true);
    }

}
