package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MozartPhone.find;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import store.Wbxml;
import store.Wbxml.Element;

/**
 * The store jobs run by a user of MozartMidlet against the store stand-in: browsing the stores,
 * the promotions on the home screen, searching and the album, artist and similar tracks pages
 * from a library track's menu; then the rules these rest on.
 */
public class StoreJobsTest {

    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    /**
     * Home → Music store link → an album (menu item) → its artist (link); the music store
     * route → the page's Search command → the search form posted → the results; the home's ringtone and ringback links; the
     * store's setting tag is in the configuration.
     */
    @Test
    public void browsesTheStores() throws Exception {
        AppConfig.getInstance().putString("first.time", "true");
        home();
        tap(item("Music store"), "/mobile/music/home");
        assertEquals("false", AppConfig.getInstance().getString("first.time"));
        tap(item("Late Rooms"), "type=ALBUM&id=102");
        assertTrue(texts().contains("Quiet Stairs"));
        tap(item("More by Nora Quill"), "/mobile/artist?type=MUSIC&id=11");
        assertTrue(texts().contains("Blue Hour"));

        open(() -> Messenger.instance.openUrl("rn1://browser/musicstore"), "/mobile/music/home");
        MenuItem command = (MenuItem) Messenger.instance.currentPage.commands.get(0);
        assertEquals("Search", command.getTitle());
        open(() -> GameMidlet.getInstance().dispatchAction(command.action, command.listener, command, null),
                "/mobile/search?type=ALL");
        MozartPhone.onUi(() -> ((BrowserTextPanel) find(page(), w -> w instanceof BrowserTextPanel)).setText("orbit"));
        tap((FormItem) find(page(), w -> w instanceof TitleBarItem && "Search".equals(((TitleBarItem) w).title)),
                "/mobile/search?type=ALL");
        MozartPhone.waitFor("the results", () -> texts().contains("Results for orbit"));
        assertTrue(texts().contains("Low Orbit"));

        home();
        tap(item("Ringtones"), "/mobile/rt/home");
        assertTrue(texts().contains("Bell Tone"));
        home();
        tap(item("Ringback tones"), "/mobile/rbt/home");
        assertTrue(texts().contains("Waiting Room"));
    }

    /**
     * The d-pad moves the focus from link to link, drawn in the theme's highlight colour, and
     * fire opens the focused link.
     */
    @Test
    public void keysMoveTheFocusAndFireOpensTheFocusedLink() throws Exception {
        home();
        FormItem ringtones = item("Ringtones");
        for (int i = 0; i < 6 && Messenger.instance.currentPage.focused != ringtones; i++) {
            MozartPhone.press(-2);
            MozartPhone.delivered();
        }
        assertTrue(ringtones.isPaintBackground() && ringtones.backdrop != null);
        BrowserPage before = Messenger.instance.currentPage;
        MozartPhone.press(-5);
        MozartPhone.waitFor("the ringtone store", () -> Messenger.instance.currentPage != before
                && Messenger.instance.currentPage.url.contains("/mobile/rt/home"));
    }

    /**
     * Going online fetches the promotions: their images are saved in the promotions folder, the
     * home's cover-flow shows the featured albums, and selecting one opens its page.
     */
    @Test
    public void showsThePromotionsOnTheHomeScreen() throws Exception {
        home();
        tap(item("Music store"), "/mobile/music/home");
        PromoManager promos = (PromoManager) CacheManager.getOrCreateCache(19);
        MozartPhone.waitFor("the promotions", () -> promos.getVersion() > 0);
        assertEquals(8, new File(LocalRig.music, "promotions").list().length);
        home();
        CoverFlowMenu flow = (CoverFlowMenu) find(page(), w -> w instanceof CoverFlowMenu);
        assertFalse(flow.hidden);
        assertTrue(texts().contains("Featured albums"));
        tap(flow, "/mobile/music/product?type=ALBUM&id=100");
        assertTrue(texts().contains("First Light"));
    }

