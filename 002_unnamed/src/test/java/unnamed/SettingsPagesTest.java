package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The settings screen and the about and help pages. The footer's Settings tab (its icon is
 * the help icon, and it is enabled only with a help address) opens the store's help page; the
 * settings screen is the client's own page that the store links to.
 */
public class SettingsPagesTest {
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    /**
     * Read at each call, so every comparison uses the help address as the configuration holds it
     * at that moment.
     */
    private static String helpAddress() {
        return AppConfig.getInstance().getString("server.help.address");
    }

    @Test
    public void settingsScreenFromTheFooterWithItsPlaybackToggles() throws Exception {
        Messenger.instance.openUrl(MozartPhone.HOME_PAGE);
        MozartPhone.waitForPage(MusicStoreScreen.class);
        // Kept so the wait below needs a new page, not only a URL equal to the help address.
        BrowserPage before = Messenger.instance.currentPage;
        MozartPhone.otherTabs("Exit");
        MozartPhone.tap("Settings");
        MozartPhone.waitFor("the store's help", () -> Messenger.instance.currentPage != before
                && helpAddress().equals(Messenger.instance.currentPage.url));
        MozartPhone.waitForPage(Page.class);
        // The store's help page links to the client's own settings screen, so the same title now
        // opens MainMenuScreen.
        MozartPhone.tap("Settings");
        MozartPhone.waitForPage(MainMenuScreen.class);
        assertFalse(((FormItem) MozartPhone.find("Set up phone")).isEnabled());
        assertEquals("rn1://localLib/about", ((FormItem) MozartPhone.find("About")).getPayload());
        assertEquals(helpAddress(), ((FormItem) MozartPhone.find("Help")).getPayload());

        // Same reason as before: the wait ends only on a page other than the settings screen.
        BrowserPage settings = Messenger.instance.currentPage;
        MozartPhone.tap("Playback");
        MozartPhone.waitFor("the playback page", () -> Messenger.instance.currentPage != settings);
        MozartPhone.waitForPage(BrowserPage2.class);
        PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
        assertEquals(0, ((TitledItem) MozartPhone.find("Shuffle")).getState());
        assertEquals(0, ((TitledItem) MozartPhone.find("Repeat")).getState());
        MozartPhone.tap("Repeat");
        assertEquals(1, ((TitledItem) MozartPhone.find("Repeat")).getState());
        // The toggle is applied to the player only while it plays; nothing plays here.
        assertFalse(player.isRepeat());
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpensTheStoreHelp() throws Exception {
        // Opened by its local address, since the footer route was covered by the test above.
        Messenger.instance.openUrl("rn1://localLib/settings");
        MozartPhone.waitForPage(MainMenuScreen.class);
        MozartPhone.tap("About");
        MozartPhone.waitForPage(AboutScreen.class);
        assertNotNull(MozartPhone.find("Play the music on your phone."));
        assertNotNull(MozartPhone.find("Version " + GameMidlet.getInstance().getAppProperty("MIDlet-Version")));

        // Opened again because About replaced the settings screen.
        Messenger.instance.openUrl("rn1://localLib/settings");
        MozartPhone.waitForPage(MainMenuScreen.class);
        MozartPhone.tap("Help");
        MozartPhone.waitFor("the store's help", () -> helpAddress().equals(Messenger.instance.currentPage.url));
        MozartPhone.waitForPage(Page.class);
        assertNotNull(MozartPhone.find("Music"));
    }
}
