package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One record of the HTTP response cache index kept by HttpResponseCache. The body itself lives in
 * the file "<cacheDir><code>.tmp"; this record holds what is needed to serve or revalidate it.
 * HttpResponseCache locks the entry itself while it reads or changes the fields.
 */
public final class HttpCacheEntry {
    /** Number of the body file; -1 once the entry has been removed. */
    public int code = -1;
    public String url;
    /** Length of the cached body in bytes (summed into the cache size). */
    public long expires;
    /** Time in ms after which the entry must be revalidated. */
    public long timestamp;
    /** Time in ms when the body was stored; the cleanup drops the oldest first. */
    public long lastModified;
    public String contentType;
    /** Max-age in ms of the last response, reused for a 304 without its own lifetime. */
    public long size;
    /** Stored response headers (name to value), or null. */
    public Hashtable headers;
    /** The Last-Modified header of the stored response. */
    public String lastModifiedHeader;
    public String etag;

    /**
     * Field ids 0 to 11 must stay in step with readFrom.
     */
    public final byte[] toBytes() {
        ValueCodec codec = new ByteRecordStream();
        // The code is always written, -1 included, so readFrom gets back the state of a removed
        // entry.
        codec.writeInt(0, this.code);
        // Null strings are left out; readFrom turns a missing field back into null.
        if (this.url != null) {
            codec.writeString(1, this.url);
        }
        codec.writeLong(2, this.expires);
        codec.writeLong(3, this.timestamp);
        codec.writeLong(4, this.lastModified);
        if (this.contentType != null) {
            codec.writeString(5, this.contentType);
        }
        codec.writeLong(6, this.size);
        if (this.lastModifiedHeader != null) {
            codec.writeString(7, this.lastModifiedHeader);
        }
        if (this.etag != null) {
            codec.writeString(8, this.etag);
        }
        // An empty header table is not written and reads back as null.
        if (this.headers != null && this.headers.size() > 0) {
            String[] names = new String[this.headers.size()];
            String[] values = new String[names.length];
            int i = 0;
            // Names and values are filled in one pass, so position i in both arrays is one header.
            for (Enumeration en = this.headers.keys(); en.hasMoreElements(); ++i) {
                names[i] = (String) en.nextElement();
                values[i] = (String) this.headers.get(names[i]);
            }
            codec.writeStrings(9, names);
            codec.writeStrings(10, values);
        }
        return codec.toByteArray();
    }

    public final void readFrom(byte[] data) throws IOException {
        ValueCodec codec = new ByteRecordStream(data);
        // Missing fields fall back to these defaults.
        this.code = codec.readInt(0, -1);
        this.url = codec.readString(1, null);
        this.expires = codec.readLong(2, 0L);
        this.timestamp = codec.readLong(3, 0L);
        this.lastModified = codec.readLong(4, 0L);
        this.contentType = codec.readString(5, null);
        this.size = codec.readLong(6, 0L);
        this.lastModifiedHeader = codec.readString(7, null);
        this.etag = codec.readString(8, null);
        String[] names = codec.readStrings(9, null);
        String[] values = codec.readStrings(10, null);
        // Cleared first so a reused entry keeps no headers from before.
        this.headers = null;
        if (names != null && values != null) {
            this.headers = new Hashtable();
            // Only positions present in both arrays are kept.
            for (int i = 0; i < names.length && i < values.length; ++i) {
                this.headers.put(names[i], values[i]);
            }
        }
    }

    /**
     * The headers of a conditional request for this entry, or null when there is nothing to
     * validate against.
     */
    public final Hashtable getRevalidationHeaders() {
        // The ETag becomes If-None-Match and the Last-Modified value becomes If-Modified-Since.
        // Both are sent when both are known.
        Hashtable result = null;
        if (this.etag != null) {
            result = new Hashtable();
            result.put("If-None-Match", this.etag);
        }
        if (this.lastModifiedHeader != null) {
            if (result == null) {
                result = new Hashtable();
            }
            result.put("If-Modified-Since", this.lastModifiedHeader);
        }
        return result;
    }
}
