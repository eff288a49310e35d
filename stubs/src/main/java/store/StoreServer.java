/*
 * Stand-in for the music client's store server (002_unnamed, MozartMidlet), which cannot be had:
 * one HTTP server on the loopback address (the JDK's com.sun.net.httpserver) that answers what the
 * client asks, each answer computed from the catalogue (Catalogue, /store/catalogue.txt) and the
 * request. The client reaches it through the JAD's AC-n settings, which point its server URL keys
 * at http://127.0.0.1:8642/. The start command runs "StoreServer [port]"; tests call start(port)
 * and stop().
 *
 * Paths (a run of slashes inside a path counts as one):
 *   /mobile/music/home, /mobile/rt/home, /mobile/rbt/home  store home pages (WBXML)
 *   /mobile/music/product?type=ALBUM|TRACK&id=, /mobile/artist?id=, /mobile/music/genre?id=,
 *   /GenreDetails.rcsa?genreName=&trackId=, /mobile/rt/product?id=  item pages
 *   /mobile/music/productlist?producttype=ALBUM|TRACK&id=  similar albums or tracks
 *   /mobile/search?type=ALL|ARTIST|ALBUM|…&searchterm=  results (the term also from a posted form)
 *   /mobile/themes, /mobile/help, /mobile/myaccount/rbtsettings  themes, help, the ringback tone
 *   /mobile/help?locale=<locale>  help, with the setting that switches the client's language
 *   /mobile/promotions  the promotions index
 *   /mobile/buy?id=  download check; /mobile/download?id=  its continuation: the download specs
 *       for a paid account, else a dialog saying it is not paid (ringback tones: set, or not paid)
 *   /mobile/notify?id=&file=&status=<n>  download status reports (answered 200)
 *   /preview/<id>.mp3  30 s preview; /media/<id>.mp3  the whole track or tone (paid accounts)
 *   /theme/<id>.thm, /theme/<id>.ipa  a theme (paid accounts); /img/<id>.png?w=&h=  an image
 * The store home pages ask a client whose Version header is older than the catalogue's client
 * release to upgrade (see Pages.settings); the release's JAD is not served (404).
 * Files answer Range requests with 206 (416 past the end).
 *
 * Accounts: the first answer to a client without the cookie "account" sets it (Set-Cookie
 * account=<n>, numbered 1, 2, … from the start of the JVM); the client sends it back with every
 * request. Every account is unpaid unless a test sets it paid with setPaid. The server never asks
 * the client to sign in.
 */
package store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import store.Catalogue.Item;

public final class StoreServer {
    private static final String WBXML = "application/vnd.wap.wbxml";
    private static final long WEEK = 7L * 24 * 3600 * 1000;

    private static HttpServer server;
    private static ExecutorService threads;
    private static Catalogue catalogue;
    private static int port;
    private static long started;
    private static boolean log;
    private static int accounts;
    private static final Set<String> paid = new HashSet<String>();
    private static final Map<String, Item> ringbackTones = new HashMap<String, Item>();

    private StoreServer() {
    }

