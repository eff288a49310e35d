/*
 * Help screen, shown on creation; on entry it fills the menu bar with text and title items by id,
 * adds a "more_help" link to the configured server.help.address, then navigates to index 11.
 */
package unnamed;

public final class HelpForm extends LibraryBrowser {
    public HelpForm(String title) {
        super(title);
        this.setShown(true);
    }

    public final void onEnter() {
        FilterableListScreen menuBar = this.getMenuBar();
        AppConfig config;
        String helpAddress = (config = AppConfig.getInstance()).getString("server.help.address");
        menuBar.addTextItemById(260);
        menuBar.addTitleById(261);
        menuBar.addTextItemById(262);
        menuBar.addTitleById(263);
        menuBar.addTextItemById(264);
        menuBar.addTextItemById(265);
        menuBar.addLinkWithIcon(helpAddress, "more_help", 266);
        this.navigateToIndex(11);
    }
}
