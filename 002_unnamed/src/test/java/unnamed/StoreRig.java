package unnamed;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * The phone and servers under the store rules: LocalRig's phone (its JSR-75 file system in a
 * fresh home folder of the build folder, the client's config and caches set up as GameMidlet.init
 * does), the stand-in store server (store.StoreServer) on a free loopback port, and a probe server
 * for answers the store never gives.
 */
final class StoreRig {
    static String server;
    /** The probe's base URL. */
    static String probe;
    /**
     * Each request the probe got: its URI, then " <If-None-Match> <If-Modified-Since>" and
     * " Cookie: <Cookie>" when sent.
     */
    static final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * The phone comes first, then the store and the probe, which the phone's requests are pointed
     * at.
     */
    static void start() throws Exception {
        LocalRig.start();
        server = "http://127.0.0.1:" + startStore();
        startProbe();
    }

    /** Starts the store stand-in on a free port of this machine and gives the port. */
    static int startStore() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed so StoreServer.start can
        // bind that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        store.StoreServer.start(port);
        return port;
    }

    /**
     * The probe answers every path with the headers its query names (an underscore in a value
     * stands for a space; Range is ignored) and the body "<path> #<n>" for its n-th request, or
     * none for /empty; /chunked sends it without a length, /slow 1.5 s after the headers. A request whose If-None-Match
     * matches the ETag it asks for gets 304.
     */
    private static void startProbe() throws Exception {
        // Loopback on port 0: the port is only known once bound, and probe is built from it
        // afterwards.
        HttpServer probeServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probeServer.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String etag = x.getRequestHeaders().getFirst("If-None-Match");
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            // Recorded before the body is built, so hits(path) counts this request too: the first
            // request for /a gets "/a #1".
            requests.add(x.getRequestURI() + (etag == null ? "" : " " + etag + " "
                    + x.getRequestHeaders().getFirst("If-Modified-Since")) + (cookie == null ? "" : " Cookie: " + cookie));
            String query = x.getRequestURI().getQuery();
            for (String header : query == null ? new String[0] : query.split("&")) {
                String[] kv = header.split("=", 2);
                // Every query item needs an '='. set replaces a header, so a repeated name keeps
                // its last value; "?ETag=a_b" sends "ETag: a b".
                x.getResponseHeaders().set(kv[0], kv[1].replace('_', ' '));
            }
            byte[] body = (path.equals("/empty") ? "" : path + " #" + hits(path)).getBytes("UTF-8");
            // Compared with the ETag this request's own query set, so a 304 needs the query to
            // name that ETag.
            boolean same = etag != null && etag.equals(x.getResponseHeaders().getFirst("ETag"));
            // For sendResponseHeaders, -1 means no body and 0 means chunked without a length.
            x.sendResponseHeaders(same ? 304 : 200, same || body.length == 0 ? -1 : path.equals("/chunked") ? 0 : body.length);
            if (!same) {
                OutputStream out = x.getResponseBody();
                if (path.equals("/slow")) {
                    // The flush sends the headers before the pause, so a client sees the headers
                    // and then waits for the body.
                    out.flush();
                    sleep(1500);
                }
                out.write(body);
                out.close();
            }
            x.close();
        });
        probeServer.start();
        probe = "http://127.0.0.1:" + probeServer.getAddress().getPort();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How many requests the probe got for the path. */
    static int hits(String path) {
        int n = 0;
        for (String request : requests) {
            // Only the path followed by '?', a space or nothing matches, so "/slow" does not count
            // "/slowly".
            if (request.startsWith(path + "?") || request.startsWith(path + " ") || request.equals(path)) {
                n++;
            }
        }
        return n;
    }

    /** A file of the phone's file system, by its file:/// URL. */
    static File file(String url) {
        return new File(LocalRig.home, ".microemulator/filesystem/" + url.substring("file:///".length()));
    }

    /** Reads a whole stream. */
    static byte[] read(InputStream in) throws Exception {
        ByteStream out = new ByteStream();
        out.readRemaining(in);
        return out.toByteArray();
    }
}
