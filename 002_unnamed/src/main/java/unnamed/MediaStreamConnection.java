/*
 * Feeds the ByteSourceStream base from an HTTP download: the constructor prepares a NetRequest,
 * passing this object to it, doStart hands it to the ConnectionManager held in cache slot 1, and
 * the request later calls onHttpResponse, onResponse or onError. onResponse checks the MIME type
 * and either stores the stream and content type and calls markStarted, or ends through fail with a
 * redirect for playlist formats or with an error. A backward seek replaces the request with one
 * that starts at the new offset.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class MediaStreamConnection extends ByteSourceStream implements Themed {

    /**
     * Replaced on each backward seek; getURL and getContentLength read the current one.
     */
    private NetRequest request;

    private final boolean isVideo;

    private boolean playlistHandled;

    private InputStream inputStream;

    private String contentType;

    private Hashtable responseHeaders;

    /**
     * Names of the only response headers that readHeaders stores.
     */
    private static final String SKIP_HEADERS[] = {
        "hdmi-out", "x-turboplay", "x-preroll"
    };

    /**
     * Only prepares the request; nothing is sent until doStart.
     */
    public MediaStreamConnection(String s, boolean flag) {
        playlistHandled = false;
        inputStream = null;
        contentType = null;
        responseHeaders = new Hashtable();
        isVideo = flag;
        openRequest(s);
    }

    /**
     * The new request has temporary downloads turned off before it replaces the old one.
     */
    private void openRequest(String s) {
        NetRequest netrequest;
        (netrequest = new NetRequest(s, this, false, 4)).setAllowTempDownload(false);

        request = netrequest;
    }

    public static boolean canHandle(String s) {
        return NetRequest.isSupportedUrl(s);
    }

    /**
     * submit queues the request; the ConnectionManager worker starts it when the state and limits
     * allow.
     */
    public final void doStart() {
        ConnectionManager connectionmanager = (ConnectionManager) CacheManager.getOrCreateCache(1);
        connectionmanager.submit(request);
    }

    /**
     * Cancelling the request and dropping the stream makes available report 0.
     */
    public final void doClose() {
        request.cancel();
        inputStream = null;
    }

    /**
     * A forward seek returns here without change; a seek back to or before the current position
     * finishes the current request and prepares a new one for the same URL and noAuth setting,
     * starting at the target. Example: at position 1000 a seek to 1500 returns at once, while a
     * seek to 200 sets rangeStart to 200 and resets the base to 200.
     */
    public final void seekSource(long l) throws IOException {
        long l1;
        if ((l1 = l - super.position) > 0L) {
            return;
        }

        boolean flag = request.noAuth;
        String s = request.url;

        finishOnce();
        openRequest(s);
        request.noAuth = flag;
        request.rangeStart = l;
        resetTo(l);
    }

    public final String getURL() {
        return request.url;
    }

    public final int getTransferSize() {
        return 2048;
    }

    public final long getContentLength() {
        return request.contentLength;
    }

    /**
     * contentType stays null until onResponse accepts a response.
     */
    public final String getContentType() {
        ensureConnected();
        return contentType;
    }

    /**
     * Reads straight from the stream stored by onResponse.
     */
    public final int readData(byte abyte0[], int i, int j) throws IOException {
        return inputStream.read(abyte0, i, j);
    }

    public final int available() throws IOException {
        InputStream inputstream;
        if ((inputstream = inputStream) == null) {
            return 0;
        } else {
            return inputstream.available();
        }
    }

    public final void onResponse(NetRequest netrequest, InputStream inputstream) {
        long l = netrequest.contentLength;
        String s = getURL();
        String s1 = netrequest.responseType;
        String s2 = netrequest.getMimeType();
        // The MIME type (lowercased, without parameters) is compared with content types; a
        // playlist result ends the stream through fail with a redirect.
        if ("audio/x-pn-realaudio".equals(s2)) {
            readRealAudioUrl(inputstream);
            return;
        }
        if (!playlistHandled && ("audio/mpegurl".equals(s2) || "audio/x-mpegurl".equals(s2) || "application/vnd.apple.mpegurl".equals(s2))) {
            handleM3u(s);
            return;
        }
        // A WBXML reply fails with a DetailedStoreException when the base control can activate,
        // and with a DownloadException otherwise.
        if ("application/vnd.wap.wbxml".equals(s2)) {
            Activatable activatable;
            if ((activatable = super.control) != null && activatable.canActivate()) {
                fail(new DetailedStoreException(12, s, "RMML received", s1));
                return;
            }
            fail(new DownloadException(100002));
            return;
        }
        // A response without a content length is refused; a length of 0 still passes.
        if (l < 0L) {
            fail(new IOException("server did not report content length"));
            return;
        }
        // Without a reported type one is guessed from the URL, passing video or audio according to
        // isVideo.
        if (s1 == null) {
            s1 = UrlUtil.guessMimeType(s, isVideo ? "video" : "audio");
        }
        contentType = s1;
        inputStream = inputstream;
        markStarted();
        // If the base is in state 2 right after markStarted, the request stops sending
        // notifications.
        if (super.state == 2) {
            netrequest.stopNotify();
        }
    }

    /** Uses the first non-empty, non-comment line as the redirect target. */
    private void readRealAudioUrl(InputStream inputstream) {
        String s = null;
        try {
            InputStreamReader inputstreamreader = new InputStreamReader(
                    new BufferedInput(inputstream), "ISO-8859-1");
            String s1;
            while ((s1 = StringUtils.readLine(inputstreamreader)) != null) {
                String s2;
                // Example: lines "# note", "" and "  stream-a " yield stream-a.
                if ((s2 = s1.trim()).length() > 0
                        && s2.charAt(0) != '#') {
                    s = s2;
                    break;
                }
            }
        } catch (IOException _ex) {
        }
        fail(s != null ? new RedirectException(s) : new IOException(
                "Invalid audio/x-pn-realaudio content"));
    }

    /**
     * Redirects to the same URL with http: rewritten to hxhttp: or https: to hxhttps:, the rest
     * unchanged; any other scheme fails with an IOException.
     */
    private void handleM3u(String s) {
        String s1 = null;
        if (s.startsWith("http:")) {
            s1 = (new StringBuffer()).append("hxhttp:").append(
                    s.substring("http:".length())).toString();
        } else
            if (s.startsWith("https:")) {
                s1 = (new StringBuffer()).append("hxhttps:").append(
                        s.substring("https:".length())).toString();
            }
        fail(s1 != null ? new RedirectException(s1) : new IOException(
                "Invalid m3u file scheme"));
    }

    public final void onError(NetRequest netrequest, Exception exception) {
        fail(exception);
    }

    /**
     * Headers are read only for status 200, 301, 302, 303, 304 or 307, and only when a connection
     * is given.
     */
    public final void onHttpResponse(int i, HttpConnection httpconnection) {
        if (i != 301 && i != 302 && i != 307 && i != 303 && i != 304 && i != 200) {
            return;
        }
        if (httpconnection == null) {
            return;
        } else {
            readHeaders(httpconnection);
            return;
        }
    }

    /**
     * Scans header indexes upward: a null key at index 0 is skipped, while a null key later, or an
     * IOException, ends the scan. Keys are lowercased and kept only if listed in SKIP_HEADERS, and
     * a repeated key keeps its last value.
     */
    private void readHeaders(HttpConnection httpconnection) {
        if (httpconnection == null) {
            return;
        }
        for (int i = 0;; i++) {
            try {
                String s;
                if ((s = httpconnection.getHeaderFieldKey(i)) == null) {
                    if (i == 0) {
                        continue;
                    } else {
                        return;
                    }
                }
                s = s.toLowerCase();
                if (!isHeaderKept(s)) {
                    continue;
                }
                String s1;
                s1 = httpconnection.getHeaderField(i);
                responseHeaders.put(s, s1);
                continue;
            } catch (IOException ioexception) {
                return;
            }
        }
    }

    /**
     * Case-insensitive membership test against SKIP_HEADERS.
     */
    private static boolean isHeaderKept(String s) {
        for (int i = 0; i < SKIP_HEADERS.length; i++) {
            if (SKIP_HEADERS[i].equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

}
