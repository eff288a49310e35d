/*
 * Sends one HTTP request through a proxy socket and exposes the answer through the HttpConnection
 * interface. Setup calls (method, request properties, output stream) only record state, and throw
 * once the answer has been read. The first call that needs the answer runs connect, which writes
 * the request and parses the status line and headers into parallel vectors. The body is then read
 * through BodyStream, bounded by Content-Length, and close releases the streams and the socket
 * together.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * HttpConnection that goes through the HTTP proxy set in "server.proxy.url": it opens a socket to
 * the proxy and sends the request with the full request URL in its request line (HTTP/1.0, so the
 * answer is not chunked). The request is sent when the first part of the answer is asked for;
 * anything written to the output stream before that is sent as the body.
 */
public final class ProxyConnection implements HttpConnection {
    private final String label;
    private final String url;
    private final UriParser target;
    private final UriParser proxy;
    /**
     * Stays GET unless setRequestMethod is called before connecting.
     */
    private String method = HttpConnection.GET;
    /**
     * Request properties as parallel vectors: the key at index i belongs to the value at index i,
     * and keys are matched without regard to case.
     */
    private final Vector requestKeys = new Vector();
    private final Vector requestValues = new Vector();
    /**
     * Null until openOutputStream is called; while null the request has neither a body nor a
     * generated Content-Length.
     */
    private ByteArrayOutputStream body;
    private StreamConnection socket;
    private OutputStream output;
    private InputStream input;
    private InputStream bodyStream;
    /**
     * -1 means the answer has not been read yet; connect sets it once the status line parses, and
     * checkSetup and connect both test it.
     */
    private int responseCode = -1;
    private String responseMessage;
    /**
     * Response headers in arrival order; duplicates are kept, so a lookup by name returns the
     * first and the indexed getters see all of them.
     */
    private final Vector headerKeys = new Vector();
    private final Vector headerValues = new Vector();

    /**
     * @param threadName labels the request in error messages
     * @param requestUrl the URL asked for
     * @param proxyUrl the proxy, e.g. http://host:8080/
     */
    public ProxyConnection(String threadName, String requestUrl, String proxyUrl) {
        this.label = threadName;
        this.url = requestUrl;
        this.target = new UriParser(requestUrl);
        this.proxy = new UriParser(proxyUrl);
        // Both URLs must name a host; otherwise the constructor throws with the request URL as
        // message.
        if (this.target.host == null || this.proxy.host == null) {
            throw new IllegalArgumentException(requestUrl);
        }
    }

    private void checkSetup() throws IOException {
        // Once a response code has been read, any further change to the request is an error.
        if (this.responseCode != -1) {
            throw new IOException("already connected");
        }
    }

