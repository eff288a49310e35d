package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/**
 * Set-Cookie answers as HttpTask reads them (Cookie.parseCookies with the request's host), the
 * Cookie header the client sends back, and the cookies the connection manager keeps in the record
 * store "Cookies" across a restart.
 */
public class CookieRulesTest {

    private static Cookie parse(String header, int index) {
        // Every header is parsed for this host; domain checks below are against it.
        return (Cookie) Cookie.parseCookies(header, "www.music.example").get(index);
    }

    @Test
    public void domainAndPathDecideWhereACookieGoes() {
        String header = "a=1; Path=/mobile; Domain=.music.example, b=\"x y\"; Version=1; Domain=other.example";
        Cookie a = parse(header, 0);
        assertEquals(".music.example", a.domain);
        // A host under .music.example matches, and the path must start with /mobile.
        assertTrue(a.matchesRequest(new UrlUtil("http://store.music.example/mobile/home")));
        assertFalse(a.matchesRequest(new UrlUtil("http://store.music.example/img/1.png")));
        assertFalse(a.matchesRequest(new UrlUtil("http://music.other/mobile/home")));
        // The header sent back names attributes with a leading $.
        assertEquals("a=1; $Path=/mobile; $Domain=.music.example", a.toString());
        // A domain the host does not fall under becomes the host, and is not sent back.
        Cookie b = parse(header, 1);
        assertEquals("www.music.example", b.domain);
        // With its domain replaced by the host, no $Domain is written; $Version comes first,
        // quoted.
        assertEquals("$Version=\"1\"; b=\"x y\"", b.toString());
        // Flag attributes without a value, between others, are skipped.
        Cookie flagged = parse("h=1; HttpOnly; Path=/mobile; Secure", 0);
        assertEquals("/mobile", flagged.path);
        assertEquals("h=1; $Path=/mobile", flagged.toString());
    }

    @Test
    public void maxAgeAndExpiresMakeACookiePersistent() {
        Cookie session = parse("s=1; Path=/", 0);
        assertFalse(session.persistent);
        assertFalse(session.isExpired());
        Cookie aged = parse("m=1; Max-Age=600", 0);
        assertTrue(aged.persistent);
        assertEquals(600, aged.maxAge);
        // Discard wins over Max-Age.
        assertFalse(parse("d=1; Max-Age=600; Discard", 0).persistent);
        // The date is Netscape's form; its comma does not split the header.
        Cookie dated = parse("e=1; expires=Wed, 01-Jan-2031 00:00:00 GMT; path=/, f=2", 0);
        assertTrue(dated.persistent);
        // Expected max-age is the seconds from now to the expires time; 2 seconds of slack cover
        // the gap between parse and check.
        long seconds = (1924992000000L - System.currentTimeMillis()) / 1000;
        assertTrue(Math.abs(dated.maxAge - seconds) <= 2);
        assertEquals(2, Cookie.parseCookies("e=1; expires=Wed, 01-Jan-2031 00:00:00 GMT; path=/, f=2", "h").size());
        // An expiry in the past gives 0, not a negative age.
        assertEquals(0, parse("g=1; expires=Thu, 01-Jan-2009 00:00:00 GMT", 0).maxAge);
        // An expiry decades ahead keeps the cookie.
        Cookie far = parse("k=1; expires=Fri, 01-Jan-2100 00:00:00 GMT; path=/", 0);
        assertTrue(far.persistent);
        assertFalse(far.isExpired());
    }

    /** Sends a request to the probe through the connection manager and waits for its end. */
    private static void get(String pathAndHeaders) throws Exception {
        // Set on error as well as on response, so the wait ends either way.
        final boolean[] done = new boolean[1];
        NetRequest request = new NetRequest(StoreRig.probe + pathAndHeaders, new ResponseListener() {
            public void onResponse(NetRequest r, InputStream in) {
                done[0] = true;
            }

            public void onError(NetRequest r, Exception e) {
                done[0] = true;
            }
        }, false, 0);
        ((ConnectionManager) CacheManager.getOrCreateCache(1)).submit(request);
        MozartPhone.waitFor(pathAndHeaders, () -> done[0]);
    }

    private static String cookieSentWith(String path) {
        for (String request : StoreRig.requests) {
            if (request.startsWith(path + " ")) {
                return request.substring(request.indexOf(" Cookie: ") + " Cookie: ".length());
            }
        }
        return null;
    }

    @Test
    public void persistentCookiesOutliveARestartSessionAndDeletedOnesDoNot() throws Exception {
        StoreRig.start();
        get("/a?Set-Cookie=s=1;_Path=/");
        get("/b?Set-Cookie=p=2;_Max-Age=600;_Path=/");
        get("/c?Set-Cookie=q=3;_Max-Age=600;_Path=/");
        get("/d?Set-Cookie=q=0;_Max-Age=0;_Path=/");
        get("/before");
        // q was deleted by Max-Age=0 at /d; s and p are sent in the order they were set.
        assertEquals("s=1; $Path=/; p=2; $Path=/", cookieSentWith("/before"));
        // Flushing and installing a new factory stands for a restart; only cookies kept in
        // "Cookies" come back.
        CacheManager.flushPlatform(true);
        CacheManager.install(new ModuleFactory());
        get("/after");
        // The session cookie s is gone after the restart; p was reloaded.
        assertEquals("p=2; $Path=/", cookieSentWith("/after"));
    }
}
