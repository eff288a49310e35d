package unnamed;

import java.util.Hashtable;

public final class UrlUtil {
    /**
     * Replaced in parse by the lowercased scheme, which parse requires, so a constructed object
     * never keeps the empty default.
     */
    private String protocol = "";

    /**
     * Text between "//" and the last ':' before the first '/' of the authority, or the whole
     * authority if it has no ':'.
     */
    public String host = null;

    public String path = "";
    private static final String[][] mimeTypes;
    /**
     * Extension to subtype suffix, appended to the caller's media type; guessMimeType checks it
     * before mimeTypes.
     */
    private static final String[][] mediaSubtypes;

    public static String toFileUrl(String path) {
        if (!path.startsWith("file://")) {
            StringBuffer buffer;
            (buffer = new StringBuffer("file://")).append('/');
            buffer.append(path);
            return buffer.toString();
        } else {
            return path;
        }
    }

    /**
     * Removes the ";jsessionid" part but keeps any query, so "p;jsessionid=X?q=1" gives "p?q=1";
     * without a '?' everything from the marker on is dropped, and a URL without the marker is
     * returned as is.
     */
    public static String stripJsessionId(String url) {
        int sessionIndex;
        if ((sessionIndex = url.indexOf(";jsessionid")) == -1) {
            return url;
        } else {
            int queryIndex;
            if ((queryIndex = url.indexOf("?")) == -1) {
                return url.substring(0, sessionIndex);
            } else {
                StringBuffer buffer;
                (buffer = new StringBuffer(url.length())).append(url.substring(0, sessionIndex));
                buffer.append(url.substring(queryIndex, url.length()));
                return buffer.toString();
            }
        }
    }

    public UrlUtil(String url) {
        this.parse(url);
    }

    public static String stripScheme(String url) {
        boolean isFile = url.startsWith("file://");
        boolean isResource = url.startsWith("res://");
        if (isFile || isResource) {
            int slash;
            if (isFile) {
                if ((slash = url.indexOf(47, "file://".length())) == -1) {
                    slash = "file://".length() - 1;
                }

                return url.substring(slash + 1);
            } else {
                if ((slash = url.indexOf(47, "res://".length())) == -1) {
                    slash = "res://".length() - 1;
                }

                return url.substring(slash);
            }
        } else {
            return url;
        }
    }

    public static String parentDirectory(String url) {
        int end = url.length() - 1;
        if (url.charAt(end) == '/') {
            --end;
        }

        int lastSlash;
        int nextSlash;
        search: {
            if ((lastSlash = url.lastIndexOf(47, end)) > -1) {
                String parent;
                int rootSlash;
                if ((parent = url.substring(0, lastSlash + 1)).startsWith("file://")) {
                    rootSlash = parent.indexOf(47, "file://".length());
                } else if (parent.startsWith("res://")) {
                    rootSlash = parent.indexOf(47, "res://".length());
                } else {
                    rootSlash = -1;
                }

                if (rootSlash != -1) {
                    nextSlash = parent.indexOf(47, rootSlash + 1);
                    break search;
                }
            }

            nextSlash = -1;
        }

        if (nextSlash != -1) {
            return url.substring(0, lastSlash + 1);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Drops "." segments, resolves ".." against the segment before it and collapses repeated '/'
     * in the path; the scheme part ("file://") and a trailing '/' stay. For example
     * "file:///e:/a//b/./c/../" gives "file:///e:/a/b/".
     */
    public static String canonicalize(String url) {
        int start = url.indexOf("://");
        // Splitting starts after "://", so the scheme never enters the segment list.
        start = start == -1 ? 0 : start + 3;
        ObjectVector segments = new ObjectVector();
        for (int pos = start; pos < url.length(); ) {
            int slash = url.indexOf(47, pos);
            if (slash == -1) {
                slash = url.length();
            }
            String segment = url.substring(pos, slash);
            pos = slash + 1;
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.removeAt(segments.count - 1);
                }
            } else if (segment.length() > 0 && !".".equals(segment)) {
                segments.add(segment);
            }
        }
        StringBuffer buffer = new StringBuffer(url.substring(0, start));
        if (start < url.length() && url.charAt(start) == '/') {
            buffer.append('/');
        }
        for (int i = 0; i < segments.count; i++) {
            buffer.append((String) segments.get(i));
            if (i < segments.count - 1 || url.endsWith("/")) {
                buffer.append('/');
            }
        }
        return buffer.toString();
    }

    public static String rootUrl(String url) {
        if (!url.startsWith("file://")) {
            throw new IllegalArgumentException();
        } else {
            int firstSlash;
            if ((firstSlash = url.indexOf(47, "file://".length())) == -1) {
                throw new IllegalArgumentException();
            } else {
                int secondSlash;
                if ((secondSlash = url.indexOf(47, firstSlash + 1)) == -1) {
                    throw new IllegalArgumentException();
                } else {
                    return url.substring(0, secondSlash + 1);
                }
            }
        }
    }

