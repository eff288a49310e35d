/*
 * Parses cookie header text into Cookie objects, prints them back as request-header text, decides
 * whether a cookie applies to a URL or has expired, and turns a cookie into bytes and back.
 * parseCookies walks the header with a one-element int array used as a shared cursor, which
 * parseCookie and the read helpers each advance past what they consume. parseCookie reads the name
 * and value, then the attributes, and then settles the domain against the caller's default. A
 * cookie's creation time is taken when it is parsed, and isExpired later measures maxAge in
 * seconds from that moment.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public final class Cookie {
    public String name;
    private String value;
    public String domain;
    public String path;
    private int version;
    public int maxAge;
    /**
     * Wall-clock milliseconds at parse time; isExpired measures elapsed age from here, and toBytes
     * keeps it so a restored cookie keeps its original age.
     */
    private long creationTime;
    /**
     * False when the header gave no usable domain and the default was put in its place; toString
     * then leaves out $Domain.
     */
    private boolean hasDomain = true;
    public boolean persistent;

    private Cookie(String name, String value, String domain, String path, int version, int maxAge, long creationTime, boolean persistent) {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.version = version;
        this.maxAge = maxAge;
        this.creationTime = creationTime;
        this.persistent = persistent;
    }

    /**
     * Cookies are separated by commas; after each one the cursor must rest on a comma or the end,
     * otherwise parsing stops and the cookies read so far are returned.
     */
    public static ObjectVector parseCookies(String header, String defaultDomain) {
        ObjectVector cookies = new ObjectVector();
        int length = header.length();
        // A one-element array acts as a cursor that every helper reads and moves forward.
        int[] pos = new int[1];
        pos[0] = 0;
        while (pos[0] < length) {
            cookies.add(parseCookie(header, pos, defaultDomain));
            skipWhitespace(header, pos);
            if (pos[0] >= length || header.charAt(pos[0]) != ',') break;
            pos[0]++;
            skipWhitespace(header, pos);
        }
        return cookies;
    }

    private static Cookie parseCookie(String header, int[] pos, String defaultDomain) {
        String name;
        String value = null;
        String domain = "";
        String path = "";
        int version = 0;
        // With no max-age or expires attribute, Integer.MAX_VALUE seconds means isExpired stays
        // false in practice.
        int maxAge = Integer.MAX_VALUE;
        boolean hasExpiry = false;
        boolean discard = false;
        name = readName(header, pos);
        // Steps over the '=' (or ';') that readName stopped on, so readValue starts at the value
        // itself.
        pos[0]++;
        value = readValue(header, pos);
        String attrName;
        // Attribute names are matched case-insensitively; unknown attributes have any value read
        // and ignored.
        while ((attrName = readAttributeValue(header, pos)) != null) {
            attrName = attrName.toLowerCase();
            // A discard attribute has no value, so no '=' is consumed for it.
            if ("discard".equals(attrName)) {
                discard = true;
            } else if (pos[0] < header.length() && header.charAt(pos[0]) == '=') {
                pos[0]++;
            }
            skipWhitespace(header, pos);
            if ("domain".equals(attrName)) {
                domain = readValue(header, pos);
                continue;
            }
            if ("path".equals(attrName)) {
                path = readValue(header, pos);
                continue;
            }
            if ("version".equals(attrName)) {
                version = Integer.parseInt(readValue(header, pos));
                continue;
            }
            if ("max-age".equals(attrName)) {
                maxAge = Integer.parseInt(readValue(header, pos));
                hasExpiry = true;
                continue;
            }
            if ("expires".equals(attrName)) {
                // Seconds left until expiry, clamped to 0 through Integer.MAX_VALUE: an expiry 90
                // 000 ms ahead gives 90, and a past date gives 0. parseExpiresDate returns 0 at
                // the end of input, so the cookie also ends up with 0.
                maxAge = (int)Math.min((long)Integer.MAX_VALUE, Math.max(0L, (parseExpiresDate(header, pos) - Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime()) / 1000L));
                hasExpiry = true;
                continue;
            }
            // Unknown attributes that carry a value have it read and dropped, so the cursor lands
            // on the next ';' or ','.
            if (pos[0] < header.length() && header.charAt(pos[0]) != ';' && header.charAt(pos[0]) != ',') {
                readValue(header, pos);
            }
        }
        boolean hasDomain = true;
        // An empty domain, or one that the default host does not domain-match, is replaced by the
        // default and marked as not explicit.
        if (!StringUtils.isNotEmpty(domain) || (defaultDomain != null && !domainMatches(defaultDomain, domain))) {
            domain = defaultDomain;
            hasDomain = false;
        }
        // Only a cookie that gave an expiry and no discard flag counts as persistent.
        Cookie cookie = new Cookie(name, value, domain, path, version, maxAge, System.currentTimeMillis(), hasExpiry && !discard);
        cookie.hasDomain = hasDomain;
        return cookie;
    }

    /**
     * Returns null at the end of input or at a ',' (the end of this cookie); after a ';' it
     * returns the next attribute name. Any other character throws IllegalArgumentException.
     */
    private static String readAttributeValue(String header, int[] params) {
        int start = params[0];
        int length = header.length();
        if (start >= length) {
            return null;
        }
        skipWhitespace(header, params);
        start = params[0];
        if (start < length && header.charAt(start) != ',') {
            if (start < length && header.charAt(start) == ';') {
                params[0]++;
                skipWhitespace(header, params);
                start = params[0];
                if (start >= length) {
                    return null;
                }
                return readName(header, params);
            } else {
                throw new IllegalArgumentException();
            }
        }
        return null;
    }

    /**
     * A quoted value runs to the closing quote, which must be present, and the cursor ends just
     * after it. An unquoted value stops at ';', ',', a space or a tab. For input "a b"; x the
     * result is a b, with the cursor on the ';'. An empty value gives "".
     */
    private static String readValue(String header, int[] params) {
        int index = params[0];
        int length = header.length();
        int start = index;
        boolean quoted = false;
        if (index >= length) {
            throw new IllegalArgumentException();
        }
        if (header.charAt(index) == '"') {
            quoted = true;
            start++;
            index++;
        }

        while (index < length) {
            char c = header.charAt(index);
            if (quoted && c == '"' || !quoted && (c == ';' || c == ',' || c == ' ' || c == '\t')) {
                break;
            }
            index++;
        }

        int end = index;
        if (quoted) {
            if (index == length) {
                throw new IllegalArgumentException();
            }
            if (header.charAt(index) != '"') {
                throw new IllegalArgumentException();
            }

            index++;
        }

        params[0] = index;
        return end - start > 0 ? header.substring(start, end) : "";
    }

    // Parses a date of the form "Wdy, DD-Mon-YYYY HH:MM:SS GMT".
    private static long parseExpiresDate(String header, int[] pos) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int index = pos[0];
        // At the end of input, 0 is returned and the cursor does not move.
        if (index >= header.length()) {
            return 0L;
        }
        // Every field is read at a fixed offset: three-letter day, ", ", two-digit day, '-',
        // three-letter month, '-', four-digit year, a space, then HH:MM:SS and " GMT".
        String dayName = header.substring(index, index + 3).toLowerCase();
        int dayOfWeek;
        if (dayName.equals("mon")) {
            dayOfWeek = 2;
        } else if (dayName.equals("tue")) {
            dayOfWeek = 3;
        } else if (dayName.equals("wed")) {
            dayOfWeek = 4;
        } else if (dayName.equals("thu")) {
            dayOfWeek = 5;
        } else if (dayName.equals("fri")) {
            dayOfWeek = 6;
        } else if (dayName.equals("sat")) {
            dayOfWeek = 7;
        } else {
            if (!dayName.equals("sun")) {
                throw new IllegalArgumentException();
            }
            dayOfWeek = 1;
        }

        // Field 7 is Calendar's day-of-week field, so Sunday is 1 through Saturday 7.
        calendar.set(7, dayOfWeek);
        index += 3;
        if (header.charAt(index) == ',' && header.charAt(index + 1) == ' ') {
            index += 2;
            calendar.set(5, Integer.parseInt(header.substring(index, index + 2)));
            index += 2;
            if (header.charAt(index) != '-') {
                throw new IllegalArgumentException();
            }
            index++;

            String monthName = header.substring(index, index + 3).toLowerCase();
            int month;
            if (monthName.equals("jan")) {
                month = 0;
            } else if (monthName.equals("feb")) {
                month = 1;
            } else if (monthName.equals("mar")) {
                month = 2;
            } else if (monthName.equals("apr")) {
                month = 3;
            } else if (monthName.equals("may")) {
                month = 4;
            } else if (monthName.equals("jun")) {
                month = 5;
            } else if (monthName.equals("jul")) {
                month = 6;
            } else if (monthName.equals("aug")) {
                month = 7;
            } else if (monthName.equals("sep")) {
                month = 8;
            } else if (monthName.equals("oct")) {
                month = 9;
            } else if (monthName.equals("nov")) {
                month = 10;
            } else {
                if (!monthName.equals("dec")) {
                    throw new IllegalArgumentException();
                }

                month = 11;
            }

            calendar.set(2, month);
            index += 3;
            if (header.charAt(index) != '-') {
                throw new IllegalArgumentException();
            }
            index++;
            calendar.set(1, Integer.parseInt(header.substring(index, index + 4)));
            // Steps over the four year digits and the space that follows them.
            index += 5;
            calendar.set(11, Integer.parseInt(header.substring(index, index + 2)));
            index += 2;
            if (header.charAt(index) != ':') {
                throw new IllegalArgumentException();
            }
            index++;
            calendar.set(12, Integer.parseInt(header.substring(index, index + 2)));
            index += 2;
            if (header.charAt(index) != ':') {
                throw new IllegalArgumentException();
            }
            index++;
            calendar.set(13, Integer.parseInt(header.substring(index, index + 2)));
            index += 2;
            // skip the trailing " GMT"
            index += 4;
            pos[0] = index;
            return calendar.getTime().getTime();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Reads up to the first '=' or ';', or to the end. It returns null when nothing is read, for
     * example when the cursor already sits on '='.
     */
    private static String readName(String header, int[] params) {
        int index = params[0];
        int length = header.length();
        int start = index;
        if (index >= length) {
            throw new IllegalArgumentException();
        }
        char c;
        while (index < length && (c = header.charAt(index)) != '=' && c != ';') {
            ++index;
        }

        params[0] = index;
        if (index - start > 0) {
            return header.substring(start, index);
        }
        return null;
    }

    /**
     * Moves the cursor to the first character that is not a space or tab. If only spaces or tabs
     * remain, the cursor is left where it was.
     */
    private static void skipWhitespace(String header, int[] params) {
        int length = header.length();
        for (int index = params[0]; index < length; index++) {
            char c = header.charAt(index);
            if (c != ' ' && c != '\t') {
                params[0] = index;
                return;
            }
        }
    }

    /**
     * Whole seconds since parsing are compared with maxAge. Created 120 000 ms ago with maxAge
     * 100, the age is 120 and the cookie is expired.
     */
    public final boolean isExpired() {
        long elapsedSeconds = (System.currentTimeMillis() - this.creationTime) / 1000L;
        return elapsedSeconds > (long) this.maxAge;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // A positive version quotes every value. A negative version still writes $Version, but
        // without quotes.
        boolean quoted = this.version > 0;
        if (this.version != 0) {
            buffer.append("$Version=");
            if (quoted) {
                buffer.append('\"');
            }

            buffer.append(this.version);
            if (quoted) {
                buffer.append('\"');
            }

            buffer.append("; ");
        }

        // Version 1 with name a, value b and path /x prints $Version="1"; a="b"; $Path="/x".
        // Version 0 prints a=b; $Path=/x.
        buffer.append(this.name);
        buffer.append("=");
        if (quoted) {
            buffer.append('\"');
        }

        buffer.append(this.value);
        if (quoted) {
            buffer.append('\"');
        }

        if (this.path.length() > 0) {
            buffer.append("; $Path=");
            if (quoted) {
                buffer.append('\"');
            }

            buffer.append(this.path);
            if (quoted) {
                buffer.append('\"');
            }
        }

        if (this.domain.length() > 0 && this.hasDomain) {
            buffer.append("; $Domain=");
            if (quoted) {
                buffer.append('\"');
            }

            buffer.append(this.domain);
            if (quoted) {
                buffer.append('\"');
            }
        }

        return buffer.toString();
    }

    /**
     * The cookie's path must be a prefix of the URL path, so an empty path matches every path on a
     * matching host.
     */
    public final boolean matchesRequest(UrlUtil url) {
        return domainMatches(url.host, domain) && url.path.startsWith(path);
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0) {
            return false;
        }
        if (h.equals(d)) {
            return true;
        }
        // When the host ends with d and is not equal to it, it is longer, so the index checked for
        // '.' is at least 0.
        return h.endsWith(d) && h.charAt(h.length() - d.length() - 1) == '.';
    }

    /**
     * Fields are written under keys 0 to 7 in the order fromBytes reads them. The persistent flag
     * is not written.
     */
    public final byte[] toBytes() {
        ValueCodec codec;
        (codec = new ByteRecordStream()).writeString(0, this.name);
        codec.writeString(1, this.value);
        codec.writeString(2, this.domain);
        codec.writeString(3, this.path);
        codec.writeInt(4, this.version);
        codec.writeInt(5, this.maxAge);
        codec.writeLong(6, this.creationTime);
        codec.writeBoolean(7, this.hasDomain);
        return codec.toByteArray();
    }

    /**
     * Missing keys fall back to the defaults given; a missing maxAge becomes 0. Every restored
     * cookie is marked persistent.
     */
    public static Cookie fromBytes(byte[] data) throws IOException {
        ValueCodec codec;
        String name = (codec = new ByteRecordStream(data)).readString(0, "");
        String value = codec.readString(1, "");
        String domain = codec.readString(2, "");
        String path = codec.readString(3, "");
        int version = codec.readInt(4, 0);
        int maxAge = codec.readInt(5, 0);
        long creationTime = codec.readLong(6, 0L);
        boolean hasDomain = codec.readBoolean(7, false);
        Cookie cookie;
        (cookie = new Cookie(name, value, domain, path, version, maxAge, creationTime, true)).hasDomain = hasDomain;
        return cookie;
    }
}
