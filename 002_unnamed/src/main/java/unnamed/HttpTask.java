/*
 * Runs one HTTP download as a task whose integer state is driven through attachListener, cancel,
 * setState and finish, with a ConnectionManager listener that gets the task back when it ends or
 * is cancelled. fetch loops over requests until a response is accepted. Along the way it returns
 * unmodified cache entries without a request, sends cookie, authorization, quality and signature
 * headers, follows up to five redirects, answers one 401 challenge and retries the statuses the
 * per-channel configuration allows. The state, the current connection and the response deadline
 * are read and written under the object lock, so cancel on another thread can interrupt the worker
 * while it waits for a status code. Subclasses supply the URL, the caching policy, run and the
 * status and completion callbacks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public abstract class HttpTask implements Runnable {
    
    /**
     * Set by attachListener and cleared by finish. While it is null, setConnection refuses every
     * connection, so fetch can only run on an attached task.
     */
    public ConnectionManager listener;
    
    /**
     * Request headers reused by every attempt of fetch. An Authorization entry put here stays
     * between attempts and, once a challenge has been answered, is removed when a request goes to
     * another origin.
     */
    public HttpHeaders headers = new HttpHeaders();
    
    /**
     * The connection last registered through setConnection; getTotalLength reads Content-Range
     * from it.
     */
    public Connection connection;
    
    public Thread thread;
    
    /**
     * Configuration setters require 0 and attachListener moves 0 to 1. States 7 and 8 count as
     * terminal and 4, 5, 6 and 8 as finished. setState keeps 8 final and lets 7 move only to 8.
     */
    public int state = 0;
    
    public final String threadName;
    
    public HttpResponseCache cache;
    
    /**
     * Appended to the configuration keys that nextRetryCount reads.
     */
    public final int channel;
    
    /**
     * Sent as the Cookie request header, but only to hosts that isSameOrigin matches with the URL
     * given to fetch.
     */
    public String cookieHeader = null;
    
    /**
     * Parsed form of getURL(), built lazily by getUrlInfo.
     */
    private UrlUtil urlInfo = null;
    
    /**
     * Wall-clock milliseconds after which isExpiredBefore reports expiry. Long.MAX_VALUE means
     * none, and cancel sets Long.MIN_VALUE so the task counts as expired at any time.
     */
    private long deadline = Long.MAX_VALUE;
    
    /**
     * Per-phase timeouts in milliseconds. Phase 0 is the wait for the status code and defaults to
     * 29000 (29 s); phase 1 defaults to 600000 (10 min). Long.MAX_VALUE disables a phase.
     */
    private long[] timeouts = new long[2];
    
    /**
     * Phase whose timeout is running, or -1 when none; set by startTimeout and reset by
     * clearTimeout.
     */
    private volatile int timeoutIndex;
    
    public String userAgent;
    
    /**
     * When true, a 401 challenge is not answered and applySignature adds no signature.
     */
    public boolean noAuth = false;
    
    /**
     * Set when fetch returns a cached entry without sending any request.
     */
    public boolean servedFromCache;
    
    /**
     * Headers copied from stale cached entries by copyCookies. applyHeaders adds them to every
     * later request, and a failed cache store clears them.
     */
    private Hashtable cookies;
    
    public HttpTask(int channel, String threadName) {
        this.channel = channel;
        this.threadName = threadName;
        timeouts[0] = 29000L;
        timeouts[1] = 600000L;
        timeoutIndex = -1;
    }
    
    public abstract int getPriority();
    
    public abstract String getURL();
    
    /**
     * Keeps the parsed URL after the first success. While getURL() is empty it returns null and
     * tries again on the next call.
     */
    public final UrlUtil getUrlInfo() {
        if (urlInfo == null) {
            String url = getURL();
            if (StringUtils.isNotEmpty(url)) {
                urlInfo = new UrlUtil(url);
            }
        }
        return urlInfo;
    }
    
    /**
     * Configuration setters may only run in state 0, before attachListener; otherwise
     * IllegalStateException.
     */
    public final void checkNotStarted() {
        if (state != 0) {
            throw new IllegalStateException();
        }
    }
    
    /**
     * phase must be 0 or 1, the size of timeouts. A negative value means no timeout: it is stored
     * as Long.MAX_VALUE, which startTimeout skips.
     */
    public final void setTimeout(int phase, long millis) {
        checkNotStarted();
        timeouts[phase] = millis;
        if (millis < 0) {
            timeouts[phase] = Long.MAX_VALUE;
        }
    }
    
    public abstract int getCacheVersion();
    
    public final void setUserAgent(String agent) {
        checkNotStarted();
        userAgent = agent;
    }
    
    public abstract boolean isCacheable();
    
    /**
     * Returns false for a task already in state 7 or 8. A second attach on a live task throws from
     * checkNotStarted, because state is already 1.
     */
    public final synchronized boolean attachListener(
        ConnectionManager manager) {
        if (isTerminal()) {
            return false;
        }
        checkNotStarted();
        setState(1);
        listener = manager;
        return true;
    }
    
    public final void setHeaderFlag(int index, boolean enabled) {
        headers.setRoamingDetection(index, enabled);
    }
    
    /**
     * A terminal task gets no thread, and run() executes on the calling thread. cancel relies on
     * this when no manager is attached.
     */
    public final void start() {
        if (isTerminal()) {
            run();
            return;
        }
        thread = new Thread(this, threadName);
        thread.start();
    }
    
    public abstract boolean execute(boolean param1);
    
    public final synchronized boolean isTerminal() {
        int currentState = state;
        return currentState == 7 || currentState == 8;
    }
    
    public final synchronized boolean isFinishedState() {
        switch (state) {
            case 4:
            case 5:
            case 6:
            case 8:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * The state change and the capture of the listener happen under the lock; interruption and
     * hand-off happen outside it. A task that is already finished or terminal is left alone.
     */
    public final void cancel() {
        ConnectionManager mgr;
        synchronized (this) {
            if (isFinishedState() || isTerminal()) {
                return;
            }
            setState(7);
            // Makes isExpiredBefore true for any later check.
            deadline = Long.MIN_VALUE;
            mgr = listener;
        }
        Thread t;
        // Interrupts only while a status code is awaited, and never the calling thread, so a
        // cancel made from run does not interrupt its own thread.
        if (isInProgress()) {
            t = thread;
            if (t != null && Thread.currentThread() != t) {
                t.interrupt();
            }
        }
        // With a manager, the task goes back to it through retryRequest. Without one, start()
        // calls run() right here, because the state is now terminal.
        if (mgr != null) {
            mgr.retryRequest(this);
            return;
        }
        start();
    }
    
    public void onStateChanged() {
    }
    
    /**
     * Returns false when the change is refused: nothing leaves 8, and 7 may only become 8. Setting
     * the current state again returns true without calling onStateChanged, which otherwise runs
     * while the lock is held.
     */
    public final synchronized boolean setState(int newState) {
        int state = this.state;
        if (state == 8) {
            return false;
        }
        if (state == 7 && newState != 8) {
            return false;
        }
        if (newState == state) {
            return true;
        }
        this.state = newState;
        onStateChanged();
        return true;
    }
    
    /**
     * Only the first call after attach has any effect, because listener is cleared here. A
     * cancelled task always ends in 8, whatever the caller passes. onFinished and release run
     * outside the lock, and release is told true only for final state 4.
     */
    public final void finish(int finalState) {
        ConnectionManager mgr;
        synchronized (this) {
            mgr = listener;
            if (mgr == null) {
                return;
            }
            listener = null;
            if (isTerminal()) {
                finalState = 8;
            }
            setState(finalState);
        }
        onFinished(finalState);
        mgr.release(this, finalState == 4);
    }
    
    public abstract void onFinished(int finalState);
    
    public void onCancelled() {
    }
    
    /**
     * Collects every value of the named header in header order, matching names case-insensitively.
     * Returns null, not an empty vector, when none match. A null key at index 0 does not end the
     * scan; any later null key does.
     */
    public static ObjectVector getHeaderValues(HttpConnection conn, String headerName)
        throws IOException {
        String lowerName = headerName.toLowerCase();
        ObjectVector results = null;
        int i = 0;
        while (true) {
            String key;
            if ((key = conn.getHeaderFieldKey(i)) != null) {
                if (key.toLowerCase().equals(lowerName)) {
                    String value = conn.getHeaderField(i);
                    if (results == null) {
                        results = new ObjectVector();
                    }
                    results.add(value);
                }
            } else if (i != 0) {
                break;
            }
            i++;
        }
        return results;
    }
    
    /**
     * Each non-empty Set-Cookie value is parsed against the host of getURL(), also after a
     * redirect, and handed to the listener. A value that fails to parse is skipped. Needs an
     * attached listener.
     */
    private void readCookies(HttpConnection conn) throws IOException {
        ObjectVector cookieHeaders;
        if ((cookieHeaders = getHeaderValues(conn, "Set-Cookie")) == null) {
            return;
        }
        int count = cookieHeaders.count;
        for (int i = 0; i < count; i++) {
            String cookieHeader;
            if (StringUtils.isNotEmpty(
                cookieHeader = (String) cookieHeaders.get(i))) {
                ObjectVector cookies = null;
                try {
                    String host = getUrlInfo().host;
                    cookies =
                        Cookie.parseCookies(cookieHeader.trim(), host);
                } catch (Exception ignored) {
                }
                if (cookies != null) {
                    listener.restoreCookies(cookies);
                }
            }
        }
    }
    
    private void writeCookies(HttpConnection conn) throws IOException {
        String cookieValue;
        if (!StringUtils.isNotEmpty(cookieValue = cookieHeader)) {
            return;
        }
        conn.setRequestProperty("Cookie", cookieValue);
    }
    
    /**
     * Example: phase 0 started at time T gives deadline T + 29000. With an unlimited timeout the
     * previous deadline is kept, so a cancelled task stays expired.
     */
    public final synchronized void startTimeout(int phase) {
        timeoutIndex = phase;
        long timeout = timeouts[phase];
        if (timeout < Long.MAX_VALUE) {
            deadline = System.currentTimeMillis() + timeout;
        }
    }
    
    public final synchronized void clearTimeout() {
        timeoutIndex = -1;
        deadline = Long.MAX_VALUE;
    }
    
    public final synchronized boolean isInProgress() {
        return timeoutIndex != -1;
    }
    
    /**
     * Strict comparison: with deadline T + 29000, a check at T + 29001 returns true and one at T +
     * 29000 returns false.
     */
    public final synchronized boolean
    isExpiredBefore(long currentTime) {
        return deadline < currentTime;
    }
    
    /**
     * Merges every entry of source into cookies, creating the table on first use; a repeated key
     * takes the newer value.
     */
    private void copyCookies(Hashtable source) {
        if (source == null) {
            return;
        }
        if (cookies == null) {
            cookies = new Hashtable(source.size());
        }
        Enumeration keys = source.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) source.get(key);
            cookies.put(key, value);
        }
    }
    
    /**
     * Reads the whole response body into memory and passes it, with the status and connection, to
     * cache.store. Returns the store's result, which may be null. The stream is closed even when
     * reading fails.
     */
    private ContentSource readFromCache(String url, int statusCode,
        HttpConnection conn) throws IOException {
        InputStream is = null;
        try {
            is = ((InputConnection) conn).openInputStream();
            ByteStream buffer = new ByteStream();
            buffer.readRemaining(is);
            return cache.store(
                url, statusCode, conn, buffer.toByteArray(),
                threadName, getCacheVersion());
        } finally {
            FileUtil.closeInput(is);
        }
    }
    
    /**
     * Returns either a cache entry or, for an uncached 200, 304 or 206, a new ContentSource
     * wrapping the still-open connection. Throws DownloadException, RedirectException or
     * InterruptedIOException; on any IOException or RuntimeException the open connection is closed
     * first.
     */
    public final ContentSource fetch(String url)
        throws IOException {
        ContentSource source = null;
        HttpConnection conn = null;
        boolean success = false;
        // -1 means no retry budget has been taken from the configuration yet; each redirect resets
        // it.
        int retryCount = -1;
        int statusCode = 200;
        String currentUrl = url;
        int redirectCount = 0;
        boolean hasFetchedFromNetwork = false;
        // The URL that answered the challenge and the Authorization value sent to it.
        String authUrl = null;
        String authValue = null;
        AppConfig config = AppConfig.getInstance();
        String proxyUrl = config.getString("server.proxy.url");
        // Appended to each request URL; cache lookups and redirect handling use the URL without
        // it.
        String sessionInfo = HttpHeaders.getSessionInfo();
        try {
            while (!success) {
                source = null;
                // Each attempt closes the previous attempt's connection before opening a new one.
                FileUtil.closeConnection(conn);
                conn = null;
                String requestUrl =
                    new StringBuffer().append(currentUrl).append(sessionInfo).toString();
                if (cache != null) {
                    source = cache.get(currentUrl, false);
                    // A cached entry not marked modified ends the loop without a request. A
                    // modified one only contributes its headers.
                    if (source != null && !source.modified) {
                        servedFromCache = true;
                        break;
                    }
                }
                if (source != null) {
                    copyCookies(source.headers);
                }
                // Checked before opening, so a cancelled task starts no new request.
                if (isTerminal()) {
                    throw new InterruptedIOException();
                }
                if (proxyUrl != null) {
                    conn = new ProxyConnection(
                        threadName, requestUrl, proxyUrl);
                } else {
                    conn = (HttpConnection) Connector.open(
                        requestUrl, Connector.READ_WRITE, true);
                }
                // Cookies go only to the origin of the first URL, so a redirect to another host
                // does not receive them.
                if (isSameOrigin(url, currentUrl)) {
                    writeCookies(conn);
                }
                // After a challenge is answered, the Authorization header follows redirects within
                // that origin and is dropped elsewhere.
                if (authUrl != null) {
                    if (isSameOrigin(authUrl, currentUrl)) {
                        headers.put("Authorization", authValue);
                    } else {
                        headers.remove("Authorization");
                    }
                }
                addQosHeader(conn);
                headers.addDefaultHeaders(conn);
                applyHeaders(conn);
                if (currentUrl.startsWith("https:")) {
                    conn.setRequestProperty("X-Scheme", "https");
                }
                // Receives the headers object and the request body after every other header has
                // been set.
                applySignature(conn, currentUrl, getRequestBody());
                onConnectionOpen(conn);
                // Registers the connection and waits for the status under the phase 0 timeout; a
                // cancel during this wait interrupts the thread.
                statusCode = readStatusCode(conn);
                onHttpStatus(statusCode, conn);
                // Answer a first authentication challenge once, then retry
                if (statusCode == 401 && !hasFetchedFromNetwork && !noAuth) {
                    hasFetchedFromNetwork = true;
                    String authHeader =
                        conn.getHeaderField("WWW-Authenticate");
                    String certHeader = null;
                    if (StringUtils.isNotEmpty(authHeader)) {
                        certHeader =
                            MmcaAuth.buildCertHeader(authHeader);
                    }
                    if (certHeader != null) {
                        headers.put("Authorization", certHeader);
                        authUrl = currentUrl;
                        authValue = certHeader;
                        // The manager is marked closing before the retry. applySignature signs
                        // only while the manager reports isClosing.
                        listener.markClosing();
                        continue;
                    }
                }
                switch (statusCode) {
                    case 200:
                    case 304:
                        readCookies(conn);
                        if (cache != null) {
                            // With a cache, the body is stored and the connection closed. A null
                            // result clears the copied headers and makes the loop request the URL
                            // again.
                            source = readFromCache(currentUrl, statusCode, conn);
                            ((Connection) conn).close();
                            conn = null;
                            if (source != null) {
                                success = true;
                                break;
                            }
                            cookies = null;
                        } else {
                            success = true;
                        }
                        break;
                    case 206:
                        readCookies(conn);
                        success = true;
                        break;
                    case 301:
                    case 302:
                    case 305:
                    case 307:
                        retryCount = -1;
                        // Allows five redirects: the sixth redirect response finds redirectCount
                        // at 5 and throws.
                        if (redirectCount == 5) {
                            throw new DownloadException(
                                70001,
                                statusCode, "too many redirects");
                        }
                        currentUrl = conn.getHeaderField("location");
                        if (!StringUtils.isNotEmpty(currentUrl)) {
                            throw new DownloadException(
                                70001,
                                "Invalid redirect without location header");
                        }
                        if (currentUrl.indexOf(':') < 0) {
                            currentUrl = new StringBuffer()
                                .append(conn.getProtocol())
                                .append("://").append(conn.getHost())
                                .append(currentUrl.charAt(0) == '/' ? "" : "/")
                                .append(currentUrl).toString();
                        } else if (!currentUrl.startsWith("http:")
                            && !currentUrl.startsWith("https:")) {
                            throw new RedirectException(currentUrl);
                        }
                        redirectCount++;
                        break;
                    case 408:
                    case 416:
                    case 502:
                    case 503:
                    case 504:
                        // Retries while nextRetryCount leaves a positive budget. The default
                        // branch does the same but calls onError before failing.
                        retryCount = nextRetryCount(statusCode, retryCount, channel);
                        if (retryCount <= 0) {
                            throw new DownloadException(
                                100001, statusCode, currentUrl);
                        }
                        break;
                    default:
                        retryCount = nextRetryCount(statusCode, retryCount, channel);
                        if (retryCount <= 0) {
                            onError(statusCode, currentUrl);
                            throw new DownloadException(
                                70001, statusCode, currentUrl);
                        }
                        break;
                }
            }
        } catch (IOException e) {
            if (conn != null) {
                ((Connection) conn).close();
            }
            throw e;
        } catch (RuntimeException e) {
            if (conn != null) {
                ((Connection) conn).close();
            }
            throw e;
        } finally {
            // Registers the returned cache entry as the task's connection, also on a fresh cache
            // hit. setConnection throws if the task was cancelled meanwhile.
            if (source != null) {
                setConnection(source);
            }
        }
        // Without a cache entry the response is read straight from conn, stamped with the status
        // code and the current time.
        if (source == null) {
            source = new ContentSource(url, conn);
            source.responseCode = statusCode;
            source.lastModified = System.currentTimeMillis();
        }
        return source;
    }
    
    public abstract void onHttpStatus(int statusCode,
        HttpConnection conn);
    
    private static boolean isSameOrigin(String base, String target) {
        if (target.equals(base)) {
            return true;
        }
        if (base.startsWith("https:") && !target.startsWith("https:")) {
            return false;
        }
        String baseHost = new UrlUtil(base).host;
        return baseHost != null && baseHost.equalsIgnoreCase(new UrlUtil(target).host);
    }
    
    public byte[] getRequestBody() {
        return null;
    }
    
    /**
     * Returns the remaining retry budget, where 0 means give up. A status retries only if its
     * digits appear in the channel's configured status code text. With a configured count of 2,
     * successive failures return 2, then 1, then 0, so three requests are made before failing. An
     * unlisted status returns 0 at once.
     */
    public static int nextRetryCount(int statusCode, int retryCount,
        int channel) {
        AppConfig config = AppConfig.getInstance();
        String retryCodes = config.getString("connection.retry.statuscodes." + channel);
        boolean shouldRetry = retryCodes != null
            && retryCodes.indexOf(String.valueOf(statusCode)) != -1;
        if (shouldRetry) {
            if (retryCount == -1) {
                return config.getInt("connection.retry.count." + channel, 0);
            }
            if (retryCount > 0) {
                return retryCount - 1;
            }
        }
        return 0;
    }
    
    private void applyHeaders(HttpConnection conn) throws IOException {
        if (cookies != null) {
            HttpHeaders.copyHeaders(conn, cookies);
        }
    }
    
    public abstract void onError(int statusCode, String url);
    
    /**
     * Builds X-Mmc-Qos as the network type, '/', then the screen density if positive; density 160
     * with no network type gives "/160". Nothing is sent without a profile or when both values are
     * missing, and a failure to set the header is ignored.
     */
    private static void addQosHeader(HttpConnection conn) {
        DeviceProfile profile = (DeviceProfile) CacheManager.getOrCreateCache(10);
        if (profile == null) {
            return;
        }
        int screenDensity = profile.getScreenDensity();
        String networkType = profile.getNetworkType();
        if (!StringUtils.isNotEmpty(networkType) && screenDensity == 0) {
            return;
        }
        StringBuffer qosValue = new StringBuffer();
        qosValue.append(networkType != null ? networkType : "");
        qosValue.append('/');
        if (screenDensity > 0) {
            qosValue.append(screenDensity);
        }
        try {
            conn.setRequestProperty("X-Mmc-Qos", qosValue.toString());
        } catch (IOException ignored) {
        }
    }
    
    /**
     * The timeout is cleared in finally, so isInProgress is false again whether the status arrives
     * or the call throws.
     */
    private int readStatusCode(HttpConnection conn) throws IOException {
        setConnection(conn);
        startTimeout(0);
        try {
            return conn.getResponseCode();
        } finally {
            clearTimeout();
        }
    }
    
    /**
     * For a cancelled task, or one without a listener, the new connection is closed at once and
     * InterruptedIOException is thrown. A connection opened after cancel is therefore never
     * registered.
     */
    public final synchronized void setConnection(
        Connection newConnection) throws InterruptedIOException {
        if (isTerminal() || listener == null) {
            FileUtil.closeConnection(newConnection);
            throw new InterruptedIOException();
        }
        connection = newConnection;
    }
    
    public void onConnectionOpen(
        HttpConnection httpConnection) throws IOException {
    }
    
    /**
     * Adds x-mmca-sig only for an attached manager that reports isClosing, and only when noAuth is
     * false. Nothing is added when signRequest returns null.
     */
    public final void applySignature(
        HttpConnection conn, String url, byte[] data)
        throws IOException {
        String signature;
        ConnectionManager mgr = listener;
        if (mgr == null) {
            return;
        }
        if (!mgr.isClosing()) {
            return;
        }
        if (noAuth) {
            return;
        }
        if ((signature =
            MmcaAuth.signRequest(conn, url, headers, data)) != null) {
            conn.setRequestProperty("x-mmca-sig", signature);
        }
    }
    
    /**
     * Returns the total after the last '/' of Content-Range, e.g. 1000 for "bytes 0-99/1000".
     * Returns -1 when the header is missing, has no '/', or the total is "*". Requires connection
     * to be an HttpConnection.
     */
    public final long getTotalLength() throws IOException {
        String contentRange;
        if ((contentRange =
            ((HttpConnection) connection).getHeaderField("Content-Range")) == null) {
            return -1L;
        }
        int slashIndex;
        if ((slashIndex = contentRange.lastIndexOf('/')) == -1) {
            return -1L;
        }
        String lengthStr = contentRange.substring(slashIndex + 1).trim();
        if (lengthStr.equals("*")) {
            return -1L;
        }
        return Long.parseLong(lengthStr);
    }
    
    public final boolean hasCache() {
        return cache != null;
    }
    
    /**
     * Returns at once when start never created a thread, as for a task that was already terminal.
     */
    public final void awaitThread() throws InterruptedException {
        Thread t = thread;
        if (t != null) {
            t.join();
        }
    }
    
    public abstract void run();
}
