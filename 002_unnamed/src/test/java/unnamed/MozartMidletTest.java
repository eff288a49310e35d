package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** MozartMidlet's start-up, run by the phone as the launcher runs it. */
public class MozartMidletTest {

    /**
     * The class rule starts the phone once, before any test here, so this test reads the state
     * start-up left behind. The store stops after the class.
     */
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    /**
     * Start-up ends on the local home page, shown in the loop view with its links, its storage
     * in the JSR-75 music folder, and the footer tabs on the soft-key bar with Home selected.
     */
    @Test
    public void startsOnTheHomePage() throws Exception {
        BrowserPage page = Messenger.instance.currentPage;
        assertTrue(page instanceof MusicStoreScreen);
        assertTrue(page.getMenuBar().childCount > 0);
        assertSame(GameMidlet.getInstance().gameLoop, Messenger.instance.getChild().parent);
        assertEquals("file:///Music/", StorageUtil.getMusicRoot());
        assertTrue(new java.io.File(LocalRig.music, "db").isDirectory());

        Toolbar footer = (Toolbar) GameMidlet.getInstance().getSoftKeys();
        assertTrue(footer.childCount > 1);
        // selectedItem is private and read by reflection, so renaming it breaks this test at run
        // time, not at compile time.
        Field selected = Toolbar.class.getDeclaredField("selectedItem");
        selected.setAccessible(true);
        MenuItem tab = (MenuItem) ((ActionItem) selected.get(footer)).getPayload();
        assertEquals("com.altarel.mobile.ui.browser.home", tab.action);
    }
}
