/*
 * Runs one download request for an HTTP(S) URL or a local file URL and hands the body to a
 * ResponseListener as an InputStream. run() moves the task into state 2, then dispatches on
 * protocol to doHttpRequest or doFileRequest. Both end in notifyDone, which stores the stream and
 * length, skips rangeStart bytes when needed and calls listener2.onResponse. The setters call
 * checkNotStarted, so they belong before the request runs. execute serves a cached ContentSource
 * through the same delivery path. Failures reach listener2.onError as DownloadException or
 * ErrorCodeException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

public final class NetRequest extends HttpTask {

    /**
     * Any URL not starting with http: or https: becomes protocol 2 and is read through a
     * FileConnection. The cache is looked up only when cacheable is true. setCacheable runs last
     * because it reads protocol, which is assigned just before it.
     */
    public NetRequest(String url, ResponseListener listener, boolean cacheable, int channel) {
        super(channel, nextRequestId());

        this.url = url;
        this.listener2 = listener;

        if (cacheable) {
            this.cache = (HttpResponseCache) CacheManager.getOrCreateCache(3);
        }

        // 0: HTTP, 2: local file
        if(url.startsWith("http:") || url.startsWith("https:"))
            protocol = 0;
        else
            protocol = 2;

        setCacheable(true);
    }

    /**
     * Lazily derives mimeType from the first token of responseType, lowercased. Once set it is not
     * recomputed, and with no responseType it stays null.
     */
    private void parseMimeType() {
        if (this.mimeType != null || (responseType == null)) {
            return;
        }

        PropertyParser pp = new PropertyParser(responseType, ';');
        String s = pp.readToken();
        mimeType = s.toLowerCase();
        while (pp.next()) {
            if (pp.isKey("charset")) {
            }
        }
    }


    /**
     * Maps an HTTP status to a DownloadException with a category code: 404 gets 30000; 503, 502
     * and 408 get 1; every other status gets 19990. The method never returns normally.
     */
    public final void onError(int code, String msg) {
        switch(code) {
        case HttpConnection.HTTP_NOT_FOUND:
            throw new DownloadException(30000, code, msg);
        case HttpConnection.HTTP_UNAVAILABLE:
        case HttpConnection.HTTP_BAD_GATEWAY:
        case HttpConnection.HTTP_CLIENT_TIMEOUT:
            throw new DownloadException(1, code, msg);
        default:
            //Generic otherwise
            throw new DownloadException(19990, code, msg);
        }
    }

    /**
     * Stream handed to the listener, or being buffered by downloadToTemp; onFinished closes it.
     */
    private InputStream inputStream = null;

    /**
     * Length reported for inputStream; after temp buffering it includes rangeStart, and
     * readContent subtracts rangeStart again.
     */
    public long contentLength = 0;

    /**
     * Accepts only 200 or 206. After an exception it loops while the listener's acquireChannel
     * grants a retry; otherwise the failure is rethrown.
     */
    private void doHttpRequest() throws Exception {
        long clen = -1;

        InputStream is = null;

        String url2 = UrlUtil.substitute(url, null);

        // Support for resuming downloads...
        if(rangeStart > 0) {
            // An open-ended Range asks for bytes from rangeStart onward, e.g. rangeStart 1000
            // sends "bytes=1000-".
            headers.put("Range", "bytes=" + rangeStart + '-');
        }

        boolean canRetry;
        do {
            canRetry = false;
            try {
                // Checked on every attempt, so a task that has become terminal stops retrying.
                if(isTerminal())
                    throw new InterruptedException("doHttpRequest.canceled");

                ContentSource cs = fetch(url2);

                this.connectionId = cs.lastModified;

                // HTTP OK or PARTIAL OK responses...
                final int rspCode = cs.responseCode;
                if(rspCode != HttpConnection.HTTP_OK &&
                        rspCode != HttpConnection.HTTP_PARTIAL)
                {
                    // The source is closed before the throw, which goes to the catch below and may
                    // lead to a retry.
                    cs.close();
                    throw new IOException("badHTTP Response Code");
                }

                this.expiration = cs.getExpiration();

                this.responseType = cs.getType();

                // On 206 the server already starts at rangeStart, so nothing is skipped locally
                // and the total length is taken from getTotalLength.
                if(rspCode == HttpConnection.HTTP_PARTIAL) {
                    skipBytes = 0;
                    clen = getTotalLength();
                } else {
                    // On 200 the full body arrives, so skipBytes keeps the rangeStart value set in
                    // run and those bytes are skipped before delivery.
                    clen = cs.getLength();
                }

                is = cs.openInputStream();

            } catch(Exception e) {
                // Closes any stream opened by the failed attempt before a retry is decided.
                FileUtil.closeInput(is);

                canRetry = false;
                if (listener != null)
                    canRetry = listener.acquireChannel(this);

                if( !canRetry) throw e;
            }
        } while( canRetry );

        if(null != listener)
            listener.resetConnection();

        // A negative length means unknown; the body is then buffered in memory to learn its size.
        // With allowTempDownload false, the negative length is passed on.
        if(clen < 0 && allowTempDownload) {
            // Buffer the response to compute its length.
            is = downloadToTemp(is);
            clen = contentLength; //Download to temp sets this value
        }

        notifyDone(is, clen);
    }


    /**
     * Opens the file URL, read-write when postData is set, and tries to create the file and write
     * postData into it first. It then delivers the file's input stream with fileSize as the
     * length.
     */
    private void doFileRequest() throws Exception {

        int mode = Connector.READ;

        final FileConnection fc;

        // Open for writing when there is a body to store
        if(null != postData) {
            mode = Connector.READ_WRITE;
        }

        fc = FileUtil.openConnection(url, mode);

        OutputStream os = null;
        if(null != postData) {
            try {
                fc.create();
                os = fc.openOutputStream();
                os.write(postData);
            } catch (java.io.IOException e) {}
            FileUtil.closeOutput(os);
        }

        setConnection(fc);

        final long fileSize = fc.fileSize();

        InputStream is = fc.openDataInputStream();

        notifyDone(is, fileSize);
    }

    /**
     * Only the http:, https: and file: prefixes are accepted; the check is case-sensitive, so
     * "HTTP:" returns false.
     */
    public static boolean isSupportedUrl(String loc) {
        if(loc.startsWith("http:") ||
           loc.startsWith("https:") ||
           loc.startsWith("file:"))
        {
            return true;
        }
        return false;
    }

    /**
     * Expiry time from the last HTTP response, compared with System.currentTimeMillis() in
     * isFresh.
     */
    private long expiration;
    private boolean cacheable;

    /**
     * Non-HTTP requests are forced to uncacheable whatever the argument.
     */
    public final void setCacheable(boolean cacheable) {
        checkNotStarted();
        // Only HTTP requests can be cached
        if(protocol == 0) {
            this.cacheable = cacheable;
            return;
        }
        this.cacheable = false;
    }

    public final boolean isCacheable() {
        return cacheable;
    }

    /**
     * True only while a cache exists and the stored expiration lies in the future.
     */
    public final boolean isFresh() {
        long now = System.currentTimeMillis();
        if(cache != null && expiration > now) {
            return true;
        } else {
            return false;
        }
    }

    private final int protocol;

    /**
     * Target URL
     */
    public final String url;

    private static long idCounter = 0;

    /**
     * Synchronized so concurrent constructors get distinct ids: CR0, CR1 and so on.
     */
    private static synchronized String nextRequestId() {
        return "CR" + (idCounter++);
    }

    public final String getURL() {
        return url;
    }

    public final int getPriority() {
        return protocol;
    }

    /**
     * Exceptions thrown by the listener are caught here, so reporting an error never throws back
     * into run.
     */
    private void notifyError(Exception e) {
        if (listener2 != null) {
            try {
                listener2.onError(this, e);
            } catch (Exception ex) {}
        }
    }

    /**
     * Enables buffering the response in memory when its length is unknown.
     * This option is set to true by default.
     * @param allow
     */
    public final void setAllowTempDownload(boolean allow) {
        checkNotStarted();
        allowTempDownload = allow;
    }

    /**
     * Forwards the status and connection only when the listener is a MediaStreamConnection.
     */
    public final void onHttpStatus(int rc, HttpConnection con) {
        if (listener2 instanceof MediaStreamConnection) {
            MediaStreamConnection msc = (MediaStreamConnection)this.listener2;
            msc.onHttpResponse(rc, con);
        }
    }

    /**
     * Returns false when there is no cache or no entry, or when stale data is not allowed and the
     * entry is marked modified. Otherwise it delivers the cached stream and length and calls
     * finish(4).
     */
    public final boolean execute(boolean allowStale) {
        if (cache == null) {
            return false;
        }
        ContentSource cs = cache.get(url, allowStale);
        if (cs != null) {
            InputStream is = null;
            if (!allowStale && cs.modified) {
                return false;
            }
            try {
                is = cs.openInputStream();
            } catch (Exception e) {}
            this.connectionId = cs.lastModified;
            deliverStream(is, cs.getLength());
            finish(4);
            return true;
        }
        return false;
    }

    private void deliverStream(InputStream is, long length) {
        // Marks the delivery as cache-sourced before the common notifyDone path.
        servedFromCache = true;
        notifyDone(is, length);
    }

    private void notifyDone(InputStream is, long length) {
        final boolean wasNotCancelled;
        // setState(3) and the stores share the lock, so a concurrent state change cannot
        // interleave with them. If setState refuses, the stream is closed and an
        // InterruptedIOException goes to the listener instead.
        synchronized (this) {
            wasNotCancelled = setState(3);
            if (wasNotCancelled) {
                this.inputStream = is;
                this.contentLength = length;
            }
        }
        if(!wasNotCancelled) {
            FileUtil.closeInput(is);
            notifyError(new InterruptedIOException("notifyReqDone:Request Canceled"));
            return;
        }

        if (listener2 != null) {
            // The timeout covers both the initial skip and the listener's onResponse.
            startTimeout(1);
            try {
                skipInitial(is);
            } catch (Exception e) {
                clearTimeout();
                notifyError(e);
                return;
            }
            try {
                this.listener2.onResponse(this, is);
            } catch (Exception e) {
            }
            clearTimeout();
        }
    }

    /**
     * Cleared by stopNotify; run then calls finish(4) only if the task is already terminal.
     */
    private boolean notifyOnDone = true;

    public long connectionId;
    /**
     * Byte offset to resume from; a full response is trimmed to it and a partial one starts at it.
     */
    public long rangeStart;
	
	/**
	 * Bytes still to discard before delivery; run copies rangeStart here and a 206 response resets
	 * it to 0.
	 */
	private long skipBytes;

    /**
     * Any shortfall raises IOException, e.g. a stream that ends after 400 of 1000 bytes. On
     * success skipBytes is reset, so a second call skips nothing.
     */
    private void skipInitial(InputStream is) throws IOException {
		long n = skipBytes;
        if(n==0) return;

        
		new StringBuffer().append( "Skipping initial ").append( n ).append(" bytes...");
		long sk = SkipInputStream.skipStream(is, n);
		if(sk != n)
		{
			throw new IOException();
		} else {
            skipBytes = 0;
		}
	}

    public final synchronized void stopNotify() {
        this.notifyOnDone = false;
    }

    private ResponseListener listener2;

    public final void onFinished(int result) {
        // Closes the stream and the connection whatever the result.
        FileUtil.closeInput(this.inputStream);
        FileUtil.closeConnection(this.connection);
    }



    /**
     * Errors are normalized before reaching the listener. ConnectionNotFoundException becomes
     * ErrorCodeException(1), and DownloadException and ErrorCodeException pass through. Anything
     * else, including a refused setState(2), becomes ErrorCodeException(2) with its message or
     * toString. A failure calls finish(5) before notifyError.
     */
    public final void run() {

        Exception error = null;
        try {
            synchronized (this){
                if(!setState(2)) {
                    throw new InterruptedIOException();
                }
            }

            // Reset on each run so a 200 response is trimmed to rangeStart; doHttpRequest clears
            // it for 206.
            skipBytes = rangeStart;

            int prot = this.protocol;
            theSwitch: switch(prot) {
                case 0:
                    doHttpRequest();
                    break theSwitch;
                case 2:
                    doFileRequest();
                    break theSwitch;
            }

            if(notifyOnDone || isTerminal()) {
                finish(4);
            }

        } catch (Throwable t) {
            if(t instanceof ConnectionNotFoundException) {
                error = new ErrorCodeException(1);
            } else if( (t instanceof DownloadException) ||
                       (t instanceof ErrorCodeException))
            {
                error = (Exception)t;
            } else {
                String msg = t.getMessage();
                if (msg == null) msg = t.toString();

                error = new ErrorCodeException(2, msg);
            }

            finish(5);
            notifyError(error);
        }
        thread = null;
    }


    private boolean allowTempDownload = true;

    /**
     * 'Cache' the given instream to memory.
     * At the end the instream is closed.
     */
    private InputStream downloadToTemp(InputStream is) throws Exception {
        // Publishes is as inputStream under the lock, applies skipInitial and reads the rest into
        // memory. contentLength is the bytes read plus rangeStart, so 500 bytes read after
        // rangeStart 1000 gives 1500. That holds for both 200 and 206 responses.
        InputStream input = null;
        InputStream store;
        ByteStream tmpOutput = null;
        try {
            synchronized(this) {
                if(isTerminal()) {
                    throw new InterruptedIOException(
                            "downloadToTemp:Request canceled");
                }
                //The input here can be closed when caller of
                //download calls cancel
                this.inputStream = is;
                startTimeout(1);
            }

            skipInitial(is);
            input = is;

            tmpOutput = new ByteStream();
            tmpOutput.readRemaining(input);
            this.contentLength = tmpOutput.count + rangeStart;
            store = tmpOutput.toByteArrayInputStream();
            input.close();

        } finally {
            FileUtil.closeInput(input);
            // The timeout is cleared on every exit path.
            clearTimeout();
        }

        return store;
    }


    /**
     * Request body; when set, HTTP uses POST and file requests open read-write.
     */
    private byte[] postData = null;
    private String postContentType;

    public final byte[] getRequestBody() {
        return this.postData;
    }

    /**
     * Delivery mode, 1 or 2, validated by setMode.
     */
    private byte mode = 2;

    /**
     * Set delivery mode for request.
     * Accepted modes are 1 and 2.
     * @param mode
     */
    public final void setMode(int mode) {
        // Rejects anything other than 1 or 2 before narrowing to a byte.
        checkNotStarted();
        switch (mode) {
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException();
        }
        this.mode = (byte)mode;
    }

    public final int getCacheVersion() {
        return this.mode;
    }

    /**
     * Raw Content-Type from the last HTTP response; getMimeType parses it on demand.
     */
    public String responseType = null;

    private String mimeType = null;

    /**
     * Note! The value is parsed from the Content-Type header.
     * @return lowercase first token of the Content-Type header
     */
    public final String getMimeType() {
        parseMimeType();
        return mimeType;
    }

    /**
     * If non-null, the body is sent to the server when the connection opens.
     * @param body
     * @param contentType Value of Content-Type HTTP header.
     */
    public final void setPostBody(byte[] body, String contentType) {
        checkNotStarted();
        this.postData = body;
        this.postContentType = contentType;
    }

    public final void setReferer(String url) {
        checkNotStarted();
        // The header is added only when StringUtils.isNotEmpty accepts the value.
        if(StringUtils.isNotEmpty(url))
            this.headers.put("Referer", url);
    }

    /**
     * Sends the POST body, if any, on the opened connection.
     */
    public final void onConnectionOpen(HttpConnection conn) throws IOException {
        // Content-Length is postData's byte count, e.g. 12 for a 12-byte body. The output stream
        // is closed even if the write throws.
        if(postData != null) {
            conn.setRequestMethod(HttpConnection.POST);
            if(postContentType != null) {
                conn.setRequestProperty("Content-Type", postContentType);
            }
            conn.setRequestProperty("Content-Length",
                    Integer.toString(postData.length));

            OutputStream os = ((OutputConnection)conn).openOutputStream();
            if(os == null) {
                throw new IOException("os=null");
            }
            try {
                os.write(postData);
            } finally {
                os.close();
            }
        }
    }


    
    public final void onCancelled() {
        // Reports ErrorCodeException(19998) to the listener before finish(5).
        notifyError(
                new ErrorCodeException(19998));
        finish(5);
    }

    /**
     * With a negative contentLength, copies up to end of stream; otherwise reads exactly
     * contentLength minus rangeStart bytes, e.g. 1500 minus 1000 gives 500. A remainder above
     * Integer.MAX_VALUE raises IOException because readExactly takes an int.
     */
    public final ByteStream readContent() throws IOException {

        final long length = contentLength;

        ByteStream bytesOut = new ByteStream();

        // Without a valid length, just copy the stream
        if(length < 0) {
            bytesOut.readRemaining(inputStream);
        } else {
            final long lengthRemain = length - rangeStart;
            if(lengthRemain > Integer.MAX_VALUE) {
                throw new IOException();
            }
            bytesOut.readExactly(inputStream, (int)lengthRemain);
        }

        return bytesOut;
    }
}
