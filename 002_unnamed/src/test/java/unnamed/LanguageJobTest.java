package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Change language: the store sets the client's server.locale (a setting of its help page,
 * where the user picks Deutsch); the client's pages are then built from the de-DE string table,
 * and after a restart the whole client, footer included, speaks German.
 */
public class LanguageJobTest {
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    @Test
    public void theStoreSwitchesToGermanWhichStaysAfterARestart() throws Exception {
        MozartPhone.otherTabs("Exit");
        MozartPhone.tap("Settings");
        String help = AppConfig.getInstance().getString("server.help.address");
        // help is read before the wait so the lambda has a fixed URL to compare against.
        MozartPhone.waitFor("the store's help", () -> help.equals(Messenger.instance.currentPage.url));
        MozartPhone.waitForPage(Page.class);
        // The English page is kept so the wait can tell the rebuilt German page from it.
        BrowserPage english = Messenger.instance.currentPage;
        MozartPhone.tap("Deutsch");
        // The locale alone is not enough. The page must also be replaced, or the checks below
        // would read the old English texts.
        MozartPhone.waitFor("German", () -> "de-DE".equals(LocaleManager.getLocale())
                && Messenger.instance.currentPage != english);
        assertEquals("de-DE", AppConfig.getInstance().getString("server.locale"));

        MozartPhone.waitForPage(Page.class);
        MozartPhone.tap("Settings");
        MozartPhone.waitForPage(MainMenuScreen.class);
        assertNotNull(MozartPhone.find("Wiedergabe"));
        assertNotNull(MozartPhone.find("Telefon einrichten"));
        assertNotNull(MozartPhone.find("Info"));

        // The test expects restarted's result after a cold restart: the locale, the home page's
        // link and the footer tab, with "?" in place of anything missing.
        assertEquals("de-DE Musikshop Einstellungen", MozartPhone.coldRestart(LanguageJobTest.class, "restarted"));
    }

    /** After the restart: the locale, a link of the home page and the footer's other tabs. */
    static String restarted() throws Exception {
        MozartPhone.home();
        // The link must be a TitleBarItem, not just a text showing that word.
        String link = MozartPhone.find("Musikshop") instanceof TitleBarItem ? "Musikshop" : "?";
        MozartPhone.otherTabs("Beenden");
        return LocaleManager.getLocale() + " " + link + " "
                + (MozartPhone.find("Einstellungen") != null ? "Einstellungen" : "?");
    }
}
