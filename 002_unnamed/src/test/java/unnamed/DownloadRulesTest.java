package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A download as the queue runs it (DownloadManager, cache 0 → DownloadTask → DownloadRequest):
 * the ".part" file resumed with Range (200 starts again, 416 is followed by a whole download; the
 * 206 that appends is StoreDownloadJobsTest's), the status each file reports to its notify
 * URL with the code appended, and the failures that end a download. The files come from the store server (which honours Range) or
 * the probe (which ignores it); the probe records the status reports.
 */
public class DownloadRulesTest {
    /**
     * Gives each task its own content id and notify path; reports reads the number back from the
     * id.
     */
    private static int next;

    @BeforeClass
    public static void phone() throws Exception {
        StoreRig.start();
    }

    /** A wallpaper download (content type 4) of one file, reporting to the probe's /notify<n>. */
    private static DownloadTask task(String url) {
        DownloadItem item = new DownloadItem(1);
        item.setType(4);
        item.downloadType = "png";
        // reports strips the "w" to find the notify number.
        item.contentId = "w" + ++next;
        item.signature = "s";
        item.addUrl(url);
        item.addSize(1000);
        // The status code is appended to this URL.
        item.addNextUrl(StoreRig.probe + "/notify" + next + "?status=");
        return new DownloadTask(item);
    }

    private static String target(DownloadTask task) {
        return task.descriptor.getResolvedUrls()[0];
    }

    /** Queues a paused task whose earlier run left the given ".part" file; the queue is paused. */
    private static DownloadManager paused(DownloadTask task, byte[] part) throws Exception {
        DownloadManager manager = (DownloadManager) CacheManager.getOrCreateCache(0);
        // The queue is paused first, so the task cannot start before its ".part" is written.
        manager.pause(true);
        manager.enqueue(task);
        // The task is paused too; resume2 starts it as a resume, with Range.
        task.pause();
        File file = StoreRig.file(DownloadRequest.partNameOf(target(task)));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(part);
        out.close();
        return manager;
    }

    /** Resumes such a task, as the resume at start-up does. */
    private static void resume(DownloadTask task, byte[] part) throws Exception {
        paused(task, part).resume2();
    }

    private static void run(DownloadTask task) throws Exception {
        ((DownloadManager) CacheManager.getOrCreateCache(0)).enqueue(task);
    }

    /** Waits for the task to end (finished 5, failed for good 6 or cancelled 7) and its reports. */
    private static String[] reports(DownloadTask task, int state, int count) throws Exception {
        MozartPhone.waitFor("state " + state, () -> task.state == state);
        String notify = "/notify" + task.descriptor.contentId.substring(1) + "?status=";
        // Counts hits on the path without the query; the wait only ends at exactly count reports.
        MozartPhone.waitFor(count + " reports", () -> StoreRig.hits(notify.substring(0, notify.indexOf('?'))) == count);
        String[] statuses = new String[count];
        int i = 0;
        for (String request : StoreRig.requests) {
            if (request.startsWith(notify)) {
                // In a request record, headers follow the first space, so the status is what comes
                // before it.
                statuses[i++] = request.substring(notify.length()).split(" ")[0];
            }
        }
        return statuses;
    }

    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return StoreRig.read(in);
        } finally {
            in.close();
        }
    }

    private static byte[] saved(DownloadTask task) throws Exception {
        File file = StoreRig.file(target(task));
        // A finished download leaves no ".part".
        assertFalse(StoreRig.file(DownloadRequest.partNameOf(target(task))).exists());
        InputStream in = new java.io.FileInputStream(file);
        try {
            return StoreRig.read(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void aWholeAnswerToARangeStartsThePartAgain() throws Exception {
        DownloadTask task = task(StoreRig.probe + "/whole?Content-Type=image/png");
        // The probe ignores Range and answers 200, so the stale bytes are thrown away and the
        // whole answer saved.
        resume(task, "stale bytes of an older file".getBytes("UTF-8"));
        assertArrayEquals(new String[] {"900"}, reports(task, 5, 1));
        assertEquals("/whole #1", new String(saved(task), "UTF-8"));
    }

    @Test
    public void a416ToAResumeIsFollowedByAWholeDownload() throws Exception {
        String url = StoreRig.server + "/img/101.png?w=20&h=20";
        byte[] whole = fetch(url);
        DownloadTask task = task(url);
        // A part longer than the file draws 416; only the second report, after the whole download,
        // is checked.
        resume(task, new byte[whole.length + 10]);
        String[] statuses = reports(task, 5, 2);
        assertEquals("900", statuses[1]);
        assertArrayEquals(whole, saved(task));
    }

    @Test
    public void aFileAlreadyThereIsReported899AndNotFetchedAgain() throws Exception {
        DownloadTask task = task(StoreRig.probe + "/never?Content-Type=image/png");
        File file = StoreRig.file(target(task));
        file.getParentFile().mkdirs();
        // Even an empty file counts as already there.
        new FileOutputStream(file).close();
        run(task);
        assertArrayEquals(new String[] {"899"}, reports(task, 5, 1));
        assertEquals(0, StoreRig.hits("/never"));
    }

    @Test
    public void aWrongContentTypeOrAnEmptyAnswerFailsForGoodWithItsStatus() throws Exception {
        DownloadTask page = task(StoreRig.probe + "/html?Content-Type=text/html");
        run(page);
        // An HTML answer fails for good with 953.
        assertArrayEquals(new String[] {"953"}, reports(page, 6, 1));
        DownloadTask empty = task(StoreRig.probe + "/empty?Content-Type=image/png");
        run(empty);
        // An empty answer fails with 2015 and leaves no file.
        assertArrayEquals(new String[] {"2015"}, reports(empty, 6, 1));
        assertFalse(StoreRig.file(target(empty)).exists());
    }

    @Test
    public void aDownloadCancelledWhileRunningReports902AndLeavesNoFiles() throws Exception {
        DownloadTask task = task(StoreRig.probe + "/slow?Content-Type=image/png");
        run(task);
        // Waits for the request to arrive, so the cancel hits a running download.
        MozartPhone.waitFor("the request", () -> StoreRig.hits("/slow") == 1);
        ((DownloadManager) CacheManager.getOrCreateCache(0)).cancelTask(task, false);
        assertArrayEquals(new String[] {"902"}, reports(task, 7, 1));
        assertFalse(StoreRig.file(DownloadRequest.partNameOf(target(task))).exists());
    }

    /** A preview stream played and sought by Range is StoreDownloadJobsTest's. */
    @Test
    public void aPreviewStreamWithoutALengthIsRefused() throws Exception {
        // The probe answers chunked, with no Content-Length, so connect must throw IOException.
        MediaStreamConnection unknown = new MediaStreamConnection(StoreRig.probe + "/chunked?Content-Type=audio/mpeg", false);
        try {
            unknown.connect();
            fail("a stream without a length was played");
        } catch (IOException expected) {
            // the player refuses it
        }
    }
}
