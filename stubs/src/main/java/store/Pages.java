/*
 * Part of the stand-in for the music client's store server (see StoreServer): the WBXML documents
 * it answers, built from the catalogue with the tag and attribute codes the client's page parser
 * and promotions reader take (root 17, page 18, heading 30, menu item 26 with its icon image 7,
 * link 31, button 23, text 25, spacer 11, text field 28, form 47, contact fields 45 and 65541, track
 * 8, media info 38, download check 5, download spec 33, purchase spec 52/53, dialog 10, command 14,
 * setting 37, go 13; promotions: header 46, item 26, image 7). All links are absolute, on the host
 * the request named, or the client's own rn1: pages.
 */
package store;

import java.util.List;

import store.Catalogue.Item;
import store.Wbxml.Element;

final class Pages {
    private static final int PREVIEW_SECONDS = 30;

    private final Catalogue catalogue;
    private final String base;
    private final String clientVersion;

    /** clientVersion: the request's Version header ("1.0.0;ui=…"), or null. */
    Pages(Catalogue catalogue, String base, String clientVersion) {
        this.catalogue = catalogue;
        this.base = base;
        this.clientVersion = clientVersion;
    }

    // ---- URLs

    String home(String store) {
        return base + "/mobile/" + store + "/home";
    }

    String page(Item item) {
        String kind = item.kind;
        if ("album".equals(kind) || "track".equals(kind)) {
            return base + "/mobile/music/product?type=" + kind.toUpperCase() + "&id=" + item.id;
        }
        if ("artist".equals(kind)) {
            return base + "/mobile/artist?type=MUSIC&id=" + item.id;
        }
        if ("genre".equals(kind)) {
            return base + "/mobile/music/genre?id=" + item.id;
        }
        if ("theme".equals(kind)) {
            return buyUrl(item);
        }
        return base + "/mobile/rt/product?id=" + item.id;
    }

    String buyUrl(Item item) {
        return base + "/mobile/buy?id=" + item.id;
    }

    String downloadUrl(Item item) {
        return base + "/mobile/download?id=" + item.id;
    }

    String notifyUrl(Item item, String file) {
        return base + "/mobile/notify?id=" + item.id + "&file=" + file + "&status=";
    }

    String image(Item item, int w, int h) {
        return base + "/img/" + item.id + ".png?w=" + w + "&h=" + h;
    }

    String cover(Item item, int size) {
        return image(item.album != null ? item.album : item, size, size);
    }

    // ---- sizes of what a purchase downloads

    static Media.Audio audio(Item item) {
        return new Media.Audio(item, item.seconds);
    }

    static Media.Audio preview(Item item) {
        return new Media.Audio(item, Math.min(PREVIEW_SECONDS, item.seconds));
    }

