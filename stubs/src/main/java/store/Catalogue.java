/*
 * Part of the stand-in for the music client's store server (see StoreServer): the catalogue it
 * sells, read from the resource /store/catalogue.txt (genres, artists, albums, tracks, ringtones,
 * ringback tones, themes and the client release; the file's head describes its lines).
 */
package store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {
    static final class Item {
        final String kind;
        final long id;
        final String title;
        Item genre;
        Item artist;
        Item album;
        String artistName;
        int number;
        int seconds;
        int version;
        int colour;
        String upgrade;

        Item(String kind, long id, String title) {
            this.kind = kind;
            this.id = id;
            this.title = title;
        }

        /** The artist's name: the artist item's, or the one a ringtone names. */
        String artistName() {
            if (artist != null) {
                return artist.title;
            }
            return artistName != null ? artistName : "";
        }
    }

    private final List<Item> items = new ArrayList<Item>();
    private final Map<Long, Item> byId = new HashMap<Long, Item>();

    Catalogue(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            Item item = new Item(f[0], Long.parseLong(f[1]), f[2]);
            if ("artist".equals(item.kind)) {
                item.genre = get(f[3]);
            } else if ("album".equals(item.kind)) {
                item.artist = get(f[3]);
                item.genre = get(f[4]);
            } else if ("track".equals(item.kind)) {
                item.album = get(f[3]);
                item.artist = item.album.artist;
                item.genre = item.album.genre;
                item.number = Integer.parseInt(f[4]);
                item.seconds = Integer.parseInt(f[5]);
            } else if ("ringtone".equals(item.kind) || "ringback".equals(item.kind)) {
                item.artistName = f[3];
                item.seconds = Integer.parseInt(f[4]);
            } else if ("theme".equals(item.kind)) {
                item.version = Integer.parseInt(f[3]);
                item.colour = Integer.parseInt(f[4], 16);
            } else if ("client".equals(item.kind)) {
                item.upgrade = f[3];
            } else if (!"genre".equals(item.kind)) {
                throw new IOException("unknown kind in catalogue: " + line);
            }
            if (byId.put(new Long(item.id), item) != null) {
                throw new IOException("id used twice in catalogue: " + line);
            }
            items.add(item);
        }
    }

    private Item get(String id) throws IOException {
        Item item = byId.get(new Long(Long.parseLong(id)));
        if (item == null) {
            throw new IOException("catalogue names id " + id + " before its line");
        }
        return item;
    }

    /** The item of that id and kind (any kind when kind is null), or null. */
    Item find(String id, String kind) {
        Item item;
        try {
            item = byId.get(new Long(Long.parseLong(id)));
        } catch (NumberFormatException e) {
            return null;
        }
        return item != null && (kind == null || kind.equals(item.kind)) ? item : null;
    }

    /** The items of a kind, in file order. */
    List<Item> all(String kind) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : items) {
            if (item.kind.equals(kind)) {
                list.add(item);
            }
        }
        return list;
    }

    /** The items of a kind that belong to the parent (its genre, artist or album). */
    List<Item> of(String kind, Item parent) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : all(kind)) {
            if (item.genre == parent || item.artist == parent || item.album == parent) {
                list.add(item);
            }
        }
        return list;
    }

    /** The items of a kind (any kind when null) whose title or artist holds the term, any case. */
    List<Item> search(String term, String kind) {
        String t = term.toLowerCase();
        List<Item> list = new ArrayList<Item>();
        for (Item item : items) {
            if ((kind == null || kind.equals(item.kind)) && (item.title.toLowerCase().indexOf(t) >= 0
                    || !"artist".equals(item.kind) && item.artistName().toLowerCase().indexOf(t) >= 0)) {
                list.add(item);
            }
        }
        return list;
    }
}