    /** Starts the server on the port of the argument, else 8642, and logs each request. */
    public static void main(String[] args) throws IOException {
        log = true;
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("store server on http://127.0.0.1:" + port + "/");
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        InputStream in = StoreServer.class.getResourceAsStream("catalogue.txt");
        try {
            catalogue = new Catalogue(in);
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "store-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(threads);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) {
                serve(x);
            }
        });
        StoreServer.port = server.getAddress().getPort();
        started = System.currentTimeMillis();
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            threads.shutdownNow();
            server = null;
        }
    }

    /** Sets an account (the value of its "account" cookie) as paid or unpaid. */
    public static void setPaid(String account, boolean isPaid) {
        synchronized (paid) {
            if (isPaid) {
                paid.add(account);
            } else {
                paid.remove(account);
            }
        }
    }

    private static boolean isPaid(String account) {
        synchronized (paid) {
            return paid.contains(account);
        }
    }

    // ---- requests

    private static void serve(HttpExchange x) {
        int code = 500;
        try {
            code = answer(x);
        } catch (Exception e) {
            if (log) {
                e.printStackTrace();
            }
            try {
                code = send(x, 500, "text/plain", new Bytes(text(e.toString())), null, false);
            } catch (IOException ignored) {
                // the answer had started, or the client has gone
            }
        } finally {
            if (log) {
                System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + code);
            }
            x.close();
        }
    }

    private static int answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        Map<String, String> q = params(x);
        String account = account(x);
        String host = x.getRequestHeaders().getFirst("Host");
        Pages pages = new Pages(catalogue, "http://" + (host != null ? host : "127.0.0.1:" + port),
                x.getRequestHeaders().getFirst("Version"));
        String id = q.get("id");
        String type = q.containsKey("type") ? q.get("type").toLowerCase() : null;

        if (path.equals("/mobile/music/home")) {
            return page(x, pages.musicHome());
        } else if (path.equals("/mobile/rt/home")) {
            return page(x, pages.toneHome("ringtone", "Ringtones"));
        } else if (path.equals("/mobile/rbt/home")) {
            return page(x, pages.toneHome("ringback", "Ringback tones"));
        } else if (path.equals("/mobile/themes")) {
            return page(x, pages.themes());
        } else if (path.equals("/mobile/help")) {
            return page(x, pages.help(q.get("locale")));
        } else if (path.equals("/mobile/myaccount/rbtsettings")) {
            Item tone;
            synchronized (ringbackTones) {
                tone = ringbackTones.get(account);
            }
            return page(x, pages.ringbackSettings(account, isPaid(account), tone));
        } else if (path.equals("/mobile/search")) {
            String term = q.containsKey("searchterm") ? q.get("searchterm").trim() : "";
            return page(x, pages.search(term, type == null || type.equals("all") ? null : type));
        } else if (path.equals("/mobile/promotions")) {
            return page(x, pages.promotions(started + WEEK));
        }

        Item item = null;
        if (path.equals("/mobile/music/product") || path.equals("/mobile/music/productlist")) {
            String kind = q.containsKey("producttype") ? q.get("producttype").toLowerCase() : type;
            item = "album".equals(kind) || "track".equals(kind) ? catalogue.find(id, kind) : null;
        } else if (path.equals("/mobile/artist")) {
            item = catalogue.find(id, "artist");
        } else if (path.equals("/mobile/music/genre")) {
            item = catalogue.find(id, "genre");
        } else if (path.equals("/GenreDetails.rcsa")) {
            List<Item> genres = catalogue.search(q.containsKey("genreName") ? q.get("genreName") : "", "genre");
            Item track = catalogue.find(q.get("trackId"), "track");
            item = genres.size() == 1 ? genres.get(0) : track != null ? track.genre : null;
        } else if (path.equals("/mobile/rt/product")) {
            item = catalogue.find(id, null);
            item = item != null && (item.kind.equals("ringtone") || item.kind.equals("ringback")) ? item : null;
        } else if (path.equals("/mobile/buy") || path.equals("/mobile/download") || path.equals("/mobile/notify")) {
            item = catalogue.find(id, null);
            item = item != null && !item.kind.equals("genre") && !item.kind.equals("artist")
                    && !item.kind.equals("client") ? item : null;
        } else {
            Matcher m = Pattern.compile("/(preview|media|theme|img)/(\\d+)\\.(mp3|thm|ipa|png)").matcher(path);
            if (m.matches()) {
                int code = file(x, q, account, m.group(1), catalogue.find(m.group(2), null), m.group(3));
                return code != 0 ? code : notFound(x);
            }
        }
        if (item == null) {
            return notFound(x);
        }

        if (path.equals("/mobile/music/productlist")) {
            return page(x, pages.similar(item));
        } else if (path.equals("/mobile/notify")) {
            return send(x, 200, "text/plain", new Bytes(text("ok\n")), null, false);
        } else if (path.equals("/mobile/buy")) {
            return item.kind.equals("ringback") ? notFound(x) : page(x, pages.downloadCheck(item));
        } else if (path.equals("/mobile/download")) {
            if (!isPaid(account)) {
                return page(x, pages.notPaid(account, item));
            } else if (item.kind.equals("ringback")) {
                synchronized (ringbackTones) {
                    ringbackTones.put(account, item);
                }
                return page(x, pages.ringbackSet(item));
            }
            return page(x, pages.downloadSpecs(item));
        } else if (item.kind.equals("album")) {
            return page(x, pages.album(item));
        } else if (item.kind.equals("track")) {
            return page(x, pages.track(item));
        } else if (item.kind.equals("artist")) {
            return page(x, pages.artist(item));
        } else if (item.kind.equals("genre")) {
            return page(x, pages.genre(item));
        }
        return page(x, pages.tone(item));
    }

    /**
     * Sends a file; returns 0 (nothing sent) when the item has no such file. Whole tracks, tones
     * and themes go only to paid accounts (403 otherwise).
     */
    private static int file(HttpExchange x, Map<String, String> q, String account, String dir, Item item,
            String extension) throws IOException {
        if (item == null) {
            return 0;
        }
        boolean sound = item.kind.equals("track") || item.kind.equals("ringtone") || item.kind.equals("ringback");
        Body body;
        String contentType;
        if (dir.equals("img") && extension.equals("png")) {
            body = new Bytes(Media.png(item, size(q.get("w")), size(q.get("h"))));
            contentType = "image/png";
        } else if (dir.equals("preview") && sound && extension.equals("mp3")) {
            body = new Sound(Pages.preview(item));
            contentType = "audio/mpeg";
        } else if (dir.equals("media") && sound && extension.equals("mp3")) {
            body = new Sound(Pages.audio(item));
            contentType = "audio/mpeg";
        } else if (dir.equals("theme") && item.kind.equals("theme") && !extension.equals("png")) {
            boolean sheet = extension.equals("thm");
            body = new Bytes(sheet ? Media.themeSheet(item) : Media.themeArchive(item));
            contentType = sheet ? "text/plain; charset=UTF-8" : "application/x-binary";
        } else {
            return 0;
        }
        if (!dir.equals("img") && !dir.equals("preview") && !isPaid(account)) {
            return send(x, 403, "text/plain", new Bytes(text("account " + account + " has not paid\n")), null, false);
        }
        return send(x, 200, contentType, body, dir.equals("img") ? "max-age=86400" : null, true);
    }

    private static int size(String value) {
        try {
            return Math.max(1, Math.min(1024, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /** The account of the request's cookie; a request without one gets a new account. */
    private static String account(HttpExchange x) {
        List<String> headers = x.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split("[;,]")) {
                    cookie = cookie.trim();
                    if (cookie.startsWith("account=") && cookie.length() > "account=".length()) {
                        return cookie.substring("account=".length()).replace("\"", "");
                    }
                }
            }
        }
        String account;
        synchronized (StoreServer.class) {
            account = String.valueOf(++accounts);
        }
        x.getResponseHeaders().add("Set-Cookie", "account=" + account + "; Max-Age=31536000; Path=/");
        return account;
    }

    /**
     * The query's parameters and, for a post, the form's: URL-encoded, or the client's XML form
     * body of one element per field inside the form's element.
     */
    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        decode(x.getRequestURI().getRawQuery(), params);
        if ("POST".equals(x.getRequestMethod())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            String body = new String(bytes.toByteArray(), "UTF-8");
            String contentType = x.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                decode(body, params);
            } else {
                Matcher m = Pattern.compile("<([\\w.-]+)>([^<]*)</\\1>").matcher(body);
                while (m.find()) {
                    params.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
                }
            }
        }
        return params;
    }

    private static void decode(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException e) {
                // not encoded after all: kept as it came
            }
            params.put(name, value);
        }
    }

    // ---- answers

    private interface Body {
        long length();

        void write(OutputStream out, long from, long to) throws IOException;
    }

    private static final class Bytes implements Body {
        private final byte[] bytes;

        Bytes(byte[] bytes) {
            this.bytes = bytes;
        }

        public long length() {
            return bytes.length;
        }

        public void write(OutputStream out, long from, long to) throws IOException {
            out.write(bytes, (int) from, (int) (to - from + 1));
        }
    }

    private static final class Sound implements Body {
        private final Media.Audio audio;

        Sound(Media.Audio audio) {
            this.audio = audio;
        }

        public long length() {
            return audio.length();
        }

        public void write(OutputStream out, long from, long to) throws IOException {
            audio.write(out, from, to);
        }
    }

    private static byte[] text(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    private static int page(HttpExchange x, Wbxml.Element doc) throws IOException {
        return send(x, 200, WBXML, new Bytes(Wbxml.encode(doc)), "no-cache", false);
    }

    private static int notFound(HttpExchange x) throws IOException {
        return send(x, 404, "text/plain", new Bytes(text("not found\n")), null, false);
    }

    /**
     * Sends a body with its length. With ranges, a request "Range: bytes=a-b", "a-" or "-n" gets
     * that part (206 and Content-Range), or 416 when it starts past the end.
     */
    private static int send(HttpExchange x, int code, String contentType, Body body, String cacheControl,
            boolean ranges) throws IOException {
        long length = body.length();
        long from = 0;
        long to = length - 1;
        String range = ranges ? x.getRequestHeaders().getFirst("Range") : null;
        Matcher m = range != null ? Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim()) : null;
        if (m != null && m.matches() && m.group(1).length() + m.group(2).length() > 0) {
            if (m.group(1).length() == 0) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from >= length || from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                x.sendResponseHeaders(416, -1);
                return 416;
            }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        x.getResponseHeaders().set("Content-Type", contentType);
        if (ranges) {
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        if (cacheControl != null) {
            x.getResponseHeaders().set("Cache-Control", cacheControl);
        }
        long count = to - from + 1;
        if ("HEAD".equals(x.getRequestMethod())) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(count));
            x.sendResponseHeaders(code, -1);
            return code;
        }
        x.sendResponseHeaders(code, count > 0 ? count : -1);
        if (count > 0) {
            OutputStream out = x.getResponseBody();
            body.write(out, from, to);
            out.close();
        }
        return code;
    }
}