    long size(Item item) {
        if ("album".equals(item.kind)) {
            long size = 0;
            for (Item track : catalogue.of("track", item)) {
                size += audio(track).length();
            }
            return size;
        }
        if ("theme".equals(item.kind)) {
            try {
                return Media.themeSheet(item).length + Media.themeArchive(item).length;
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return audio(item).length();
    }

    // ---- store pages

    private static Element doc() {
        return new Element(17);
    }

    private static Element page(String title, String subtitle) {
        return new Element(18).attr(34, title).add(new Element(30).attr(14, title).attr(46, subtitle));
    }

    private static Element heading(String title) {
        return new Element(30).attr(14, title);
    }

    private static Element link(String title, String url) {
        return new Element(31).attr(14, title).attr(24, url);
    }

    private static Element text(String text) {
        return new Element(25).text(text);
    }

    private static String time(int seconds) {
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    private static String mb(long bytes) {
        return bytes < 1048576 ? bytes / 1024 + " KB" : (bytes * 10 / 1048576) / 10.0 + " MB";
    }

    private static String count(int n, String what) {
        return n + " " + what + (n == 1 ? "" : "s");
    }

    /** A menu item leading to the item's page, with its subtitle and icon. */
    private Element entry(Item item) {
        String subtitle;
        if ("track".equals(item.kind)) {
            subtitle = item.artistName() + ", " + time(item.seconds);
        } else if ("album".equals(item.kind)) {
            subtitle = item.artistName();
        } else if ("artist".equals(item.kind)) {
            subtitle = item.genre.title + ", " + count(catalogue.of("album", item).size(), "album");
        } else if ("genre".equals(item.kind)) {
            subtitle = count(catalogue.of("album", item).size(), "album");
        } else if ("theme".equals(item.kind)) {
            subtitle = "Theme, version " + item.version;
        } else {
            subtitle = item.artistName() + ", " + time(item.seconds);
        }
        return new Element(26).attr(14, item.title).attr(46, subtitle).attr(24, page(item))
                .add(new Element(7).attr(24, cover(item, 40)).attr(28, 40).attr(27, 40));
    }

    private void entries(Element page, String title, List<Item> items) {
        if (!items.isEmpty()) {
            page.add(heading(title));
            for (Item item : items) {
                page.add(entry(item));
            }
        }
    }

    /** A track item (tag 8): what the player plays, with its preview URL. */
    private Element trackItem(Item item) {
        Element e = new Element(8).attr(5, item.id).attr(6, item.title).attr(7, item.artistName())
                .attr(24, base + "/preview/" + item.id + ".mp3").attr(44, cover(item, 140));
        if (item.album != null) {
            e.attr(10, item.album.title).attr(25, item.genre.title).attr(50, item.number);
        }
        return e;
    }

    /** Media info with a player (tag 38) for the track items before it. */
    private Element player(Item item, boolean album) {
        return new Element(38).attr(5, item.id).attr(22, album ? "album" : null).attr(14, item.title)
                .attr(46, item.artistName()).attr(44, cover(item, 140)).attr(27, 140).attr(28, 140).attr(75, "true");
    }

    /**
     * Setting tags the store pages send: the client has been to the store. A client older than a
     * release of the catalogue is sent to the client's own link (go, tag 13) that schedules the
     * upgrade to that release's JAD, optional or mandatory as the catalogue says.
     */
    private void settings(Element doc) {
        doc.add(new Element(37).attr(6, "first.time").attr(43, "false"));
        for (Item release : catalogue.all("client")) {
            if (clientVersion != null && older(clientVersion.split(";")[0].trim(), release.title)) {
                doc.add(new Element(13).attr(24, "rn1://scheduleUpgrade/" + release.upgrade + "&url="
                        + base + "/client/" + release.id + ".jad"));
            }
        }
    }

    /** True when dotted version a is below b ("1.0.0" < "1.1.0"; a missing part counts as 0). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? number(x[i]) : 0;
            int n = i < y.length ? number(y[i]) : 0;
            if (m != n) {
                return m < n;
            }
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Element musicHome() {
        Element page = page("Music", count(catalogue.all("album").size(), "album") + ", "
                + count(catalogue.all("track").size(), "track"));
        page.add(new Element(28).attr(14, "Search").attr(24, base + "/mobile/search?type=ALL&searchterm="));
        entries(page, "Genres", catalogue.all("genre"));
        entries(page, "Albums", catalogue.all("album"));
        entries(page, "Artists", catalogue.all("artist"));
        page.add(new Element(11));
        page.add(link("Ringtones", home("rt")));
        page.add(link("Ringback tones", home("rbt")));
        page.add(link("Themes", base + "/mobile/themes"));
        page.add(link("Help", base + "/mobile/help"));
        page.add(new Element(14).attr(14, "Search").attr(22, "options").attr(24, base + "/mobile/search?type=ALL"));
        Element doc = doc().add(page);
        settings(doc);
        return doc;
    }

    Element toneHome(String kind, String title) {
        Element page = page(title, count(catalogue.all(kind).size(), "tone"));
        entries(page, title, catalogue.all(kind));
        page.add(link("Music", home("music")));
        Element doc = doc().add(page);
        settings(doc);
        return doc;
    }

    Element themes() {
        Element page = page("Themes", count(catalogue.all("theme").size(), "theme"));
        entries(page, "Themes", catalogue.all("theme"));
        page.add(link("My themes", "rn1://browser/theme/choose"));
        return doc().add(page);
    }

    Element ringbackSettings(String account, boolean paid, Item tone) {
        Element page = page("My ringback tone", "Account " + account + (paid ? ", paid" : ", not paid"));
        page.add(text(tone != null ? "Callers hear " + tone.title + " by " + tone.artistName() + "."
                : "No ringback tone is set."));
        page.add(link("Ringback tones", home("rbt")));
        // A caller's own tone: the client fills the name and number from a contact it picks.
        Element caller = new Element(45);
        caller.add(new Element(65541).attr(14, "Name").attr(22, "nameComposite").attr(31, "callerName"));
        caller.add(new Element(65541).attr(14, "Number").attr(22, "phoneAny").attr(31, "callerNumber"));
        page.add(heading("A caller's ringback tone"));
        page.add(new Element(47).attr(5, "caller").attr(24, base + "/mobile/myaccount/rbtsettings").add(caller));
        return doc().add(page);
    }

    /**
     * Help, with links to the client's settings and clean-up settings and to the languages; a
     * language chosen is set.
     */
    Element help(String locale) {
        Element page = page("Help", null);
        page.add(text("Browse the music, ringtone and ringback stores or search them. Play gives a "
                + "30 second preview. Buy downloads the track, album, ringtone or theme to the phone "
                + "when the account has paid."));
        page.add(link("Music", home("music")));
        page.add(link("Settings", "rn1://localLib/settings"));
        page.add(link("Memory clean-up", "rn1://localLib/cleanUpSettings"));
        page.add(link("English", base + "/mobile/help?locale=en-USSPR"));
        page.add(link("Deutsch", base + "/mobile/help?locale=de-DE"));
        Element doc = doc().add(page);
        if (locale != null) {
            doc.add(new Element(37).attr(6, "server.locale").attr(43, locale));
        }
        return doc;
    }

    Element album(Item album) {
        List<Item> tracks = catalogue.of("track", album);
        Element page = page(album.title, album.artistName() + ", " + album.genre.title + ", " + count(tracks.size(), "track"));
        for (Item track : tracks) {
            page.add(trackItem(track));
        }
        page.add(player(album, true));
        page.add(new Element(23).attr(14, "Buy album").attr(46, mb(size(album))).attr(24, buyUrl(album)));
        entries(page, "Tracks", tracks);
        page.add(link("More by " + album.artistName(), page(album.artist)));
        page.add(link("Similar albums", base + "/mobile/music/productlist?op=recommendation&producttype=ALBUM&id=" + album.id));
        page.add(link(album.genre.title, page(album.genre)));
        return doc().add(page);
    }

    Element track(Item track) {
        Element page = page(track.title, track.artistName() + ", " + track.album.title);
        page.add(trackItem(track));
        page.add(player(track, false));
        page.add(new Element(23).attr(14, "Buy track").attr(46, time(track.seconds) + ", " + mb(size(track))).attr(24, buyUrl(track)));
        page.add(link(track.album.title, page(track.album)));
        page.add(link("More by " + track.artistName(), page(track.artist)));
        page.add(link("Similar tracks", base + "/mobile/music/productlist?op=recommendation&producttype=TRACK&id=" + track.id));
        return doc().add(page);
    }

    Element artist(Item artist) {
        Element page = page(artist.title, artist.genre.title);
        entries(page, "Albums", catalogue.of("album", artist));
        entries(page, "Tracks", catalogue.of("track", artist));
        page.add(link(artist.genre.title, page(artist.genre)));
        return doc().add(page);
    }

    Element genre(Item genre) {
        Element page = page(genre.title, count(catalogue.of("album", genre).size(), "album"));
        entries(page, "Artists", catalogue.of("artist", genre));
        entries(page, "Albums", catalogue.of("album", genre));
        return doc().add(page);
    }

    /** Albums, or tracks, of the same genre as the item's, the item left out. */
    Element similar(Item item) {
        String kind = item.kind;
        List<Item> items = catalogue.of(kind, item.genre);
        items.remove(item);
        Element page = page("Similar " + kind + "s", "like " + item.title);
        entries(page, kind.substring(0, 1).toUpperCase() + kind.substring(1) + "s", items);
        if (items.isEmpty()) {
            page.add(text("Nothing similar."));
        }
        return doc().add(page);
    }

    /** Ringtone or ringback tone: a preview player and its purchase. */
    Element tone(Item tone) {
        Element page = page(tone.title, tone.artistName() + ", " + time(tone.seconds));
        page.add(trackItem(tone));
        page.add(player(tone, false));
        if ("ringtone".equals(tone.kind)) {
            page.add(new Element(23).attr(14, "Buy ringtone").attr(46, mb(size(tone))).attr(24, buyUrl(tone)));
        } else {
            page.add(new Element(23).attr(14, "Set as my ringback tone").attr(24, downloadUrl(tone)));
        }
        page.add(link(tone.kind.equals("ringtone") ? "Ringtones" : "Ringback tones",
                home(tone.kind.equals("ringtone") ? "rt" : "rbt")));
        return doc().add(page);
    }

    Element search(String term, String kind) {
        Element page = page("Search", term.length() > 0 ? "Results for " + term : null);
        Element form = new Element(47).attr(5, "search").attr(24, base + "/mobile/search?type=ALL");
        form.add(new Element(28).attr(14, "Search").attr(22, "text").attr(31, "searchterm").attr(43, term));
        form.add(new Element(23).attr(14, "Search").attr(42, "submit"));
        page.add(form);
        List<Item> found = term.length() > 0 ? catalogue.search(term, kind) : new java.util.ArrayList<Item>();
        String[] kinds = {"genre", "artist", "album", "track", "ringtone", "ringback", "theme"};
        String[] titles = {"Genres", "Artists", "Albums", "Tracks", "Ringtones", "Ringback tones", "Themes"};
        for (int k = 0; k < kinds.length; k++) {
            List<Item> list = new java.util.ArrayList<Item>();
            for (Item item : found) {
                if (item.kind.equals(kinds[k])) {
                    list.add(item);
                }
            }
            entries(page, titles[k], list);
        }
        if (term.length() > 0 && found.isEmpty()) {
            page.add(text("Nothing found for " + term + "."));
        }
        return doc().add(page);
    }

    // ---- purchases

    private static String contentType(Item item) {
        return "theme".equals(item.kind) ? "theme" : "ringtone".equals(item.kind) ? "ringtone" : "music";
    }

    /** The download check of a purchase: its size and the continuation URL. */
    Element downloadCheck(Item item) {
        Element check = new Element(5).attr(14, item.title).attr(34, downloadUrl(item)).attr(78, size(item))
                .attr(86, contentType(item));
        if ("track".equals(item.kind)) {
            check.attr(5, item.id);
        }
        return doc().add(check);
    }

    /** The download specs of a paid purchase (one per track of an album), and a notice. */
    Element downloadSpecs(Item item) throws java.io.IOException {
        Element doc = doc();
        if ("theme".equals(item.kind)) {
            doc.add(new Element(52).attr(5, item.id).attr(57, "thmipa").attr(86, "theme")
                    .add(new Element(53).attr(8, Media.themeSheet(item).length).attr(24, base + "/theme/" + item.id + ".thm")
                            .attr(34, notifyUrl(item, "thm")))
                    .add(new Element(53).attr(8, Media.themeArchive(item).length).attr(24, base + "/theme/" + item.id + ".ipa")
                            .attr(34, notifyUrl(item, "ipa")))
                    .add(new Element(8).attr(5, item.id).attr(6, item.title).attr(24, page(item)).attr(37, item.version)));
        } else {
            List<Item> tracks = "album".equals(item.kind) ? catalogue.of("track", item) : java.util.Collections.singletonList(item);
            for (Item t : tracks) {
                Element details = new Element(8).attr(5, t.id).attr(6, t.title).attr(7, t.artistName());
                if (t.album != null) {
                    details.attr(10, t.album.title).attr(25, t.genre.title).attr(44, cover(t, 140)).attr(50, t.number);
                }
                doc.add(new Element(33).attr(5, t.id).attr(8, audio(t).length()).attr(24, base + "/media/" + t.id + ".mp3")
                        .attr(34, notifyUrl(t, "mp3")).attr(57, "mp3").attr(86, contentType(t)).add(details));
            }
        }
        return doc.add(dialog("Download started", null, item.title + " is being downloaded.",
                "Downloads", "rn1://downloads/nowDownloading"));
    }

    Element ringbackSet(Item tone) {
        return doc().add(dialog("Ringback tone set", null, "Callers now hear " + tone.title + ".",
                "My ringback tone", base + "/mobile/myaccount/rbtsettings"));
    }

    Element notPaid(String account, Item item) {
        return doc().add(dialog("Not paid", "error", "Account " + account + " has not paid, so "
                + item.title + " was not sold.", null, null));
    }

    private static Element dialog(String title, String kind, String message, String command, String url) {
        Element dialog = new Element(10).attr(14, title).attr(22, kind).add(text(message));
        if (command != null) {
            dialog.add(new Element(14).attr(14, command).attr(22, "select").attr(24, url));
        }
        return dialog.add(new Element(14).attr(14, "OK").attr(22, "ok"));
    }

    // ---- promotions

    /**
     * The promotions index: the albums until a week after the start (primary list, header at
     * depth 1 with its end time), then the ringtones (secondary list, header at depth 2).
     */
    Element promotions(long until) {
        Element primary = new Element(46).attr(14, "Featured albums").attr(48, until);
        for (Item album : catalogue.all("album")) {
            primary.add(promotion(album));
        }
        Element secondary = new Element(46).attr(14, "Ringtones");
        for (Item tone : catalogue.all("ringtone")) {
            secondary.add(promotion(tone));
        }
        return doc().add(primary.add(secondary));
    }

    private Element promotion(Item item) {
        return new Element(26).attr(14, item.title).attr(24, page(item)).attr(46, item.artistName())
                .add(new Element(7).attr(28, 120).attr(27, 120).text(image(item, 120, 120)));
    }
}