    /** The Search tab, the home's search box and a store page's search field send the term. */
    @Test
    public void searchesTheStore() throws Exception {
        home();
        open(() -> tab("com.altarel.mozart.search"), "rn1://localLib/sprintSearch");
        search("blue hour", "searchterm=blue");
        assertTrue(texts().contains("Blue Hour"));

        home();
        search("corner", "searchterm=corner");
        assertTrue(texts().containsAll(java.util.Arrays.asList("North Corner", "South Corner", "East Corner")));

        home();
        tap(item("Music store"), "/mobile/music/home");
        search("bell", "searchterm=bell");
        assertTrue(texts().contains("Bell Tone"));
    }

    /**
     * A library track's menu (long press) opens its album, artist and similar tracks in the
     * store; a track without store ids has them disabled.
     */
    @Test
    public void opensAlbumArtistAndSimilarTracksFromATrackMenu() throws Exception {
        MozartPhone.onUi(() -> {
            RecordStoreBase library = (RecordStoreBase) CacheManager.getOrCreateCache(2);
            library.saveRecordCopy(MemberInfo.create("Blue Hour", "Nora Quill", "Late Rooms", "Jazz",
                    "file:///Music/blue.mp3", "", 1005, 102, 11, 1, 1000));
            library.saveRecordCopy(MemberInfo.create("Own Song", "Me", "Home", "Pop",
                    "file:///Music/own.mp3", "", -1, -1, -1, 1, 1000));
        });
        String[][] choices = {
            {"com.altarel.mozart.view.album", "/mobile/music/product?type=ALBUM&id=102", "Quiet Stairs"},
            {"com.altarel.mozart.view.artist", "/mobile/artist?type=MUSIC&id=11", "Late Rooms"},
            {"com.altarel.mozart.view.similartracks", "producttype=TRACK&id=1005", "North Corner"}};
        for (String[] choice : choices) {
            Menu menu = trackMenu("Blue Hour");
            assertEquals(5, menu.getItemCount());
            tap(menu, choice[0]);
            MozartPhone.waitFor(choice[1], () -> Messenger.instance.currentPage.url.contains(choice[1]));
            assertTrue(texts().contains(choice[2]));
            MozartPhone.waitFor("the menu closed", () -> !(GameMidlet.getInstance().getTopLayer() instanceof ContextMenuHost));
        }
        Menu menu = trackMenu("Own Song");
        int enabled = labelColor(menu, "com.altarel.mozart.add.to.playlist");
        for (String[] choice : choices) {
            assertFalse(choice[0], find(menu, w -> w instanceof CaptionedItem && choice[0].equals(((CaptionedItem) w).action))
                    .isEnabled());
            assertTrue(choice[0] + " greyed", labelColor(menu, choice[0]) != enabled);
        }
    }

    private static int labelColor(Menu menu, String action) {
        BaseWidget item = find(menu, w -> w instanceof CaptionedItem && action.equals(((CaptionedItem) w).action));
        return ((TextElement) find(item, w -> w instanceof TextElement)).color;
    }

    // ---- rules

    /**
     * Forms send their fields as the form's method says: XML (the default, escaped), URL-encoded
     * or in the query; a relative search address is joined to the server URL.
     */
    @Test
    public void formsSendTheirFieldsByTheirMethod() throws Exception {
        String base = "http://127.0.0.1:" + MozartPhone.port;
        String[] methods = {null, "post-url-encoded", "get"};
        String[] terms = {"Corner & <Co>", "quiet stairs", "orbit"};
        for (int i = 0; i < methods.length; i++) {
            Element form = new Element(47).attr(5, "search").attr(24, base + "/mobile/search?type=ALL").attr(89, methods[i])
                    .add(new Element(28).attr(22, "text").attr(31, "searchterm").attr(43, terms[i]))
                    .add(new Element(23).attr(14, "Go").attr(42, "submit"));
            Element doc = new Element(17).add(new Element(18).add(form));
            String url = base + "/form" + i;
            showPage(doc, url);
            tap(item("Go"), "/mobile/search?type=ALL");
            String term = terms[i];
            MozartPhone.waitFor("results for " + term, () -> texts().contains("Results for " + term.trim()));
        }

        AppConfig config = AppConfig.getInstance();
        String address = config.getString("server.search.address");
        config.putString("server.search.address", "mobile/search?type=ALBUM&searchterm=");
        try {
            assertEquals(config.getString("server.url") + "mobile/search?type=ALBUM&searchterm=", SearchScreen.getSearchUrl());
        } finally {
            config.putString("server.search.address", address);
        }
    }

