/*
 * Builds a single frame panel listing each entry of the picker's list, with the entry's title and
 * its detail as secondary text, plus a cancel soft key, and then shows it. The controller serves
 * as the command for every row and as the cancel item's listener. matchesKey enables both actions.
 * matchesValue hides the panel and, on a pick, hands the row's entry back to the picker through
 * dispatch. show must run before either action arrives, because both read the panel it stores and
 * then clear it.
 */
package unnamed;

import java.util.Enumeration;

public final class ContactPickerController implements KeyValueMatcher {
    private ContactBase picker;
    private FramePanel menu;
    private MenuItem cancelItem;

    public ContactPickerController(ContactBase picker) {
        this.picker = picker;
    }

    public final void show() {
        UiFactory resources = GameMidlet.getInstance().resources;
        this.menu = UiFactory.createFramePanel(1);
        this.cancelItem = new MenuItem(resources.getSoftKeyName(-3), 5, 0);
        // matchesKey and matchesValue compare actions with ==, so only these same string literals
        // match.
        this.cancelItem.action = "com.altarel.mobile.ui.contactpicker.cancel";
        this.cancelItem.listener = this;
        this.menu.addCommand(this.cancelItem);
        this.menu.setContent(UiFactory.createDialogPage());
        ObjectVector contacts = this.picker.getList();
        FilterableListScreen list = this.menu.content.getMenuBar();
        Enumeration iter = contacts.elements();
        while (iter.hasMoreElements()) {
            ContactEntry entry = (ContactEntry) iter.nextElement();
            addContactItem(entry, list);
        }
        this.menu.showScreen();
    }

    private void addContactItem(ContactEntry entry, FilterableListScreen list) {
        DualLabelRow row = list.addBrowserItemByName(null, (String) null, entry.title);
        row.setAction("com.altarel.mobile.ui.contactpicker.pick");
        row.setCommand(this);
        row.setData(entry);
        row.setSecondaryText(entry.detail);
    }

    public final boolean matchesKey(String action, Actionable item) {
        if (action == "com.altarel.mobile.ui.contactpicker.pick" || action == "com.altarel.mobile.ui.contactpicker.cancel") {
            item.setEnabled(true);
            return true;
        }
        return false;
    }

    public final boolean matchesValue(String action, Actionable item) {
        if ("com.altarel.mobile.ui.contactpicker.pick" == action) {
            ContactEntry entry = (ContactEntry) item.getPayload();
            pickContact(entry);
            return true;
        }
        if ("com.altarel.mobile.ui.contactpicker.cancel" == action) {
            this.menu.hideScreen();
            this.menu = null;
            return true;
        }
        return false;
    }

    private void pickContact(ContactEntry entry) {
        // The panel is hidden and cleared before the entry is handed to the picker.
        this.menu.hideScreen();
        this.menu = null;
        this.picker.dispatch(entry);
    }
}
