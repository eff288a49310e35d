package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The store's WBXML pages, as the stand-in server sends them, decoded by the client's reader
 * (ResponseReader through ResponseParser) and built by BrowserPageParser set up as the page
 * controller sets it up (Messenger.readPage), in the started MozartMidlet: what each tag family
 * gives, a page's links, menu entries, search field and button, track items, settings, the
 * download check, download and purchase specs, dialogs and their commands, and forms; and the
 * codes of a page that cannot be read.
 */
public class PageDecodingTest {

    @BeforeClass
    public static void phone() throws Exception {
        MozartPhone.start();
        store.StoreServer.setPaid("paid", true);
    }

    /** What the parser handed to its listener. */
    private static final class Built implements BrowserListener {
        final List<Page> pages = new ArrayList<Page>();
        final List<FramePanel> dialogs = new ArrayList<FramePanel>();
        final List<String> requests = new ArrayList<String>();
        final List<Object> data = new ArrayList<Object>();
        ErrorCodeException error;

        public void onParseStart() {
        }

        public void onParseEnd() {
        }

        public void onPageStart(Page page, int flags) {
        }

        public void onPageComplete(Page page) {
            pages.add(page);
        }

        public void showDialog(FramePanel dialog) {
            dialogs.add(dialog);
        }

        public void request(String url, Object with) {
            requests.add(url);
            data.add(with);
        }

        public void onError(ErrorCodeException e) {
            error = e;
        }

        SizedWidget item(int index) {
            return (SizedWidget) pages.get(0).getMenuBar().getChild(index);
        }
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + MozartPhone.port + path;
    }

    /** Fetches a page for the account and parses it. */
    private static Built parse(String path, String account) throws Exception {
        URLConnection connection = new java.net.URL(url(path)).openConnection();
        connection.setRequestProperty("Cookie", "account=" + account);
        InputStream in = connection.getInputStream();
        Built built = parse(in, url(path), connection.getContentType());
        in.close();
        assertNull(built.error);
        return built;
    }

    private static Built parse(InputStream in, String url, String contentType) {
        BrowserPageParser parser = new BrowserPageParser();
        Built built = new Built();
        parser.listener = built;
        parser.navigator = GameMidlet.getInstance().resources;
        parser.submitAction = "com.altarel.mobile.ui.browser.submit";
        parser.defaultAction = "com.altarel.mobile.ui.browser.goto";
        parser.baseTime = System.currentTimeMillis();
        parser.flagged = true;
        parser.parse(in, url, contentType);
        return built;
    }

    private static String command(MenuItem command) {
        return command.getTitle() + " " + command.type + " " + command.data;
    }

    @Test
    public void aStorePageGivesLinksEntriesAndASearchFieldAndItsSettingsApply() throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.putString("first.time", "true");
        final int[] events = new int[1];
        config.addListener(new EventListener() {
            public void onEvent(int type, Flag flag, Object source, Object value) {
                events[0] = type;
            }
        });
        Built built = parse("/mobile/music/home", "a");
        Page page = built.pages.get(0);
        assertEquals(url("/mobile/music/home"), page.url);
        assertEquals("Music", page.subtitle);
        DelayedSelectList search = (DelayedSelectList) built.item(1);
        assertEquals(url("/mobile/search?type=ALL&searchterm="), search.data);
        DualLabelRow entry = (DualLabelRow) built.item(7);
        assertEquals("First Light", entry.title);
        assertEquals(url("/mobile/music/product?type=ALBUM&id=100"), entry.data);
        FilterableListScreen body = page.getMenuBar();
        TitleBarItem link = (TitleBarItem) body.getChild(body.childCount - 4);
        assertEquals("Ringtones", link.title);
        assertEquals(url("/mobile/rt/home"), link.data);
        assertEquals("com.altarel.mobile.ui.browser.goto", link.action);

