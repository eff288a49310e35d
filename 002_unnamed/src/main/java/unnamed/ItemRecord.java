package unnamed;

import java.io.IOException;

/**
 * One ringtone of RingtoneStore (RMS store "Ringtones"): a local file with its title, subtitle and
 * the ids that tie it to its record and to the store's ringtone page. As a Labeled it plays as a
 * one-item list; its label is the file URL that the player opens.
 */
public final class ItemRecord implements Labeled {
    /** Record id in the ringtone store; -1 until stored. */
    public int kind = -1;
    /** Server id of the ringtone; -1 for a file found on the phone. */
    public int index = -1;
    public String title;
    public String subtitle;
    /** File URL. */
    public String uri;
    /** Size of the file in bytes. */
    public long timestamp;

    /**
     * Takes the title from the file name, without folder and extension. A name of the form
     * "title - subtitle" fills both parts.
     */
    public final void parseTitleParts() {
        if (uri == null) {
            return;
        }
        // With no '/' the whole URI is the name.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        try {
            // Decoded only after the folder is cut off, so an escaped slash stays inside the name.
            name = UrlUtil.decode(name);
        } catch (Exception e) {
            // A bad escape leaves the name as it is.
        }
        int dot = name.lastIndexOf('.');
        // Only the last dot ends the name, so "a.b.mp3" gives "a.b". A name whose only dot is its
        // first character is kept whole.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        int dash = name.indexOf(" - ");
        // "Artist - Song.mp3" gives title "Artist" and subtitle "Song". A name starting with " - "
        // is taken whole as the title.
        if (dash > 0) {
            title = name.substring(0, dash).trim();
            subtitle = name.substring(dash + 3).trim();
        } else {
            // The subtitle keeps whatever it held.
            title = name.trim();
        }
    }

    /**
     * Field ids 0 to 5 must stay in step with fromBytes.
     */
    public final byte[] toBytes() {
        ValueCodec codec = new ByteRecordStream();
        // The ids are always written; fromBytes reads -1 when they are missing.
        codec.writeInt(0, kind);
        codec.writeInt(1, index);
        if (title != null) {
            codec.writeString(2, title);
        }
        if (subtitle != null) {
            codec.writeString(3, subtitle);
        }
        if (uri != null) {
            codec.writeString(4, uri);
        }
        codec.writeLong(5, timestamp);
        return codec.toByteArray();
    }

    public static ItemRecord fromBytes(byte[] data) throws IOException {
        ValueCodec codec = new ByteRecordStream(data);
        ItemRecord record = new ItemRecord();
        record.kind = codec.readInt(0, -1);
        record.index = codec.readInt(1, -1);
        record.title = codec.readString(2, null);
        record.subtitle = codec.readString(3, null);
        record.uri = codec.readString(4, null);
        record.timestamp = codec.readLong(5, 0L);
        return record;
    }

    public final String getLabel() {
        // Null until a URI is set.
        return uri;
    }

    /**
     * A ringtone is always a local file (mode 0).
     */
    public final int getMode() {
        return 0;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean isVisible() {
        return true;
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * A ringtone is never a placeholder for content still to be fetched.
     */
    public final boolean isEditable() {
        return false;
    }

    public final int getIndex() {
        return index;
    }
}
