package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LocalRig.bytes;
import static unnamed.MozartPhone.collect;
import static unnamed.MozartPhone.find;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The library, playlist and storage jobs, done as the user does them: taps on the
 * screen from the Library tab, on music files put in the phone's music folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryJobsTest {

    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    @BeforeClass
    public static void music() throws Exception {
        // 2500 frames of 417 bytes are 1,042,500 bytes of audio. Together with the other files,
        // that lets My music read at least 1.0 MB on the memory page.
        LocalRig.putMusic("one.mp3", LocalRig.mp3("Song One", "Artist A", "Album X", "Rock", "1", 2500));
        // Genres (2) is asserted while the files hold Rock, "(17)" and Jazz. The library must
        // therefore file the numeric genre under the same genre as one.mp3.
        LocalRig.putMusic("two.mp3", LocalRig.mp3("Song Two", "Artist A", "Album X", "(17)", "2", 10));
        LocalRig.putMusic("three.m4a", m4a("Song Three", "Artist B", "Album Y", "Jazz"));
    }

    /**
     * Update library reads the tags of the new files into the library, whose page then counts
     * them; the genre, artist and album pages lead to an album's tracks; a second update adds the
     * new file and drops the deleted one; Memory info shows the library's size.
     */
    @Test
    public void aUpdateLibraryAndBrowseIt() throws Exception {
        updateLibrary();
        // The first update must count 2 artists, 2 albums (X, Y), 3 tracks and 2 genres.
        assertTrue(texts().containsAll(list("Artists (2)", "Albums (2)", "Tracks (3)", "Genres (2)")));
        tapItem("Genres (2)", "rn1://localLib/genres");
        tapItem("Rock", "genreArtists");
        assertTrue(texts().contains("Artist A"));
        tapItem("All albums", "genreAlbums");
        tapItem("Album X", "album&oid=");
        assertEquals(list("1. Song One", "2. Song Two"), titles(ContentFilter.class));

        new File(LocalRig.music, "three.m4a").delete();
        LocalRig.putMusic("four.mp3", LocalRig.mp3("Song Four", "Artist B", "Album Z", "Pop", "4", 10));
        updateLibrary();
        // The counts stay the same: three.m4a's album and genre go and four.mp3 brings one of
        // each, while Artist B stays through Song Four.
        assertTrue(texts().containsAll(list("Artists (2)", "Albums (2)", "Tracks (3)", "Genres (2)")));
        tapItem("Tracks (3)", "rn1://localLib/tracks");
        assertEquals(list("Song Four", "Song One", "Song Two"), titles(ContentFilter.class));

        libraryTab();
        tapTab("com.altarel.mozart.memory.info");
        MozartPhone.waitFor("the memory page", () -> "rn1://localLib/memoryUsage".equals(page().url));
        List<String> memory = texts();
        // The size is the text right after the My music label.
        String music = memory.get(memory.indexOf("My music") + 1);
        // This drops the trailing " MB" before parsing the number.
        assertTrue(music, music.endsWith(" MB") && Float.parseFloat(music.substring(0, music.length() - 3)) >= 1.0f);
    }

    /**
     * The built-in playlist: tracks picked on Add tracks are in it, those picked on Remove tracks
     * are not; Shuffle all plays it (Now playing lists one Exit); Delete empties it.
     */
    @Test
    public void bEditTheMobilePlaylist() throws Exception {
        if (((RecordStoreBase) CacheManager.getOrCreateCache(2)).countAllTracks() == 0) {
            updateLibrary();
        }
        libraryTab();
        tapLink("rn1://localLib/playlists");
        tapLink("rn1://localLib/playlist&builtin=mobile");
        tapLink("rn1://localLib/playlist/addTracks&builtin=mobile");
        tap(item("Song One"));
        tap(item("Song Two"));
        tapTab("com.altarel.mozart.playlist.addtracks");
        tapTab("com.altarel.mobile.ui.browser.back");
        MozartPhone.waitFor("the playlist", () -> page() instanceof PlaylistCommand);
        assertEquals(list("Song One", "Song Two"), titles(ContentFilter.class));

        tapLink("rn1://localLib/playlist/removeTracks&builtin=mobile");
        tap(item("Song One"));
        tapTab("com.altarel.mozart.playlist.removetracks");
        tapTab("com.altarel.mobile.ui.browser.back");
        MozartPhone.waitFor("the playlist", () -> page() instanceof PlaylistCommand);
        assertEquals(list("Song Two"), titles(ContentFilter.class));

        // With one track in the playlist, shuffling must make Song Two current.
        tap(item("Shuffle all"));
        MozartPhone.waitFor("now playing", () -> "rn1://localLib/nowPlaying".equals(page().url));
        PersistentRecord mobile = LibraryBrowser.getOrCreateMobilePlaylist();
        PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
        assertEquals(mobile, player.getQueue());
        assertEquals("Song Two", ((MemberInfo) player.getCurrentItem()).key);
        // the footer's other tabs have one Exit (the page's own, the footer's left out)
        settle();
        MozartPhone.otherTabs("Exit");
        Window otherTabs = GameMidlet.getInstance().getTopLayer();
        assertEquals(1, Collections.frequency(MozartPhone.texts(otherTabs), "Exit"));
        BaseWidget footer = GameMidlet.getInstance().getSoftKeys();
        // The footer's last child opens and closes the other-tabs menu. tapTab uses it the same
        // way.
        tap(footer.children[footer.childCount - 1]);
        MozartPhone.waitFor("the other tabs to close", () -> GameMidlet.getInstance().getTopLayer() != otherTabs);

        // Back (the back key) leads to the playlists.
        settle();
        // goBack is run on the UI thread, as a key press would be.
        MozartPhone.onUi(() -> Messenger.instance.goBack());
        MozartPhone.waitFor("the playlists", () -> "rn1://localLib/playlists".equals(page().url));
        tapLink("rn1://localLib/playlist&builtin=mobile");
        tap(items("com.altarel.mozart.playlist.delete").get(0));
        MozartPhone.waitFor("the playlists", () -> "rn1://localLib/playlists".equals(page().url));
        assertTrue(texts().contains("My playlist (empty)"));
        assertEquals(0, LibraryBrowser.getOrCreateMobilePlaylist().size());
    }

    /**
     * Automatic clean-up is switched on in its settings (linked from the store's help page), whose
     * meter opens the memory page; the low-memory page switches it off, says which download lacks
     * room and goes on to its next page.
     */
    @Test
    public void cCleanUpSettingsAndLowMemory() throws Exception {
        AppConfig config = AppConfig.getInstance();
        open(config.getString("server.help.address"));
        tapLink("rn1://localLib/cleanUpSettings");
        // The second choice of the auto.mem control turns clean-up on. The wait confirms the
        // setting took.
        tap(items("com.altarel.mozart.auto.mem").get(1));
        MozartPhone.waitFor("clean-up on", () -> config.getBoolean("enable.cleanup.manager", false));
        tapLink("rn1://localLib/memoryUsage");
        assertTrue(texts().containsAll(list("My music", "Free", "Total")));

        open(CleanupScreen.buildUrl("rn1://localLib/myLibrary", "Song One"));
        tap(items("com.altarel.mozart.cleanup.toggle").get(0));
        DialogForm dialog = dialog("Song One");
        // The toggle must already have turned clean-up off while the dialog is still open.
        assertTrue(!config.getBoolean("enable.cleanup.manager", true));
        tap(dialog.buttonBar.children[0]);
        MozartPhone.waitFor("the next page", () -> page() instanceof LibraryScreen);
    }

    // ---- the phone's music folder

    /** An MP4 audio file whose item list has the title, artist, album and genre. */
    static byte[] m4a(String title, String artist, String album, String genre) {
        // The layout is ftyp, moov/udta/meta/ilst, then mdat. meta is a full box, so four bytes of
        // version and flags come before ilst.
        byte[] ilst = atom("ilst", bytes(item("\u00a9nam", title), item("\u00a9ART", artist),
                item("\u00a9alb", album), item("\u00a9gen", genre)));
        return bytes(atom("ftyp", bytes("M4A ", 0, 0, 0, 0)), atom("moov", atom("udta", atom("meta",
                bytes(0, 0, 0, 0, ilst)))), atom("mdat", new byte[64]));
    }

    private static byte[] item(String type, String text) {
        // The data atom holds a type word (1, text), a zero locale word, then the text.
        return atom(type, atom("data", bytes(0, 0, 0, 1, 0, 0, 0, 0, text)));
    }

    private static byte[] atom(String type, byte[] body) {
        // The size includes the 8-byte header: a 4-byte body gives 12.
        int n = body.length + 8;
        // The size is big-endian, followed by the four-letter type.
        return bytes(n >> 24, n >> 16 & 255, n >> 8 & 255, n & 255, type, body);
    }

    // ---- driving the phone

    private static BrowserPage page() {
        return Messenger.instance.currentPage;
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<String>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }

    /** Opens the library page from its tab (disabled on that page). */
    private static void libraryTab() throws Exception {
        // before is kept so the wait sees a new page, not the one already shown.
        BrowserPage before = page();
        // The tab is disabled on the library page, so it is not tapped there.
        if (before instanceof LibraryScreen) {
            return;
        }
        tapTab("com.altarel.mozart.locallib");
        MozartPhone.waitFor("the library", () -> page() != before && page() instanceof LibraryScreen);
    }

    /** Opens the library page and runs Update library; closes the dialog that reports it. */
    private static void updateLibrary() throws Exception {
        libraryTab();
        tapTab("com.altarel.mozart.update.library");
        DialogForm done = dialog("Your library was updated.");
        tap(done.buttonBar.children[0]);
        MozartPhone.waitFor("the dialog to close", () -> done.hidden);
        // The sleep leaves time for a second dialog. Its absence shows the update ran only once.
        Thread.sleep(300);
        assertTrue("one update", !(GameMidlet.getInstance().getTopLayer() instanceof DialogForm));
    }

    /** Opens a link that a server page or another part gives (none of this part shows it). */
    private static void open(String url) throws Exception {
        // openUrl runs on the UI thread, and the wait needs the page's URL to match exactly.
        MozartPhone.onUi(() -> Messenger.instance.openUrl(url));
        MozartPhone.waitFor(url, () -> url.equals(page().url));
    }

    private static List<String> texts() throws Exception {
        settle();
        return MozartPhone.texts(page().getMenuBar());
    }

    /** The titles of the page's rows of the kind. */
    private static List<String> titles(Class<? extends TitleBarItem> kind) throws Exception {
        settle();
        List<BaseWidget> rows = new ArrayList<BaseWidget>();
        collect(page().getMenuBar(), kind::isInstance, rows);
        List<String> titles = new ArrayList<String>();
        for (BaseWidget row : rows) {
            titles.add(((TitleBarItem) row).title);
        }
        return titles;
    }

    /** The page's item that shows the text. */
    private static BaseWidget item(String text) throws Exception {
        settle();
        BaseWidget item = find(page().getMenuBar(), w -> w instanceof FormItem && MozartPhone.texts(w).contains(text));
        assertNotNull(text + " in " + MozartPhone.texts(page().getMenuBar()), item);
        return item;
    }

    private static List<BaseWidget> items(String action) throws Exception {
        settle();
        List<BaseWidget> items = new ArrayList<BaseWidget>();
        collect(page().getMenuBar(), w -> w instanceof Actionable && action.equals(((Actionable) w).getAction()), items);
        return items;
    }

    /** Taps the page's item that shows the text and waits for the page that opens. */
    private static void tapItem(String text, String urlPart) throws Exception {
        BrowserPage before = page();
        tap(item(text));
        // The page must differ from before, because the URL part alone could match the old page.
        MozartPhone.waitFor(urlPart, () -> page() != before && page().url.contains(urlPart));
    }

    /** Taps the page's link to the URL and waits for that page. */
    private static void tapLink(String url) throws Exception {
        settle();
        BaseWidget link = find(page().getMenuBar(), w -> w instanceof Actionable && url.equals(((Actionable) w).getPayload()));
        assertNotNull(url, link);
        tap(link);
        MozartPhone.waitFor(url, () -> url.equals(page().url));
    }

    /** Taps the footer's tab or page command of the action, in the footer's menu when it is there. */
    private static void tapTab(String action) throws Exception {
        settle();
        BaseWidget footer = GameMidlet.getInstance().getSoftKeys();
        Predicate<BaseWidget> command = MozartPhone.command(action);
        BaseWidget[] tab = new BaseWidget[1];
        MozartPhone.onUi(() -> {
            // The layout is validated before searching, so the footer's children match the current
            // page.
            footer.validateLayout();
            tab[0] = find(footer, command);
        });
        // If the action is not on the footer, it is looked for in the menu the footer's last child
        // opens.
        if (tab[0] == null) {
            tap(footer.children[footer.childCount - 1]);
            Window[] menu = new Window[1];
            MozartPhone.waitFor("the footer's menu " + action,
                    () -> (tab[0] = find(menu[0] = GameMidlet.getInstance().getTopLayer(), command)) != null);
            tap(tab[0]);
            MozartPhone.waitFor("the menu to close", () -> GameMidlet.getInstance().getTopLayer() != menu[0]);
        } else {
            // held as long as a finger holds it: the tab still acts once
            tap(tab[0], 250);
        }
    }

    /** The dialog shown that says the text. */
    private static DialogForm dialog(String text) throws Exception {
        BaseWidget[] dialog = new BaseWidget[1];
        MozartPhone.waitFor("a dialog: " + text, () -> (dialog[0] = GameMidlet.getInstance().getTopLayer()) instanceof DialogForm
                && String.join("\n", MozartPhone.texts(dialog[0])).contains(text));
        return (DialogForm) dialog[0];
    }

    /** Waits until no page slides in: the page and its footer take taps then. */
    private static void settle() throws Exception {
        // The slide's private transitionEvent field is read by reflection; null means no slide is
        // running.
        Field sliding = ScreenTransition.class.getDeclaredField("transitionEvent");
        sliding.setAccessible(true);
        // The empty UI tasks place the check before and after UI work already queued.
        MozartPhone.onUi(() -> { });
        MozartPhone.waitFor("the page to slide in", () -> {
            try {
                BaseWidget pane = page().getMenuBar().parent;
                return pane instanceof ScreenTransition && sliding.get(pane) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        MozartPhone.onUi(() -> { });
    }

    private static void tap(BaseWidget w) throws Exception {
        tap(w, 50);
    }

    /** Presses the pointer on the middle of w for the time, then releases it, as a finger does. */
    private static void tap(BaseWidget w, long ms) throws Exception {
        // The widget's centre is converted to screen coordinates (target null) for the pointer
        // events.
        Point p = w.convertPoint(new Point(w.width / 2, w.height / 2), null);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(p.x, p.y);
        // The default 50 ms press is short enough to count as a tap.
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(p.x, p.y);
        MozartPhone.delivered();
    }
}
