package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;

/** Deep links on a handset that launches the client through its vendor's launch URL (com.sprintpcs.util.Muglet). */
public class LaunchUrlTest {

    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone("muglet.uri", "ams://mU$ik?URL=0:MM");

    /**
     * The launch URL is ignored on the first run; once the store was visited, the phone bringing
     * the client back with it opens the page it names (URL=0:MM: the library).
     */
    @Test
    public void launchUrlOpensItsPageAfterTheFirstRun() throws Exception {
        // On the first run the launch URL is ignored and the home page opens.
        assertEquals(MozartPhone.HOME_PAGE, Messenger.instance.currentPage.url);
        // Visiting the store is what makes later launches follow the launch URL.
        Messenger.instance.openUrl("rn1://browser/musicstore");
        String store = AppConfig.getInstance().getString("server.musicstore");
        MozartPhone.waitFor("the music store", () -> store.equals(Messenger.instance.currentPage.url));

        // Pausing and starting again stands for the phone bringing the client back with its launch
        // URL.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        MozartPhone.waitFor("the library", () -> "rn1://localLib/myLibrary".equals(Messenger.instance.currentPage.url));
    }
}