    /**
     * Keeps the text after the last '/', e.g. "a/b.txt" gives "b.txt"; a path without '/', or with
     * its only '/' at index 0, is returned whole.
     */
    public static String fileName(String path) {
        String name = path;
        int slash;
        if ((slash = path.lastIndexOf(47)) > 0) {
            name = name.substring(slash + 1);
        }

        return name;
    }

    /**
     * Returns the lowercased text after the last '.', e.g. "a/B.MP3" gives "mp3", or "" when there
     * is no dot, the dot is at index 0, or it lies before the last '/' as in "v1.2/readme".
     */
    public static String fileExtension(String path) {
        int dot;
        if ((dot = path.lastIndexOf(46)) > 0 && dot > path.lastIndexOf(47)) {
            return path.substring(dot + 1).toLowerCase();
        } else {
            return "";
        }
    }

    /**
     * Tries "&name=" then "?name=", takes the text up to the next '&' or the end and decodes it:
     * "p?a=1&b=x%20y" with name "b" gives "x y". Returns null if neither marker is found past
     * index 0.
     */
    public static String getParameter(String url, String name) {
        int start = url.indexOf(new StringBuffer().append('&').append(name).append('=').toString());
        if (start <= 0) {
            if ((start = url.indexOf(new StringBuffer().append('?').append(name).append('=').toString())) <= 0) {
                return null;
            }
        }

        start += name.length() + 2;
        int end;
        if ((end = url.indexOf(38, start)) < 0) {
            end = url.length();
        }

        return decode(url.substring(start, end));
    }

    public static int getIntParameter(String url, String name, int defaultValue) {
        String value;
        if ((value = getParameter(url, name)) != null) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }

