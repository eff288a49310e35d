/*
 * Shows a Menu popup next to its own screen bounds when the low four bits of its state become 1,
 * hides it otherwise, and acts as that menu's callback. Menu results go first to owner, and then
 * the action of a chosen enabled item is dispatched through the midlet. Around a screen-bounds
 * change the popup is dismissed and, if it was up, shown again afterwards at the recomputed
 * anchor. shown tracks whether the popup is open and guards every show and hide.
 */
package unnamed;

public final class MenuPopupController extends CaptionedItem implements ResultListener, Committable {

    public Menu menuView;

    public ResultListener owner;

    public boolean shown;

    private boolean shownBeforeResize;

    /**
     * Side of the bounds at which the menu is anchored:
     * 0 above, 1 left, 2 below, 3 right.
     */
    private byte anchorSide;

    public MenuPopupController() {
        super(0);
        EventBus.getInstance().addListener(this, "mobile.ui.screen.bounds.willChange");
        EventBus.getInstance().addListener(this, "mobile.ui.screen.bounds.didChange");

        AppConfig config = AppConfig.getInstance();
        boolean nativeMenu;
        if (!(nativeMenu = config.getBoolean("com.mobile.ui.enable.native.menu", false)))
            setCode(-10003);
    }

    /**
     * Clears the old menu's callback so that only the current menu reports here.
     */
    public final void setMenuView(Menu menu) {
        if (menuView != null)
            menuView.callback = null;
        menuView = menu;
        if (menuView != null)
            menuView.callback = this;
    }

    public final void setAnchorSide(int side) {
        anchorSide = (byte) side;
    }

    public final void onStateChanged(int state, int changed) {
        super.onStateChanged(state, changed);
        // Reacts only when bit 4 of changed is set; for example, state 0x21 shows the menu and
        // 0x20 hides it.
        if ((changed & 4) != 0) {
            if ((state & 0xf) == 1)
                showMenu();
            else
                hideMenu();
        }
    }

    private void showMenu() {
        if (shown)
            return;
        setState(1);
        setPaintBackground(true);
        showAtAnchor();
    }

    private void hideMenu() {
        if (!shown)
            return;
        setState(0);
        setPaintBackground(false);
        hideAtAnchor();
    }

    private void showAtAnchor() {
        if (shown)
            return;
        // get anchor bounds (our bounds)
        Rect bounds = convertRect(getScreenBounds(), null);
        // The anchor lies 8 pixels outside the chosen side, centred along it: bounds x=10, y=100
        // and width 60 with side 0 give (40, 92). Any side outside 0 to 3 leaves the point as
        // constructed, with alignment 36.
        Point anchor = new Point();
        int alignment = 36;
        switch (anchorSide) {
            case 0:
                anchor.x = bounds.x + bounds.width / 2;
                anchor.y = bounds.y - 8;
                alignment = 33;
                break;
            case 1:
                anchor.x = bounds.x - 8;
                anchor.y = bounds.y + bounds.height / 2;
                alignment = 40;
                break;
            case 2:
                anchor.x = bounds.x + bounds.width / 2;
                anchor.y = bounds.getBottom() + 8;
                alignment = 17;
                break;
            case 3:
                anchor.x = bounds.getRight() + 8;
                anchor.y = bounds.y + bounds.height / 2;
                alignment = 36;
                break;
        }
        menuView.showAt(anchor, alignment);
        shown = true;
    }

    private void hideAtAnchor() {
        if (!shown)
            return;
        menuView.dismiss();
        shown = false;
    }

    public final void onDone(Menu menu) {
        if (owner != null)
            owner.onDone(menu);
    }

    /**
     * owner hears of every result first. The selected widget is read before the menu is hidden,
     * and its action is dispatched only if it is enabled. Item -1 just hides the menu.
     */
    public final void onProgress(Menu menu, int item) {
        if (owner != null)
            owner.onProgress(menu, item);
        if (item == -1) {
            hideMenu();
        } else {
            Widget widget = menu.getItem(item);
            hideMenu();
            if (widget.isEnabled()) {
                GameMidlet.getInstance().dispatchAction(widget.action, widget.target, widget, null);
            }
        }
    }

    public final void onNotification(String class_, Object source, Object data) {
        // Class names are compared with ==, so only the same String instance as registered
        // matches. hideAtAnchor leaves state and background untouched, so showing again after
        // didChange restores the popup as it was.
        if (class_ == "mobile.ui.screen.bounds.willChange") {
            shownBeforeResize = shown;
            hideAtAnchor();
        } else if (class_ == "mobile.ui.screen.bounds.didChange") {
            if (shownBeforeResize) {
                shownBeforeResize = false;
                showAtAnchor();
            }
        }
    }

    public final void onHide() {
        super.onHide();
        hideMenu();
    }

    /**
     * The menu's pending state is cleared only while the popup is not open.
     */
    public final void clearPending() {
        if (!shown && menuView != null)
            menuView.clearPending();
        super.clearPending();
    }
}
