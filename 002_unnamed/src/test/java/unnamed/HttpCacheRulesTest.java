package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP cache (HttpResponseCache, cache 3) on the request path (NetRequest, HttpTask.fetch):
 * the lifetime from Expires or Cache-Control, no-cache, the week given to images without one,
 * and the revalidation of an expired entry by its ETag and Last-Modified, whose 304 is served as
 * 200 with the stored body; and the client's error codes for HTTP errors (NetRequest.onError).
 * The answers come from StoreRig's probe, which sends the headers each request asks for.
 */
public class HttpCacheRulesTest {

    /**
     * StoreRig.start brings up the phone and the probe server once for the whole class, so cache
     * entries made by one test stay for the others.
     */
    @BeforeClass
    public static void phone() throws Exception {
        StoreRig.start();
    }

    /**
     * The fields are read by the waiting test thread, so they are volatile.
     */
    private static final class Answer implements ResponseListener {
        volatile String body;
        volatile Exception error;
        volatile boolean done;

        public void onResponse(NetRequest request, InputStream in) {
            try {
                body = new String(StoreRig.read(in), "UTF-8");
            } catch (Exception e) {
                error = e;
            }
            // done is written last, after body or error. A waiter that sees done set therefore
            // also sees the value written before it.
            done = true;
        }

        public void onError(NetRequest request, Exception e) {
            error = e;
            done = true;
        }
    }

    /** Fetches a URL as the client fetches pages (mode 2) or images (mode 1). */
    private static Answer request(String url, int mode) throws Exception {
        final Answer answer = new Answer();
        NetRequest request = new NetRequest(url, answer, true, 0);
        request.setMode(mode);
        ((ConnectionManager) CacheManager.getOrCreateCache(1)).submit(request);
        MozartPhone.waitFor("the answer", () -> answer.done);
        return answer;
    }

    private static String get(String pathAndHeaders, int mode) throws Exception {
        Answer answer = request(StoreRig.probe + pathAndHeaders, mode);
        assertNull(answer.error);
        return answer.body;
    }

    private static String date(long millis) {
        // Underscores take the place of spaces in the query. The revalidation test shows them
        // reaching the headers as spaces.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE,_dd_MMM_yyyy_HH:mm:ss_'GMT'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new java.util.Date(millis));
    }

    @Test
    public void expiresAndMaxAgeKeepAnswersWhileNoCacheAndPastDatesDoNot() throws Exception {
        String expires = "/expires?Expires=" + date(System.currentTimeMillis() + 3600000);
        String maxAge = "/maxage?Cache-Control=max-age=3600";
        // no-cache must win over a max-age given in the same header.
        String noCache = "/nocache?Cache-Control=no-cache,_max-age=3600";
        String past = "/past?Expires=" + date(System.currentTimeMillis() - 3600000);
        String[] urls = {expires, maxAge, noCache, past};
        // Each URL is fetched once to fill the cache. The second fetches below show which answers
        // were kept.
        for (String url : urls) {
            get(url, 2);
        }
        // The probe numbers its answers per path: #1 means the repeat came from the cache, and #2
        // means it reached the server again.
        assertEquals("/expires #1", get(expires, 2));
        assertEquals("/maxage #1", get(maxAge, 2));
        assertEquals("/nocache #2", get(noCache, 2));
        assertEquals("/past #2", get(past, 2));
    }

    @Test
    public void anImageWithoutALifetimeIsKeptAWeekAPageIsNot() throws Exception {
        // A setting the server (or the JAD) may send; it is off by default.
        AppConfig.getInstance().putString("cache.images", "true");
        get("/image", 1);
        get("/page", 2);
        assertArrayEquals(new String[] {"/image #1", "/page #2"}, new String[] {get("/image", 1), get("/page", 2)});
    }

    @Test
    public void anExpiredEntryIsRevalidatedAndA304GivesTheStoredBody() throws Exception {
        String url = "/tagged?Cache-Control=max-age=1&ETag=%22v1%22&Last-Modified=Mon,_01_Jan_2024_00:00:00_GMT";
        assertEquals("/tagged #1", get(url, 2));
        // Sleeping 1100 ms lets the one-second max-age run out, so the next get must revalidate.
        Thread.sleep(1100);
        assertEquals("/tagged #1", get(url, 2));
        // There are two hits: the first fetch and the conditional request. The body above is the
        // stored #1 even though the server was asked again.
        assertEquals(2, StoreRig.hits("/tagged"));
        // The last logged request carries the stored ETag and then the stored Last-Modified.
        assertTrue(StoreRig.requests.get(StoreRig.requests.size() - 1).endsWith(" \"v1\" Mon, 01 Jan 2024 00:00:00 GMT"));
    }

    @Test
    public void anHttpErrorBecomesTheClientsErrorCode() throws Exception {
        DownloadException missing = (DownloadException) request(StoreRig.server + "/nothing", 2).error;
        // The client's code and the HTTP status are both kept, and each status maps to its own
        // code.
        assertEquals(30000, missing.errorCode);
        assertEquals(404, missing.httpStatus);
        DownloadException refused = (DownloadException) request(StoreRig.server + "/media/1000.mp3", 2).error;
        assertEquals(19990, refused.errorCode);
        assertEquals(403, refused.httpStatus);
    }
}
