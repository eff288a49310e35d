package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import store.StoreServer;

/**
 * The store's preview, purchase and download jobs of MozartMidlet against the store stand-in: a
 * track previewed from its page, purchases refused and then downloaded into the library, the
 * ringtones and the themes, and the Downloads screen.
 */
public class StoreDownloadJobsTest {
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    static String store(String path) {
        return "http://127.0.0.1:" + MozartPhone.port + path;
    }

    private static void open(String url) throws Exception {
        Messenger.instance.openUrl(url);
        // A matching URL is not enough; the wait also needs a positive showTime before callers act
        // on the page.
        MozartPhone.waitFor(url, () -> url.equals(Messenger.instance.currentPage.url)
                && Messenger.instance.currentPage.showTime > 0);
    }

    private static boolean popup() {
        // Any top layer other than gameLoop counts as a popup.
        return GameMidlet.getInstance().getTopLayer() != GameMidlet.getInstance().gameLoop;
    }

    /**
     * Depth-first over the widget tree; indexOf lets the message be part of a longer text.
     */
    private static boolean shows(BaseWidget w, String message) {
        if (w instanceof TextElement && ((TextElement) w).getString().indexOf(message) >= 0) {
            return true;
        }
        for (int i = 0; i < w.childCount; i++) {
            if (shows(w.children[i], message)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a popup whose text has the message, then taps its button and waits for it to go. */
    static void answer(String message, String button) throws Exception {
        MozartPhone.waitFor(message, () -> popup() && shows(GameMidlet.getInstance().getTopLayer(), message));
        Window shown = GameMidlet.getInstance().getTopLayer();
        // a popup still coming up may miss a tap
        for (long end = System.currentTimeMillis() + 20000; GameMidlet.getInstance().getTopLayer() == shown; Thread.sleep(500)) {
            // Taps every 500 ms and fails after 20 s if the popup is still on top.
            assertTrue("the popup to close", System.currentTimeMillis() < end);
            MozartPhone.tap(button);
        }
    }

    static boolean asked(String request) {
        return StoreServer.requests().contains(request);
    }

    private static DownloadManager downloads() {
        return (DownloadManager) CacheManager.getOrCreateCache(0);
    }

    static DownloadTask task(String title) {
        ObjectVector tasks = downloads().getAllTasks();
        // Scans from the end, so a title bought more than once gives its newest task.
        for (int i = tasks.count - 1; i >= 0; i--) {
            if (title.equals(((DownloadTask) tasks.get(i)).descriptor.key)) {
                return (DownloadTask) tasks.get(i);
            }
        }
        return null;
    }

    private static boolean done(String title) {
        DownloadTask task = task(title);
        // State 5 is what the waits in these tests take as a finished download.
        return task != null && task.state == 5;
    }

    /** Buys the item (the buy link of its page) with the account paid; its download starts. */
    static DownloadTask buy(int id, String title) throws Exception {
        StoreServer.setPaid(MozartPhone.account(), true);
        Messenger.instance.openUrl(store("/mobile/buy?id=" + id));
        MozartPhone.waitFor("the download of " + title, () -> task(title) != null);
        return task(title);
    }

    /** A file of the music folder, where the downloads put it. */
    static File music(String path) {
        return new File(LocalRig.music, path);
    }

    /**
     * The track page's media panel plays the 30 s preview as the server streams it (its
     * length given), its middle button showing pause; fire pauses (the button showing play) and
     * resumes it, a seek back asks the server for the rest with a
     * Range, Now playing opens the track's page, and the preview stops at its end.
     */
    @Test
    public void aTrackPreviewStreamsPausesSeeksByRangeAndStopsAtItsEnd() throws Exception {
        // the stream player (a device or server setting): the player reads the stream as it plays
        AppConfig.getInstance().putString("player.type.prelisten", "2");
        open(store("/mobile/music/product?type=TRACK&id=1001"));
        Task panel = (Task) MozartPhone.find("Paper Roads");
        MediaPlayer player = panel.mediaPlayer;
        // Focus is changed on the UI thread so the press below goes to the panel.
        MozartPhone.onUi(() -> Messenger.instance.currentPage.focusItem(panel, false));

        MozartPhone.press(-5);
        MozartPhone.waitFor("the preview to play", () -> player.getState() == 2 && player.getMediaTime() > 300000);
        assertTrue(asked("GET /preview/1001.mp3"));
        MozartPhone.waitFor("the middle button showing pause", () -> panel.controller.getState2(1) == 3);
        MozartPhone.press(-5);
        MozartPhone.waitFor("the pause", () -> player.getState() == 3);
        MozartPhone.waitFor("the middle button showing play", () -> panel.controller.getState2(1) == 0);
        long paused = player.getMediaTime();
        // A paused player's media time must not move during these 300 ms.
        Thread.sleep(300);
        assertEquals(paused, player.getMediaTime());
        MozartPhone.press(-5);
        MozartPhone.waitFor("the preview to go on", () -> player.getState() == 2 && player.getMediaTime() > paused);

        // a seek back, as the player's seek bar asks it
        player.requestSeek(100000);
        MozartPhone.waitFor("a ranged request", () -> {
            for (String request : StoreServer.requests()) {
                // A request for "=0-" is the first fetch from the start, so only a later offset
                // counts.
                if (request.startsWith("GET /preview/1001.mp3 Range: bytes=") && !request.endsWith("=0-")) {
                    return true;
                }
            }
            return false;
        });
        // Now playing (its footer tab) opens the previewed track's page again
        BrowserPage trackPage = Messenger.instance.currentPage;
        MozartPhone.tap(MozartPhone.find(GameMidlet.getInstance().getSoftKeys(), MozartPhone.command("com.altarel.mozart.nowplaying")));
        MozartPhone.waitFor("the track's page", () -> Messenger.instance.currentPage != trackPage
                && trackPage.url.equals(Messenger.instance.currentPage.url));
        // Now playing must open the page without any popup.
        assertFalse(popup());
        // With media time in the player's microseconds this is 29.7 s, 0.3 s before the end of the
        // 30 s preview.
        player.requestSeek(29700000);
        MozartPhone.waitFor("the end of the preview", () -> player.getState() == 0);
        assertFalse(panel.transport.isPlaying());
    }

    /**
     * An unpaid purchase shows the server's answer and downloads nothing; paid, a track is
     * downloaded to its ".part" file, resumed with a Range after a pause, renamed, reported and
     * stored in the library; an album, a ringtone and a theme go to the library, the ringtones and
     * the themes.
     */
    @Test
    public void aPurchaseIsRefusedUnpaidAndDownloadedWhenPaid() throws Exception {
        open(store("/mobile/music/product?type=TRACK&id=1005"));
        // Set after the page opens and before Buy, so this purchase is the one refused.
        StoreServer.setPaid(MozartPhone.account(), false);
        MozartPhone.follow("Buy track");
        answer("Account " + MozartPhone.account() + " has not paid, so Blue Hour was not sold.", "OK");
        assertNull(task("Blue Hour"));

        DownloadTask track = buy(1010, "Low Orbit");
        File part = music("Ada_Lumen/Low_Orbit/1010.part");
        // Waits for more than 50000 bytes of progress, so the part file holds data before the
        // pause.
        MozartPhone.waitFor("a part of the file", () -> track.getProgress() > 50000);
        downloads().pause(false);
        MozartPhone.waitFor("the pause", () -> track.isPaused());
        answer("Low Orbit is being downloaded.", "OK");
        // The resume must ask from this length. With 60000 bytes on disk the request is "Range:
        // bytes=60000-".
        long done = part.length();
        assertTrue(done > 0);
        downloads().resume2();
        MozartPhone.waitFor("the download", () -> track.state == 5);
        assertTrue(asked("GET /media/1010.mp3 Range: bytes=" + done + "-"));
        MozartPhone.waitFor("the report", () -> asked("GET /mobile/notify?id=1010&file=mp3&status=900"));
        // After completion the part is renamed, so only the .mp3 remains, at the descriptor's full
        // size.
        assertFalse(part.exists());
        assertEquals(track.descriptor.totalSize(), music("Ada_Lumen/Low_Orbit/1010.mp3").length());
        MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
        assertNotNull(library.findTrackById(1010));

        // The album's notice names the album, Late Rooms, while its tasks carry the track titles.
        buy(102, "Blue Hour");
        answer("Late Rooms is being downloaded.", "OK");
        MozartPhone.waitFor("the album", () -> done("Blue Hour") && done("Quiet Stairs"));
        assertNotNull(library.findTrackById(1005));
        assertNotNull(library.findTrackById(1006));

        buy(5001, "Morning Call");
        answer("Morning Call is being downloaded.", "OK");
        MozartPhone.waitFor("the ringtone", () -> done("Morning Call"));
        assertNotNull(((RingtoneStore) CacheManager.getOrCreateCache(14)).findByRecordId(5001));

        buy(7001, "Sand");
        answer("Sand is being downloaded.", "OK");
        MozartPhone.waitFor("the theme", () -> done("Sand"));
        assertTrue(ThemeManager.getInstance().getThemeNames().contains("7001"));
    }

    private static List<BaseWidget> rows() {
        List<BaseWidget> rows = new ArrayList<BaseWidget>();
        try {
            // Collected on the UI thread. The interrupt is rethrown unchecked so rows() can be
            // called inside wait lambdas.
            MozartPhone.onUi(() -> MozartPhone.collect(Messenger.instance.currentPage.getChild(), w -> w instanceof TrackGroupWidget, rows));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static TrackGroupWidget row(DownloadTask task) {
        for (BaseWidget row : rows()) {
            if (((TrackGroupWidget) row).hasTrackWithId(task.descriptor.downloadId)) {
                return (TrackGroupWidget) row;
            }
        }
        return null;
    }

    /** The screen's command (as its menu item gives it) on the row, if the screen enables it. */
    private static boolean command(String action, TrackGroupWidget row) throws Exception {
        // A one-element array carries the result out of the lambda.
        boolean[] done = new boolean[1];
        MozartPhone.onUi(() -> {
            BrowserPage page = Messenger.instance.currentPage;
            if (row != null) {
                page.focusItem(row, false);
            }
            MenuItem item = new MenuItem();
            // With &&, matchesValue is reached only when matchesKey accepts the action and the
            // menu item is enabled.
            done[0] = page.matchesKey(action, item) && item.enabled && page.matchesValue(action, row);
        });
        return done[0];
    }

    /**
     * The Downloads screen has a row per download that follows it; pause all, move to top
     * and delete act on the queue; a failed download opens its details page, whose retry
     * downloads it again; clear history empties the list.
     */
    @Test
    public void theDownloadsScreenFollowsPausesMovesDeletesRetriesAndClears() throws Exception {
        open(store("/mobile/music/home"));
        open("rn1://downloads/nowDownloading");
        // The result is ignored. Tests share one phone through the class rule, so this empties
        // whatever history an earlier test left.
        command("com.altarel.mozart.downloads.clearHistory", null);
        DownloadTask first = buy(103, "North Corner");
        MozartPhone.waitFor("a part of the first", () -> first.getProgress() > 20000);
        assertTrue(command("com.altarel.mozart.downloads.suspendresume", null));
        answer("Three Corners is being downloaded.", "OK");
        DownloadTask middle = task("South Corner");
        DownloadTask last = task("East Corner");
        // Waits for state 4 on the first and last rows only; the middle task is taken from the
        // store's list.
        MozartPhone.waitFor("the rows paused", () -> row(first).getState() == 4 && row(last).getState() == 4);

        assertTrue(command("com.altarel.mozart.downloads.movetotop", row(last)));
        assertEquals(last, downloads().getAllTasks().get(0));
        assertTrue(command("com.altarel.mozart.downloads.delete", row(first)));
        // Deleting sets state 7 and removes the part file. The cancel is reported with status 902,
        // where a completed download above was reported with 900.
        MozartPhone.waitFor("the deleted row", () -> row(first) == null && first.state == 7);
        assertFalse(music("Blue_Signal_Trio/Three_Corners/1007.part").exists());
        MozartPhone.waitFor("the report of the cancel", () -> asked("GET /mobile/notify?id=1007&file=mp3&status=902"));

        // Unpaid, the resume makes both remaining tasks fail.
        StoreServer.setPaid(MozartPhone.account(), false);
        assertTrue(command("com.altarel.mozart.downloads.suspendresume", null));
        MozartPhone.waitFor("the failed rows", () -> last.state == 6 && middle.state == 6 && row(last).getState() == 5);
        // One failure popup per failed task.
        for (int i = 0; i < 2; i++) {
            answer("The download failed.", "OK");
        }
        TrackGroupWidget failed = row(last);
        // The failed row's payload is the address of its details page.
        String details = (String) failed.getPayload();
        MozartPhone.onUi(() -> Messenger.instance.currentPage.focusItem(failed, false));
        MozartPhone.press(-5);
        MozartPhone.waitFor("the details page", () -> details.equals(Messenger.instance.currentPage.url));
        // Paid again before retry, so the retried download completes.
        StoreServer.setPaid(MozartPhone.account(), true);
        assertTrue(command("com.altarel.mozart.downloads.retry", null));
        MozartPhone.waitFor("the downloads", () -> "rn1://downloads/nowDownloading".equals(Messenger.instance.currentPage.url));
        MozartPhone.waitFor("the retried download", () -> last.state == 5 && row(last) != null && row(last).getState() == 3);

        assertTrue(command("com.altarel.mozart.downloads.clearHistory", null));
        assertTrue(rows().isEmpty());
    }

    /** Deleting the only download takes its row off the Downloads screen. */
    @Test
    public void deletingTheOnlyDownloadRemovesItsRow() throws Exception {
        open(store("/mobile/music/home"));
        open("rn1://downloads/nowDownloading");
        // Starts from an empty list, so this task has the only row.
        command("com.altarel.mozart.downloads.clearHistory", null);
        DownloadTask only = buy(1011, "Night Signal");
        assertTrue(command("com.altarel.mozart.downloads.suspendresume", null));
        answer("Night Signal is being downloaded.", "OK");
        MozartPhone.waitFor("the row paused", () -> row(only) != null && row(only).getState() == 4);
        assertTrue(command("com.altarel.mozart.downloads.delete", row(only)));
        MozartPhone.waitFor("the deleted row", () -> row(only) == null && only.state == 7);
    }
}
