package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** An upgrade that the store schedules, shown by the start-up check and taken to its JAD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
    /** What the phone was asked to open with platformRequest (MicroEmulator reports it as a message). */
    private static final Vector<String> platformRequests = new Vector<String>();

    /**
     * The tests run in name order (a, b, z) on one phone; z ends with the MIDlet exiting, so it
     * has to stay last.
     */
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    @BeforeClass
    public static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Must match MicroEmulator's message text exactly, or no request is recorded.
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    platformRequests.add(text.substring(prefix.length()));
                }
            }
        });
    }

    private static DialogForm dialog() {
        // The window with key focus; dialog() gives null when that is not a DialogForm.
        Window top = GameMidlet.getInstance().screens.keyFocus;
        return top instanceof DialogForm ? (DialogForm) top : null;
    }

    /** A scheduling link without "&url=" is stored (it used to fail on the missing '&'). */
    @Test
    public void aScheduleWithoutJadUrl() throws Exception {
        Messenger.instance.openUrl("rn1://scheduleUpgrade/optional");
        // Two passes of the UI queue, so what handling the link queues also runs before the
        // checks.
        MozartPhone.onUi(() -> { });
        MozartPhone.onUi(() -> { });
        assertEquals("optional", AppConfig.getInstance().getString("upgrade.type"));
        // A schedule alone shows no dialog.
        assertEquals(null, dialog());
    }

    /** The first online notice only refreshes; a later one resumes paused downloads. */
    @Test
    public void bOnlineNoticeResumesDownloads() {
        DownloadManager downloads = (DownloadManager) CacheManager.getOrCreateCache(0);
        downloads.pause(false);
        EventBus.getInstance().notifyListeners("com.altarel.mozart.online", "test", null);
        // The second notice is the one that resumes; one notice alone only refreshes.
        EventBus.getInstance().notifyListeners("com.altarel.mozart.online", "test", null);
        assertFalse(downloads.isPaused());
    }

    /**
     * The store asks this older client to upgrade (optional); nothing shows until the check that
     * every start-up runs, whose dialog's Yes hands the release's JAD to the phone and exits.
     */
    @Test
    public void zScheduledUpgradeIsShownAtStartUpAndOpensItsJad() throws Exception {
        Messenger.instance.openUrl("rn1://browser/musicstore");
        String store = AppConfig.getInstance().getString("server.musicstore");
        MozartPhone.waitFor("the music store", () -> store.equals(Messenger.instance.currentPage.url));
        MozartPhone.onUi(() -> { });
        AppConfig config = AppConfig.getInstance();
        // The JAD address points at the port of MozartPhone's server.
        String jad = "http://127.0.0.1:" + MozartPhone.port + "/client/8000.jad";
        assertEquals("optional", config.getString("upgrade.type"));
        assertEquals(jad, config.getString("upgrade.address"));
        // The stored version is the client's own AppInfo version.
        assertEquals(AppInfo.getVersion(), config.getString("upgrade.version"));
        // Scheduling shows nothing until the start-up check runs.
        assertEquals(null, dialog());

        Messenger.instance.openUrl("rn1://firstTimeUpgradeCheck");
        MozartPhone.waitFor("the upgrade dialog", () -> dialog() != null);
        assertEquals(LocaleManager.getTextSafe(97), dialog().messageText.getString());
        MozartPhone.press(-4);
        MozartPhone.press(-5);
        MozartPhone.waitFor("the JAD request", () -> platformRequests.contains(jad));
        // getInstance is null once the MIDlet has exited.
        MozartPhone.waitFor("the exit", () -> GameMidlet.getInstance() == null);
        // Exactly one request: the JAD was handed over only once.
        assertTrue(platformRequests.size() == 1);
    }
}