    /**
     * Sends the request and reads the status line and headers, once.
     */
    private void connect() throws IOException {
        if (this.responseCode != -1) {
            return;
        }

        // A proxy URL without a positive port falls back to 80.
        int proxyPort = this.proxy.port > 0 ? this.proxy.port : 80;
        this.socket = (StreamConnection)Connector.open("socket://" + this.proxy.host + ":" + proxyPort, Connector.READ_WRITE, true);
        StringBuffer head = new StringBuffer();
        // Proxy form of the request line: the whole request URL, not just the path, follows the
        // method.
        head.append(this.method).append(' ').append(this.url).append(" HTTP/1.0\r\n");
        // Host comes from the target's authority unless the caller set its own, found by a
        // case-insensitive lookup.
        if (this.getRequestProperty("Host") == null) {
            head.append("Host: ").append(this.target.authority).append("\r\n");
        }

        // The buffered body is taken once here, so its length and the bytes written below agree.
        byte[] data = this.body != null ? this.body.toByteArray() : null;
        if (data != null && this.getRequestProperty("Content-Length") == null) {
            head.append("Content-Length: ").append(data.length).append("\r\n");
        }

        // Caller properties follow the generated headers, in the order they were first set.
        for(int i = 0; i < this.requestKeys.size(); ++i) {
            head.append(this.requestKeys.elementAt(i)).append(": ").append(this.requestValues.elementAt(i)).append("\r\n");
        }

        head.append("\r\n");
        // The output side stays open until close: some proxies drop a half-closed client.
        OutputStream out = this.output = this.socket.openOutputStream();
        out.write(head.toString().getBytes());
        if (data != null) {
            out.write(data);
        }

        out.flush();

        this.input = this.socket.openInputStream();
        // Example: "HTTP/1.1 404 Not Found" gives codeStart 8 and codeEnd 12, so the code is 404
        // and the message "Not Found"; "HTTP/1.0 200" has no second space and gets an empty
        // message.
        String status = this.readLine();
        // "HTTP/1.x 200 OK"
        int codeStart = status == null ? -1 : status.indexOf(' ');
        // A null line (the proxy closed at once), a line without a space or one without the HTTP/
        // prefix is rejected with the label.
        if (codeStart < 0 || !status.startsWith("HTTP/")) {
            throw new IOException(this.label + ": bad status line from proxy");
        }

        int codeEnd = status.indexOf(' ', codeStart + 1);
        try {
            this.responseCode = Integer.parseInt(status.substring(codeStart + 1, codeEnd < 0 ? status.length() : codeEnd).trim());
        } catch (NumberFormatException e) {
            throw new IOException(this.label + ": bad status line from proxy");
        }

        this.responseMessage = codeEnd < 0 ? "" : status.substring(codeEnd + 1);

        String line;
        // Headers end at the first empty line or at end of stream; a line whose colon is missing
        // or first is skipped.
        while((line = this.readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                this.headerKeys.addElement(line.substring(0, colon).trim());
                this.headerValues.addElement(line.substring(colon + 1).trim());
            }
        }

        // responseCode is already set, so the getHeaderFieldInt call below returns from connect at
        // once instead of sending again.
        this.bodyStream = new BodyStream(this.input, this.getHeaderFieldInt("content-length", -1));
    }

    // reads one header line without its CR LF; null at the end of the stream
    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Each byte becomes one char with the same value 0-255; CR is dropped and LF ends the
        // line.
        while((c = this.input.read()) != -1) {
            if (c == '\n') {
                return line.toString();
            }

            if (c != '\r') {
                line.append((char)c);
            }
        }