        assertEquals("false", config.getString("first.time"));
        PreferenceStore saved = new PreferenceStore("applicationconfiguration");
        saved.load();
        assertEquals("false", saved.get("first.time"));
        assertEquals(901, events[0]);
    }

    @Test
    public void trackItemsGoToTheMediaInfoAfterThem() throws Exception {
        Built built = parse("/mobile/music/product?type=ALBUM&id=100", "a");
        DownloadList tracks = ((Task) built.item(1)).currentItem;
        assertEquals(3, tracks.size());
        Track track = (Track) tracks.get(1);
        assertEquals(1001, track.trackId);
        assertEquals("Paper Roads", track.name);
        assertEquals("The Example Band", track.artist);
        assertEquals("First Light", track.album);
        assertEquals(Integer.valueOf(2), track.trackNumber);
        assertEquals(url("/preview/1001.mp3"), track.getLabel());
        DualLabelRow buy = (DualLabelRow) built.item(2);
        assertEquals("Buy album", buy.title);
        assertEquals(url("/mobile/buy?id=100"), buy.data);
    }

    @Test
    public void aDownloadCheckGoesToTheDownloadsWithItsSizeAndContinuation() throws Exception {
        Built built = parse("/mobile/buy?id=1000", "a");
        assertEquals(Arrays.asList("rn1://downloads/downloadCheck"), built.requests);
        ContinuationEntity check = (ContinuationEntity) built.data.get(0);
        assertEquals(0, check.status);
        assertEquals("Opening Hours", check.title);
        assertEquals(url("/mobile/download?id=1000"), check.url);
        assertEquals(380126, check.getSpace());
    }

    @Test
    public void specsAreSentAtTheDocumentsEndAndDialogsCarryTheirCommands() throws Exception {
        Built unpaid = parse("/mobile/download?id=100", "nobody");
        assertTrue(unpaid.requests.isEmpty());
        assertEquals(1, unpaid.dialogs.get(0).commands.count);

        Built album = parse("/mobile/download?id=100", "paid");
        FramePanel dialog = album.dialogs.get(0);
        assertEquals("Downloads 6 rn1://downloads/nowDownloading", command((MenuItem) dialog.commands.get(0)));
        assertEquals("OK 4 null", command((MenuItem) dialog.commands.get(1)));
        assertEquals(Arrays.asList("rn1://downloads/startTrackListDownload"), album.requests);
        ObjectVector specs = (ObjectVector) album.data.get(0);
        assertEquals(3, specs.count);
        DownloadItem spec = (DownloadItem) specs.get(2);
        assertEquals(0, spec.type);
        assertEquals("1002", spec.contentId);
        assertEquals("mp3", spec.downloadType);
        assertEquals("First Light", spec.key);
        assertEquals(url("/media/1002.mp3"), spec.getUrls()[0]);
        assertEquals(url("/mobile/notify?id=1002&file=mp3&status="), spec.getNextUrls()[0]);
        assertEquals(560124, spec.totalSize());

        Built theme = parse("/mobile/download?id=7000", "paid");
        DownloadItem purchase = (DownloadItem) ((ObjectVector) theme.data.get(0)).get(0);
        assertEquals(3, purchase.type);
        assertEquals("thmipa", purchase.downloadType);
        assertEquals(Arrays.asList(url("/theme/7000.thm"), url("/theme/7000.ipa")), Arrays.asList(purchase.getUrls()));
        assertEquals(url("/mobile/notify?id=7000&file=ipa&status="), purchase.getNextUrls()[1]);
        assertEquals(1, purchase.signatureVersion);
    }

    @Test
    public void aFormHoldsItsNamedFieldsAndTheButtonThatSubmitsIt() throws Exception {
        Built built = parse("/mobile/search?type=ALL&searchterm=light", "a");
        FormSubmitter form = (FormSubmitter) built.item(1);
        assertEquals(1, form.encodingType);
        BrowserTextPanel field = (BrowserTextPanel) form.getChild(0);
        assertEquals("searchterm", field.label);
        assertEquals("light", field.describe());
        TitleBarItem submit = (TitleBarItem) form.getChild(1);
        assertEquals("com.altarel.mobile.ui.browser.submit", submit.action);
        assertSame(form, submit.command);
    }

    @Test
    public void aCutPageAndABodyOfAnotherTypeAreReportedWithTheirCodes() throws Exception {
        InputStream in = new java.net.URL(url("/mobile/music/home")).openStream();
        byte[] page = StoreRig.read(in);
        in.close();
        Built cut = parse(new java.io.ByteArrayInputStream(page, 0, page.length / 2), url("/mobile/music/home"),
                "application/vnd.wap.wbxml");
        assertEquals(45555, cut.error.errorCode);
        Built text = parse(new java.io.ByteArrayInputStream("not found\n".getBytes("UTF-8")), url("/x"), "text/plain");
        assertEquals(45556, text.error.errorCode);
    }
}