        return defaultValue;
    }

    public static long getLongParameter(String url, String name, int defaultValue) {
        String value;
        long result = defaultValue;
        if ((value = getParameter(url, name)) != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }

        return result;
    }

    public static boolean isFileUrl(String url) {
        return url.startsWith("file:");
    }

    public static String substitute(String template, Hashtable values) {
        return substitute(template, values, (String)null);
    }

    // Replaces every ##name## placeholder with its resolved value.
    public static String substitute(String template, Hashtable values, String fallback) {
        String result = template;
        int open;
        int markerLength = "##".length();
        if ((open = template.indexOf("##")) != -1) {
            StringBuffer buffer = new StringBuffer();

            int close;
            int copied = 0;
            // Each pass copies the text before an opening "##", resolves the name up to the next
            // "##" and resumes after it: "a##x##b" with x mapped to "1" gives "a1b". An unpaired
            // "##" ends the loop and is copied literally; a template without "##" returns as the
            // same String.
            for(; open != -1 && (close = template.indexOf("##", open + markerLength)) != -1; open = template.indexOf("##", copied)) {
                buffer.append(template.substring(copied, open));
                String value = resolveVariable(template.substring(open + markerLength, close), values, fallback);
                buffer.append(value);
                copied = close + markerLength;
            }

            buffer.append(template.substring(copied));
            result = buffer.toString();
        }

        return result;
    }

    /**
     * The reserved names LANGUAGE, diskspace and serverUrl are answered before the table, so table
     * entries with those names are never used. Other names come from the table, then from
     * fallback; with neither, IllegalArgumentException is thrown.
     */
    private static String resolveVariable(String name, Hashtable values, String fallback) {
        String value = null;
        if ("LANGUAGE".equals(name)) {
            value = LocaleManager.getLanguage();
        } else if ("diskspace".equals(name)) {
            value = Long.toString(StringUtils.timeSinceStart());
        } else if ("serverUrl".equals(name)) {
            if(StringUtils.isNotEmpty(value = AppConfig.getInstance().getString("server.url")) && value.startsWith("http://")) {
                value = value.substring("http://".length());
            }
        } else {
            if (values != null) {
                value = (String)values.get(name);
            }

            if (value == null) {
                if (fallback != null) {
                    value = fallback;
                } else {
                    throw new IllegalArgumentException();
                }
            }
        }

        return value;
    }

    // Drops the extension of the path and appends the given one.
    public static String resolveRelative(String path, String extension) {
        String base = path;
        int dot;
        // Only a dot inside the last segment counts, so "v1.2/readme" keeps its full name.
        if ((dot = path.lastIndexOf(46)) != -1 && dot > path.lastIndexOf(47)) {
            base = path.substring(0, dot);
        }

        int baseLength = base.length();
        int extensionLength = extension.length();
        // A '.' is inserted only when neither side supplies one: ("a/b.txt", "png") and
        // ("a/b.txt", ".png") both give "a/b.png"; an empty extension returns the bare "a/b".
        if (baseLength > 0 && extensionLength > 0) {
            char first = extension.charAt(0);
            char last = base.charAt(baseLength - 1);
            return first != '.' && last != '.' ? new StringBuffer().append(base).append(".").append(extension).toString() : new StringBuffer().append(base).append(extension).toString();
        } else {
            return base;
        }
    }

    public static String replaceScheme(String url, String scheme) {
        int colon = url.indexOf(':');
        if (scheme.charAt(scheme.length() - 1) == ':') {
            ++colon;
        }

        return new StringBuffer().append(scheme).append(url.substring(colon)).toString();
    }

    /**
     * Letters, digits and -_.!~*'() stay, space becomes '+', other ASCII becomes %XX, and any
     * other char becomes its UTF-8 bytes, each escaped. For 'é' (233), 192|(233>>6) is 0xC3 and
     * 128|(233&63) is 0xA9, giving two escapes.
     */
    public static String encode(String text) {
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);

        for(int i = 0; i < length; ++i) {
            char c;
            if ('A' <= (c = text.charAt(i)) && c <= 'Z' || 'a' <= c && c <= 'z' || '0' <= c && c <= '9' || c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')') {
                buffer.append((char)c);
            } else if (c == 32) {
                buffer.append('+');
            } else if (c <= 127) {
                appendEscaped(buffer, c);
            } else {
                if (c <= 2047) {
                    appendEscaped(buffer, 192 | c >> 6);
                } else {
                    appendEscaped(buffer, 224 | c >> 12);
                    appendEscaped(buffer, 128 | c >> 6 & 63);
                }

                appendEscaped(buffer, 128 | c & 63);
            }
        }

        return buffer.toString();
    }

    private static void appendEscaped(StringBuffer buffer, int value) {
        buffer.append('%');
        StringUtils.appendHexPadded(buffer, value, 2);
    }

    /**
     * Reverses encode: '+' becomes a space, and each run of %XX escapes is gathered as bytes and
     * decoded as UTF-8 at once, so "%C3%A9" yields one 'é'. Unchanged text returns as the same
     * String; a bad hex pair or a '%' without two following characters throws
     * IllegalArgumentException.
     */
    public static String decode(String text) {
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        byte[] bytes = null;
        boolean changed = false;
        int pos = 0;

        while(pos < length) {
            char c;
            switch(c = text.charAt(pos)) {
                case '%':
                    try {
                        if (bytes == null) {
                            // Sized once from the text left at the first '%': each escape spends
                            // three characters and later runs start further on, so this array fits
                            // every run and is reused.
                            bytes = new byte[(length - pos) / 3];
                        }

                        int count;
                        for(count = 0; pos + 2 < length && c == '%'; c = pos < length ? text.charAt(pos) : 0) {
                            bytes[count++] = (byte)Integer.parseInt(text.substring(pos + 1, pos + 3), 16);
                            pos += 3;
                        }

                        if (pos < length && c == '%') {
                            throw new IllegalArgumentException();
                        }

                        buffer.append(StringUtils.decodeUtf8(bytes, 0, count));
                        changed = true;
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException();
                    }
                    break;
                case '+':
                    buffer.append(' ');
                    ++pos;
                    changed = true;
                    break;
                default:
                    buffer.append(c);
                    ++pos;
            }
        }

        if (changed) {
            return buffer.toString();
        } else {
            return text;
        }
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text.length() > prefix.length() && text.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    /**
     * Tries mediaSubtypes first, adding the suffix to mediaType ("clip.3gp" with "video" gives
     * "video/3gpp"), then mimeTypes ("song.mp3" gives "audio/mpeg"). Otherwise it returns
     * mediaType/extension for a one-to-four-character extension, as "audio/ogg", else
     * mediaType/unknown.
     */
    public static String guessMimeType(String path, String mediaType) {
        String extension;
        String[] entry;
        int i;
        for(extension = fileExtension(path), i = 0; i < mediaSubtypes.length; ++i) {
            if ((entry = mediaSubtypes[i])[0].equals(extension)) {
                return new StringBuffer().append(mediaType).append(entry[1]).toString();
            }
        }

        for(i = 0; i < mimeTypes.length; ++i) {
            if ((entry = mimeTypes[i])[0].equals(extension)) {
                return entry[1];
            }
        }

        return new StringBuffer().append(mediaType).append('/').append(extension.length() >= 1 && extension.length() <= 4 ? extension : "unknown").toString();
    }

    public static boolean isMediaExtension(String path) {
        String extension;
        return (extension = fileExtension(path)).equals("mp3") || extension.equals("m4a") || extension.equals("3gp") || extension.equals("dcf") || extension.equals("mp4") || extension.equals("rad") || extension.equals("odf") || extension.equals("wma") || extension.equals("wmv");
    }

    /**
     * A '/' is added only when both parts are non-empty and neither has one at the join: ("a",
     * "b") gives "a/b", while ("a/", "/b") keeps both as "a//b".
     */
    public static String joinPath(String base, String child) {
        int baseLength = base.length();
        int childLength = child.length();
        StringBuffer buffer;
        (buffer = new StringBuffer(baseLength + 1 + childLength)).append(base);
        if (baseLength > 0 && base.charAt(baseLength - 1) != '/' && childLength > 0 && child.charAt(0) != '/') {
            buffer.append('/');
        }

        buffer.append(child);
        return buffer.toString();
    }

    /**
     * Writes name=value with both parts encoded, or just "name=" for an empty value; more appends
     * '&', so the last pair passes false to avoid a trailing separator.
     */
    public static void appendParam(StringBuffer buffer, String name, String value, boolean more) {
        buffer.append(encode(name));
        buffer.append('=');
        if (StringUtils.isNotEmpty(value)) {
            buffer.append(encode(value));
        }

        if (more) {
            buffer.append('&');
        }

    }

    /**
     * Splits on '&' into a table: a token without '=' maps to "", empty tokens are skipped and a
     * repeated name keeps its last value. Names are always decoded, values only when decodeValues
     * is set.
     */
    public static Hashtable parseQuery(String query, boolean decodeValues) {
        Hashtable result = new Hashtable();
        if (!StringUtils.isNotEmpty(query)) {
            return result;
        } else {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(query, "&");

            String token;
            while((token = tokenizer.nextToken()) != null) {
                if (token.length() != 0) {
                    String name;
                    String value;
                    int equals;
                    if ((equals = token.indexOf('=')) >= 0) {
                        name = token.substring(0, equals);
                        value = token.substring(equals + 1);
                        if (decodeValues) {
                            value = decode(value);
                        }
                    } else {
                        name = token;
                        value = "";
                    }

                    name = decode(name);
                    result.put(name, value);
                }
            }

            return result;
        }
    }

    static {
        mimeTypes = new String[][]{{"aac", "audio/3gpp"}, {"m4a", "audio/mp4"}, {"m4v", "video/mp4"}, {"mp3", "audio/mpeg"}, {"dcf", "application/vnd.oma.drm.dcf"}, {"odf", "application/vnd.oma.drm.dcf"}, {"wav", "audio/x-wav"}, {"wma", "audio/x-ms-wma"}, {"wmv", "video/x-ms-wmv"}};
        mediaSubtypes = new String[][]{{"3gp", "/3gpp"}, {"mp4", "/mp4"}};
    }

    private void parse(String spec) {
        String original = spec;
        int start = 0;
        int limit = spec.length();
        String scheme = null;

        for(; limit > 0 && spec.charAt(limit - 1) <= ' '; --limit) {
        }

        while(start < limit && spec.charAt(start) <= ' ') {
            ++start;
        }

        if (spec.regionMatches(true, start, "url:", 0, 4)) {
            start += 4;
        }

        int pos = start;

        while(pos < limit) {
            char c;
            if ((c = spec.charAt(pos)) == '/') {
                break;
            }

            if (c == ':') {
                scheme = spec.substring(start, pos).toLowerCase();
                start = pos + 1;
                break;
            }

            ++pos;
        }

        this.protocol = scheme;
        if (this.protocol == null) {
            throw new IllegalArgumentException(new StringBuffer().append("no protocol: ").append(original).toString());
        } else {
            int marker;
            // Both markers move limit, so host and path exclude what follows them; '?' is checked
            // second and wins when both appear.
            if ((marker = spec.indexOf('#', start)) >= 0) {
                limit = marker;
            }

            if ((marker = spec.indexOf('?', start)) > 0) {
                limit = marker;
            }

            // Exactly two '/' must follow the scheme's ':'; "mailto:x" fails here.
            for(int i = 0; i < 2; ++i) {
                if (spec.charAt(start++) != '/') {
                    throw new IllegalArgumentException(new StringBuffer().append("illegal scheme format: ").append(original).toString());
                }
            }

            int portColon = start;
            int hostEnd;
            for(hostEnd = start; hostEnd < limit; ++hostEnd) {
                char c;
                if ((c = spec.charAt(hostEnd)) == ':') {
                    this.host = spec.substring(start, hostEnd);
                    portColon = hostEnd;
                } else if (c == '/') {
                    break;
                }
            }

            if (this.host != null) {
                try {
                    Integer.parseInt(spec.substring(portColon + 1, hostEnd));
                } catch (NumberFormatException e) {
                }
            } else {
                this.host = spec.substring(start, hostEnd);
            }

            this.path = spec.substring(hostEnd, limit);

        }
    }
}