        // A last line without LF is still returned; an empty read at end of stream gives null,
        // which stops the header loop.
        return line.length() > 0 ? line.toString() : null;
    }

    public final String getURL() {
        return this.url;
    }

    public final String getProtocol() {
        // The scheme is the text before the first colon, or "http" when there is none.
        int colon = this.url.indexOf(':');
        return colon > 0 ? this.url.substring(0, colon) : "http";
    }

    public final String getHost() {
        return this.target.host;
    }

    public final String getFile() {
        return this.target.path;
    }

    public final String getRef() {
        return this.target.fragment;
    }

    public final String getQuery() {
        return this.target.query;
    }

    public final int getPort() {
        if (this.target.port > 0) {
            return this.target.port;
        }

        // Without an explicit target port, https gives 443 and anything else 80.
        return "https".equals(this.getProtocol()) ? 443 : 80;
    }

    public final String getRequestMethod() {
        return this.method;
    }

    public final void setRequestMethod(String method) throws IOException {
        this.checkSetup();
        this.method = method;
    }

    public final String getRequestProperty(String key) {
        for(int i = 0; i < this.requestKeys.size(); ++i) {
            if (((String)this.requestKeys.elementAt(i)).equalsIgnoreCase(key)) {
                return (String)this.requestValues.elementAt(i);
            }
        }

        return null;
    }

    public final void setRequestProperty(String key, String value) throws IOException {
        this.checkSetup();
        for(int i = 0; i < this.requestKeys.size(); ++i) {
            if (((String)this.requestKeys.elementAt(i)).equalsIgnoreCase(key)) {
                this.requestValues.setElementAt(value, i);
                return;
            }
        }

        this.requestKeys.addElement(key);
        this.requestValues.addElement(value);
    }

    /**
     * Any getter that needs the answer calls connect first, so the first such call sends the
     * request.
     */
    public final int getResponseCode() throws IOException {
        this.connect();
        return this.responseCode;
    }

    public final String getResponseMessage() throws IOException {
        this.connect();
        return this.responseMessage;
    }

    public final long getExpiration() throws IOException {
        // Missing or unparsable date headers give 0.
        return this.getHeaderFieldDate("expires", 0L);
    }

    public final long getDate() throws IOException {
        return this.getHeaderFieldDate("date", 0L);
    }

    public final long getLastModified() throws IOException {
        return this.getHeaderFieldDate("last-modified", 0L);
    }

    public final String getHeaderField(String name) throws IOException {
        this.connect();
        for(int i = 0; i < this.headerKeys.size(); ++i) {
            if (((String)this.headerKeys.elementAt(i)).equalsIgnoreCase(name)) {
                return (String)this.headerValues.elementAt(i);
            }
        }

        return null;
    }

    /**
     * A missing or non-numeric value gives def.
     */
    public final int getHeaderFieldInt(String name, int def) throws IOException {
        String value = this.getHeaderField(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }

        return def;
    }

    public final long getHeaderFieldDate(String name, long def) throws IOException {
        String value = this.getHeaderField(name);
        if (value != null) {
            try {
                // Any RuntimeException from the date parser is treated as an unparsable value, so
                // def is returned.
                return HttpDateParser.parse(value);
            } catch (RuntimeException e) {
            }
        }

        return def;
    }

    public final String getHeaderField(int n) throws IOException {
        this.connect();
        // Indexes outside the received headers give null, not an exception.
        return n >= 0 && n < this.headerValues.size() ? (String)this.headerValues.elementAt(n) : null;
    }

    public final String getHeaderFieldKey(int n) throws IOException {
        this.connect();
        return n >= 0 && n < this.headerKeys.size() ? (String)this.headerKeys.elementAt(n) : null;
    }

    /**
     * These getters cannot throw, so a failed connect shows as null here and -1 from getLength.
     */
    public final String getType() {
        return this.headerOrNull("content-type");
    }

    public final String getEncoding() {
        return this.headerOrNull("content-encoding");
    }

    public final long getLength() {
        try {
            return (long)this.getHeaderFieldInt("content-length", -1);
        } catch (IOException e) {
            return -1L;
        }
    }

    private String headerOrNull(String name) {
        try {
            return this.getHeaderField(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every call returns the same BodyStream, so reads continue where the last caller stopped.
     */
    public final InputStream openInputStream() throws IOException {
        this.connect();
        return this.bodyStream;
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.openInputStream());
    }

    /**
     * Writes only fill the memory buffer; nothing reaches the network until connect, and repeated
     * calls share one buffer.
     */
    public final OutputStream openOutputStream() throws IOException {
        this.checkSetup();
        if (this.body == null) {
            this.body = new ByteArrayOutputStream();
        }

        return this.body;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.openOutputStream());
    }

    public final void close() throws IOException {
        // The fields are cleared before closing, so a second close finds nothing to do.
        InputStream in = this.input;
        OutputStream out = this.output;
        StreamConnection conn = this.socket;
        this.input = null;
        this.output = null;
        this.socket = null;
        try {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        } finally {
            // The socket is closed even when closing one of its streams throws.
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * The answer's body: ends after Content-Length bytes when the length is known, otherwise at the
     * end of the socket stream.
     */
    private static final class BodyStream extends InputStream {
        private final InputStream in;
        private long remaining;

        BodyStream(InputStream in, int length) {
            this.in = in;
            // An unknown (negative) length becomes Long.MAX_VALUE, so the body runs to the end of
            // the socket stream.
            this.remaining = length < 0 ? Long.MAX_VALUE : (long)length;
        }

        public final int read() throws IOException {
            if (this.remaining <= 0L) {
                return -1;
            }

            int c = this.in.read();
            if (c >= 0) {
                --this.remaining;
            }

            return c;
        }

        public final int read(byte[] buffer, int offset, int length) throws IOException {
            if (this.remaining <= 0L) {
                return -1;
            }

            // The request is capped at what remains: with 10 bytes left and a 4096-byte buffer, at
            // most 10 are asked for.
            int count = this.in.read(buffer, offset, (int)Math.min((long)length, this.remaining));
            if (count > 0) {
                this.remaining -= (long)count;
            }

            return count;
        }

        public final int available() throws IOException {
            // Never reports more than the rest of the body, even when the socket has more
            // buffered.
            return (int)Math.min((long)this.in.available(), this.remaining);
        }

        public final void close() throws IOException {
            // Closes only the socket's input stream; the connection's close still has to shut the
            // socket.
            this.in.close();
        }
    }
}
