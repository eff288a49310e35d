/*
 * Starts the phone with a launch link set in content.invocation. invoke() then sends further links
 * through the registry named "phone". The first test follows the first-run state: the home page
 * stays until the store is visited, which sets first.time to "false". After that, a realstore:
 * link and a .vdm file holding one each open their store page. The second test calls
 * resolveDeepLink directly. It forces first.time to "false" and installs lookup and search
 * templates, then puts the settings back at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Links handed to the music client through the JSR-211 registry (realstore: links, .vdm
 * files), at launch and while it runs.
 */
public class DeepLinkTest {

    /**
     * The phone is launched with this link, and on a first run it is ignored.
     */
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone("content.invocation", "realstore:home/rt");

    private static String page() {
        return Messenger.instance.currentPage.url;
    }

    private static Invocation invoke(String url) throws Exception {
        Invocation link = new Invocation(url);
        Registry.getRegistry("phone").invoke(link);
        return link;
    }

    /**
     * On a first run the launch link and a link that comes while it runs leave the home page; once
     * the store was visited, a realstore: link and a .vdm file open the store page they name.
     */
    @Test
    public void linksOpenThePageTheyNameAfterTheFirstRun() throws Exception {
        assertEquals(MozartPhone.HOME_PAGE, page());
        invoke("realstore:home/rt");
        // An empty task on the UI thread lets the link's handling run before the page is checked.
        MozartPhone.onUi(() -> { });
        assertEquals(MozartPhone.HOME_PAGE, page());

        Messenger.instance.openUrl("rn1://browser/musicstore");
        String store = AppConfig.getInstance().getString("server.musicstore");
        MozartPhone.waitFor("the music store", () -> store.equals(page()));
        // Visiting the store clears the first-run flag, and that is what lets later links open
        // their pages.
        assertEquals("false", AppConfig.getInstance().getString("first.time"));

        invoke("realstore:home/rt");
        String tones = AppConfig.getInstance().getString("server.ringtonestore");
        MozartPhone.waitFor("the ringtone store", () -> tones.equals(page()));

        FileWriter file = new FileWriter(new File(LocalRig.music, "tones.vdm"));
        // The link comes after a blank line and a leading space, so reading the file has to skip
        // that whitespace.
        file.write("\n realstore:home/rbt\n");
        file.close();
        invoke("file:///Music/tones.vdm");
        String ringback = AppConfig.getInstance().getString("server.ringbacktonestore");
        MozartPhone.waitFor("the ringback tone store", () -> ringback.equals(page()));
    }

    /** How a link names a page: its own scheme or query, rn1/, goto/, home/, sprint: and lookup/search templates. */
    @Test
    public void linkRules() throws Exception {
        Request links = ((MainScreen) Messenger.instance).libraryModel;
        AppConfig config = AppConfig.getInstance();
        String server = config.getString("server.url");
        String firstTime = config.getString("first.time");
        // Resolution of these links depends on the first-run flag being "false".
        config.putString("first.time", "false");

        assertEquals("rn1://localLib/settings", links.resolveDeepLink("realstore:rn1/localLib/settings", null));
        assertEquals(server + "mobile/help", links.resolveDeepLink("RealStore:goto/mobile/help", null));
        assertEquals("rn1://browser/ringtonestore", links.resolveDeepLink("http://x.example/open?home/rt", null));
        assertEquals(config.getString("homepage.url"), links.resolveDeepLink("realstore:home", null));
        assertEquals("rn1://localLib/sprintSearch", links.resolveDeepLink("sprint:URL=0:TS", null));
        // A sprint: code with no mapping gives null.
        assertNull(links.resolveDeepLink("sprint:URL=0:XX", null));

        config.putString("server.url.deeplink.id.music", server + "mobile/music/product?type=##SUBTYPE##&id=##id##");
        config.putString("server.url.deeplink.search", server + "mobile/search?type=##SUBTYPE##&searchterm=##term##");
        // The subtype is upper-cased into ##SUBTYPE##, and the id loses its country prefix, so
        // US-1003 becomes 1003.
        assertEquals(server + "mobile/music/product?type=TRACK&id=1003",
                links.resolveDeepLink("realstore:lookup/track/id=US-1003", null));
        assertEquals(server + "mobile/search?type=ALBUM&searchterm=Late",
                links.resolveDeepLink("realstore:search/album?term=Late", null));
        // With server.country set to US, an id with another country's prefix or with no prefix
        // resolves to null.
        config.putString("server.country", "US");
        assertNull(links.resolveDeepLink("realstore:lookup/track?id=GB-1003", null));
        assertNull(links.resolveDeepLink("realstore:lookup/track?id=1003", null));
        config.remove("server.country");
        config.putString("first.time", firstTime);
    }
}
