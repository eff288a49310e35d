package unnamed;

/**
 * Page of the search tab (rn1://localLib/sprintSearch): a search field whose text is looked up in
 * the store (the page controller handles its action). The search address ("server.search.address")
 * is taken relative to "server.url" unless it is a full URL; the encoded text is appended to it.
 */
public final class SearchScreen extends LibraryBrowser {
    public SearchScreen() {
        super("rn1://localLib/sprintSearch");
    }

    public final void onEnter() {
        // Text 325 names the search tab; 302 is the hint of the home screen's search field.
        this.getMenuBar().addSearchItem(302);
        this.navigateToIndex(325);
    }

    static String getSearchUrl() {
        AppConfig config = AppConfig.getInstance();
        String address = config.getString("server.search.address");
        if (address == null) {
            address = "";
        }

        // Only an address with a scheme before "://" (index above 0) counts as a full URL;
        // everything else is taken as relative.
        if (address.indexOf("://") > 0) {
            return address;
        }

        String server = config.getString("server.url");
        // Plain concatenation with no slash added, so "server.url" and the address must join as
        // they stand; without a server URL the address is used alone.
        return server == null ? address : server + address;
    }
}
