package unnamed;

/**
 * Page of the search tab (rn1://localLib/sprintSearch): a search field whose text is looked up in
 * the store. The search address ("server.search.address") is taken relative to "server.url" unless
 * it is a full URL; the encoded text is appended to it.
 */
public final class SearchScreen extends LibraryBrowser {
    private DelayedSelectList searchField;

    public SearchScreen() {
        super("rn1://localLib/sprintSearch");
    }

    public final void onEnter() {
        // Text 325 names the search tab; 302 is the hint of the home screen's search field.
        this.searchField = this.getMenuBar().addSearchItem(302);
        this.navigateToIndex(325);
    }

    public final boolean matchesKey(String command, ActionItem2 item) {
        // Identity comparison with the literal the search field dispatches.
        if (command == "com.altarel.mozart.store.search") {
            item.setEnabled(true);
            return true;
        }

        return super.matchesKey(command, item);
    }

    public final boolean matchesValue(String command, ActionItem2 item) {
        if (command == "com.altarel.mozart.store.search") {
            String term = this.searchField.describe();
            // An empty field searches for nothing.
            if (term != null && term.trim().length() > 0) {
                this.host.openUrl(getSearchUrl() + UrlUtil.encode(term.trim()));
            }

            return true;
        }

        return super.matchesValue(command, item);
    }

    private static String getSearchUrl() {
        AppConfig config = AppConfig.getInstance();
        String address = config.getString("server.search.address");
        if (address == null) {
            address = "";
        }

        if (address.indexOf("://") > 0) {
            return address;
        }

        String server = config.getString("server.url");
        return server == null ? address : server + address;
    }
}