    /**
     * A promotions index needs the header's end time and both lists: the primary list until
     * that time, the secondary one (the second-level header) after it.
     */
    @Test
    public void readsOnlyWholePromotionIndexes() throws Exception {
        Element primary = new Element(46).attr(14, "Now").attr(48, 5000).add(promotion("A"));
        Element index = new Element(17).add(primary.add(new Element(46).attr(14, "Later").add(promotion("B"))));
        ConnectionGroup promos = new TagParser().parse(new ByteArrayInputStream(Wbxml.encode(index)));
        assertEquals(5000, promos.timestamp);
        assertEquals("Later", promos.tag);
        assertEquals("A", ((ConnectionInfo) promos.primary.get(0)).password);
        assertEquals("B", ((ConnectionInfo) promos.secondary.get(0)).password);
        assertEquals(40, ((ConnectionInfo) promos.secondary.get(0)).port);

        Element noTime = new Element(17).add(new Element(46).attr(14, "Now").add(promotion("A"))
                .add(new Element(46).add(promotion("B"))));
        assertNull(new TagParser().parse(new ByteArrayInputStream(Wbxml.encode(noTime))));
        Element noSecondary = new Element(17).add(new Element(46).attr(48, 5000).add(promotion("A")));
        assertNull(new TagParser().parse(new ByteArrayInputStream(Wbxml.encode(noSecondary))));
    }

    /**
     * A store image scaled into a rectangle before it has come paints as loading, and once it
     * comes it has the size of the image fitted into the size asked for.
     */
    @Test
    public void aStoreImageHasTheSizeOfTheImageThatCame() throws Exception {
        Bitmap cover = Bitmap.load("http://127.0.0.1:" + MozartPhone.port + "/img/100.png?w=40&h=20", 30, 30, 0);
        cover.paintInRect(Image.createImage(30, 30).getGraphics(), 0, 0, 20, 20, 0, 0);
        MozartPhone.onUi(cover::startLoad);
        MozartPhone.waitFor("the image", () -> cover.image != null);
        MozartPhone.onUi(() -> { });
        assertEquals(30, cover.width);
        assertEquals(15, cover.height);
    }

    /** A media view whose playlist is not stored still takes its place on the page. */
    @Test
    public void aMediaViewWithoutItsPlaylistIsOnThePage() throws Exception {
        Element doc = new Element(17).add(new Element(18).add(new Element(12).attr(5, 7)));
        String url = "http://127.0.0.1:" + MozartPhone.port + "/media";
        showPage(doc, url);
        assertNotNull(find(page(), w -> w instanceof MediaItemView));
    }

    /** A cut page and a body of another type are refused with their codes, as the page controller reads them. */
    @Test
    public void aCutPageAndABodyOfAnotherTypeAreReportedWithTheirCodes() throws Exception {
        String url = "http://127.0.0.1:" + MozartPhone.port + "/mobile/music/home";
        InputStream in = new java.net.URL(url).openStream();
        byte[] page = StoreRig.read(in);
        in.close();
        assertEquals(45555, readError(new ByteArrayInputStream(page, 0, page.length / 2), url, "application/vnd.wap.wbxml"));
        assertEquals(45556, readError(new ByteArrayInputStream("not found\n".getBytes("UTF-8")), url, "text/plain"));
    }

    private static int readError(InputStream in, String url, String contentType) throws Exception {
        try {
            Messenger.instance.importStream(in, url, contentType, 0);
        } catch (ErrorCodeException e) {
            return e.errorCode;
        }
        return 0;
    }

    private static Element promotion(String title) {
        return new Element(26).attr(14, title).attr(24, "http://store/" + title)
                .add(new Element(7).attr(28, 40).attr(27, 30).text("http://store/" + title + ".png"));
    }

    // ---- driving the phone

    private static BaseWidget page() {
        return Messenger.instance.currentPage.getMenuBar();
    }

    /** The page's item (link, menu item, button) of the title. */
    private static FormItem item(String title) {
        FormItem item = (FormItem) find(page(), w -> w instanceof TitleBarItem && title.equals(((TitleBarItem) w).title)
                && !w.hidden);
        assertNotNull(title, item);
        return item;
    }

    /** Shows the document as the page of the URL, as if it had come from there. */
    private static void showPage(Element doc, String url) throws Exception {
        MozartPhone.onUi(() -> {
            try {
                Messenger.instance.importStream(new ByteArrayInputStream(Wbxml.encode(doc)), url,
                        "application/vnd.wap.wbxml", 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        MozartPhone.waitFor(url, () -> url.equals(Messenger.instance.currentPage.url));
    }

    /** The texts the page shows. */
    private static List<String> texts() {
        return MozartPhone.texts(page());
    }

    /** Runs the user's action on the UI thread and waits for a page whose URL contains the part. */
    private static void open(Runnable action, String urlPart) throws Exception {
        BrowserPage before = Messenger.instance.currentPage;
        MozartPhone.onUi(action);
        MozartPhone.waitFor(urlPart, () -> Messenger.instance.currentPage != before
                && Messenger.instance.currentPage.url.contains(urlPart));
    }

    private static void tap(FormItem item, String urlPart) throws Exception {
        open(item::activate, urlPart);
    }

    private static void tab(String action) {
        ObjectVector tabs = Messenger.instance.buildMenuItems();
        for (int i = 0; i < tabs.count; i++) {
            MenuItem tab = (MenuItem) tabs.get(i);
            if (action.equals(tab.action)) {
                GameMidlet.getInstance().dispatchAction(tab.action, tab.listener, tab, null);
            }
        }
    }

    private static void home() throws Exception {
        if (!(Messenger.instance.currentPage instanceof MusicStoreScreen)) {
            open(() -> tab("com.altarel.mobile.ui.browser.home"), MozartPhone.HOME_PAGE);
        }
    }

    /** Types the term in the page's search field and taps its select button. */
    private static void search(String term, String urlPart) throws Exception {
        DelayedSelectList field = (DelayedSelectList) find(page(), w -> w instanceof DelayedSelectList);
        BrowserPage before = Messenger.instance.currentPage;
        MozartPhone.onUi(() -> field.textField.insert(term));
        press(field.selectButton, false);
        MozartPhone.waitFor(urlPart, () -> Messenger.instance.currentPage != before
                && Messenger.instance.currentPage.url.contains(urlPart));
    }

    /** Presses the widget on the screen, for a long press held until its menu shows. */
    private static void press(BaseWidget w, boolean hold) throws Exception {
        MozartPhone.still();
        Point at = w.convertPoint(new Point(w.width / 2, w.height / 2), null);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(at.x, at.y);
        if (hold) {
            MozartPhone.waitFor("the menu", () -> GameMidlet.getInstance().getTopLayer() instanceof ContextMenuHost);
        }
        display.pointerReleased(at.x, at.y);
    }

    /** Opens the library's tracks and long-presses the track's row. */
    private static Menu trackMenu(String title) throws Exception {
        open(() -> Messenger.instance.openUrl("rn1://localLib/tracks"), "rn1://localLib/tracks");
        BaseWidget row = find(page(), w -> w instanceof ContentFilter && title.equals(((ContentFilter) w).title));
        MozartPhone.waitFor("the row laid out", () -> row.convertPoint(new Point(0, 0), null).y > 0);
        press(row, true);
        return (Menu) find(GameMidlet.getInstance().getTopLayer(), w -> w instanceof Menu);
    }

    private static void tap(Menu menu, String action) throws Exception {
        press(find(menu, w -> w instanceof CaptionedItem && action.equals(((CaptionedItem) w).action)), false);
    }
}
