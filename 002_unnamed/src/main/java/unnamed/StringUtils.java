package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

public final class StringUtils
{

    public static Class cachedClass;

    private final static char[] ILLEGAL_FILE_CHARS =
            {'%', '/', '\\', ':', '"', '|', '<', '>', '?', '*', '_'};
    public static final long[] EMPTY_LONGS = new long[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final byte[] EMPTY_BYTES = new byte[0];

    private StringUtils()
    {
    }

    public static void yield()
    {
        sleep(8);
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    public static boolean isNotEmpty(String value)
    {
        return value != null && value.length() > 0;
    }

    /**
     * Case insensitive version of endsWith()
     */
    public static boolean endsWithIgnoreCase(String value, String suffix)
    {
        int len = suffix.length();
        return value.regionMatches(true, value.length() - len, suffix, 0, len);
    }

    public static boolean startsWithIgnoreCase(String value, String prefix)
    {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Decode a UTF-16 string from the byte array
     *
     * @param startOffset the offset within the array to start. The byte pair at this
     *           location may specify the byte order of the encoded data.
     * @param length the number of bytes to decode
     * @param lenient if false, then require a byte-order mark; otherwise, assume
     *           big-endian byte order when no byte-order mark is present
     */
    public static String decodeUtf16(byte[] array, int startOffset, int length,
            boolean lenient)
    {
        int skip, swap = 0;

        // A leading FF FE selects swapped (little-endian) order; FE FF keeps big-endian, and both
        // marks are skipped.
        if (length >= 2 && array[startOffset] == (byte) 0xFF
                && array[startOffset + 1] == (byte) 0xFE)
        {
            swap = 0x1;
            skip = 2;
        }
        else if (length >= 2 && array[startOffset] == (byte) 0xFE
                && array[startOffset + 1] == (byte) 0xFF)
        {
            skip = 2;
        }
        else if (lenient)
        {
            skip = 0;
        }
        else
        {
            throw new IllegalArgumentException();
        }

        // An odd trailing byte is ignored; length 7 with a mark gives (7-2)/2 = 2 chars.
        char[] buf = new char[(length - skip) / 2];
        int offsetA = skip;
        // The end is rounded down to an even length measured from the original start, so the mark
        // bytes fall inside this range.
        int endOffset = startOffset + (length & ~1);
        int offsetB = swap;
        int offsetC = 1 - swap;
        int i = 0;

        startOffset += offsetA;

        for (; startOffset < endOffset; startOffset += 2)
        {
            char value;

            offsetA = ((array[startOffset + offsetB] & 0xFF) << 8);
            offsetA |= array[startOffset + offsetC] & 0xFF;
            // Decoding stops at the first U+0000, so text after a zero char is dropped.
            if ((value = (char) offsetA) == 0)
                break;
            buf[i++] = value;
        }

        return new String(buf, 0, i);
    }

    /**
     * Convert a string to a byte array by keeping the low byte of each character
     * (ISO-8859-1, Latin-1).
     */
    public static byte[] toLatin1Bytes(String srcs)
    {
        byte b[] = new byte[srcs.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) srcs.charAt(i);
        return b;
    }

    /**
     * Convert ISO-8859-1 byte array (Latin-1) to a string.
     *
     * @param array the source byte array
     * @param offset the starting range offset
     * @param length the length of range
     * @return new string instance with Unicode encoding
     */
    public static String latin1ToString(byte[] array, int offset, int length)
    {
        char[] chAry = new char[length];

        for (int i = 0; i < chAry.length; i++)
            chAry[i] = (char) (array[i + offset] & 0xFF);

        return new String(chAry);
    }

    public static String latin1BytesToString(byte[] bb)
    {
        return latin1ToString(bb, 0, bb.length);
    }

    /**
     * Convert UTF-8 encoded byte array to UTF-16 unicode string.
     * 
     * @param array full array of UTF-8 bytes
     * @param offset starting offset, marking the first valid byte to be decoded
     * @param length range of valid bytes to be decoded
     * @return the unicode string.
     */
    public static String decodeUtf8(byte[] array, int offset, int length)
    {
        int i = offset;
        int last = i + length;
        int b;
        StringBuffer strBuf = new StringBuffer(length);

        while (i < last)
        {
            switch (array[i] & 0xE0)
            {
            // 0xxx xxxx
            case 0x00:
            case 0x20:
            case 0x40:
            case 0x60:
                // A one-byte sequence is appended as the char value of the raw byte.
                strBuf.append((char) array[i]);
                i++;
                break;

            // 110x xxxx 10xx xxxx
            case 0xC0:
                // A two-byte lead at the very end of the range is dropped without output.
                if (++i >= last)
                    break;
                // Only the lead's low five bits are kept; C3 A9 gives (3<<6)|0x29 = 0xE9.
                b = array[i - 1] & 0x1F;
                b = (b << 6) | (array[i] & 0x3F);
                strBuf.append((char) b);
                i++;
                break;

            // 1110 xxxx 10xx xxxx 10xx xxxx
            case 0xE0:
                // A three-byte sequence needs i+2 < last; when it does not fit, only the lead byte
                // is skipped and decoding goes on.
                if (i + 2 >= last)
                {
                    i++;
                    break;
                }
                // Lead bytes F0 and above also reach this case, and only their low four bits are
                // kept.
                b = array[i++] & 0x0F;
                b = (b << 6) | (array[i++] & 0x3F);
                b = (b << 6) | (array[i++] & 0x3F);

                strBuf.append((char) b);
                break;

            // stray continuation byte
            default:
                i++;
                break;
            }
        }

        return strBuf.toString();
    }

    /**
     * Append number in hex with zero padding to a width of "width" characters.
     * 
     * @param dest String buffer to append the hex number to.
     * @param value Numeric value
     * @param width Width of the number in characters, including '0' padding.
     */
    public static void appendHexPadded(StringBuffer dest, int value, int width)
    {
        // Padding adds zeros only and never truncates; 0x1F at width 4 gives "001F". A negative
        // value produces all eight hex digits.
        String hex = Integer.toHexString(value).toUpperCase();

        for (int digits = hex.length(); digits < width; digits++)
            dest.append('0');
        dest.append(hex);
    }
    

    /**
     * Fully skip the specified number of bytes from an input stream. No bytes are skipped
     * if count is less than 1.
     *
     * @param in the stream to skip in
     * @param count bytes to skip
     * @param force if true, try the stream's own skip() first even when it is neither a
     *           ByteArrayInputStream nor a SkipInputStream
     * @return actual number of bytes skipped
     */
    public static long skipFully(final InputStream in, final long count, final boolean force)
            throws IOException
    {
        long total = 0;

        if (count <= 0)
            return total;

        if (force || (in instanceof ByteArrayInputStream)
                || (in instanceof SkipInputStream))
        {
            total = in.skip(count);

            // If skip() moved at least count bytes, the result is capped at count; otherwise
            // skipStream tries to skip the remainder.
            if (total >= count)
                return count;
        }

        return total + SkipInputStream.skipStream(in, count - total);
    }

    public static String readLine(Reader in) throws IOException
    {
        final StringBuffer buf = new StringBuffer();
        int ch;

        for (;;)
        {
            switch (ch = in.read())
            {
            case -1:
                // End of stream returns null only when nothing was read; a last line without a
                // newline is still returned.
                if (buf.length() <= 0)
                    return null;
                // fall through
            case '\n':
                return buf.toString();

            // Carriage returns are dropped, so CRLF and LF both end a line.
            case '\r':
                break;

            default:
                buf.append((char) ch);
            }
        }
    }

    /**
     * Upconvert the specified input stream to a data input stream. If the stream already
     * is of that class, then it is cast to the required type.
     * 
     * @param in the underlying input stream
     * @return the cast or converted input stream that provides data input functionality
     */
    public static DataInputStream toDataInputStream(InputStream in)
    {
        return (in instanceof DataInputStream) ? (DataInputStream) in
                : new DataInputStream(in);
    }

    /**
     * Copy values of the specified ObjectVector to standard JavaSE Vector.
     */
    public static Vector toVector(ObjectVector from)
    {
        final Vector to = new Vector(from.size());
        for (int i = 0; i < from.size(); i++)
            to.addElement(from.get(i));
        return to;
    }

    /**
     * Copy values of the specified ObjectVector to standard JavaSE String array.
     */
    public static String[] toStringArray(ObjectVector from)
    {
        String to[] = new String[from.count];
        from.copyInto(to);
        return to;
    }

    /**
     * Tokenize a String by unambiguous characters.
     * 
     * @param value A source string to tokenize
     * @param token The character that separates tokens
     */
    public static ObjectVector split(String value, char token)
    {
        if (value == null)
            return null;

        final ObjectVector vect = new ObjectVector();

        // The loop runs once more after the last separator, so "a,,b" gives "a", "", "b", a
        // trailing separator gives an empty last token, and "" gives one empty token.
        for (int len = 0, offset = 0; len >= 0; offset = len + 1)
        {

            String part = (len = value.indexOf(token, offset)) >= offset ? value.substring(offset,
                    len) : value.substring(offset);
            vect.add(part);
        }

        return vect;
    }

    /**
     * General purpose searcher for finding a string contained within an array of strings.
     * 
     * @param value string to search for
     * @param array to use for search query
     * @param start index for items in the array
     * @param fullMatchOnly if true, only items equal to the string match; otherwise, any
     *           item containing the string matches
     * @return index of first item in the array to match the string search query, or -1 if
     *         no match found
     */
    public static int indexOfString(String value, String[] array, int start,
            boolean fullMatchOnly)
    {
        for (int i = start; i < array.length; i++)
        {
            // Null entries in the array throw NullPointerException when they are checked.
            if (fullMatchOnly && array[i].equals(value))
                return i;
            if (!fullMatchOnly && array[i].indexOf(value) >= 0)
                return i;
        }
        return -1;
    }

    public static int indexOfStringFrom(String value, String[] array, int start)
    {
        return StringUtils.indexOfString(value, array, start, true);
    }

    /**
     * Find index of substring within a string.
     * 
     * @param query the string to search for
     * @param text the string to search in
     * @param queryOpts bit 0 set to ignore case
     * @return -1 if query or text are null or empty, otherwise index of the query in the text.
     */
    public static int indexOfWithFlags(String query, String text, final int queryOpts)
    {
        if (!StringUtils.isNotEmpty(query))
            return -1;
        if (!StringUtils.isNotEmpty(text))
            return -1;

        String xText = text;
        String xQuery = query;

        if ((queryOpts & 1) != 0)
        {
            xText = xText.toLowerCase();
            xQuery = xQuery.toLowerCase();
        }
        return xText.indexOf(xQuery);
    }

    /**
     * Return the time offset between the storage value and the current cache time.
     * 
     * @return time offset in milliseconds, never negative
     */
    public static long timeSinceStart()
    {
        // The result is clamped to zero when the current time is past the stored value.
        long delay = StorageUtil.getCachedAvailableSize(false) - CacheManager.currentTime();
        if (delay < 0)
            delay = 0;
        return delay;
    }

    public static byte[] newFilledByteArray(int size)
    {
        byte value[] = new byte[size];

        for (int i = 0; i < size; i++)
            value[i] = (byte) 99;
        return value;
    }

    /**
     * Cleans the specified file name. Runs of characters not allowed by the configured
     * charset are replaced with a single underscore, leading spaces, underscores and dots
     * and trailing spaces and underscores are removed, and the result is truncated to the
     * configured maximum length.
     *
     * @param filename the name to clean.
     * @return the cleaned file name.
     */
    public static String toSafeFileName(String filename)
    {

        AppConfig config = AppConfig.getInstance();
        String charset;

        // Only the first comma-separated entry of the setting is used; an unset value and unknown
        // names both fall back to the alphanumeric rules.
        if (null == (charset = config.getString("filename.charset")))
            charset = "alphanum";
        if ((charset.indexOf(',')) >= 0)
            charset = charset.substring(0, charset.indexOf(','));

        int MIN = 32; // space
        int MAX;
        boolean IS_ALPHA_NUM;

        if (charset.equals("unicode"))
        {
            IS_ALPHA_NUM = false;
            MAX = 0xffff;
        }
        else if (charset.equals("latin1"))
        {
            IS_ALPHA_NUM = false;
            MAX = 0xff;
        }
        else if (charset.equals("ascii"))
        {
            IS_ALPHA_NUM = false;
            MAX = 0x7e;
        }
        else
        {
            IS_ALPHA_NUM = true; // alphanum
            MAX = 0x7a;
        }

        StringBuffer dest = new StringBuffer(filename.length());

        boolean legal;
        boolean prevWasIllegal = false;
        for (int i = 0; i < filename.length(); i++)
        {
            char ch = filename.charAt(i);

            if (IS_ALPHA_NUM)
            {
                legal = (
                // digit
                        ('0' <= ch && ch <= '9')
                                // uppercase
                                || ('A' <= ch && ch <= 'Z')
                                // lowercase
                                || ('a' <= ch && ch <= 'z')
                                // dash
                                || ch == '-');
            }
            else
            {
                // In the non-alphanumeric modes, control characters, DEL, C1 controls, characters
                // above MAX and the listed characters are rejected. An underscore is also rejected
                // here, so it can only come from replacement.
                legal = ((MIN <= ch) && // at least space
                ((ch < 0x7f || ch > 0x9f))
                        && // not DEL or a C1 control character
                        ch <= MAX); // within the charset's range
                for (int j = 0; j < ILLEGAL_FILE_CHARS.length && legal; j++)
                {
                    if (ch == ILLEGAL_FILE_CHARS[j])
                        legal = false;
                }
            }

            // if there was an illegal character before this one, and this one
            // is legal, add an underscore in place of the illegal character.
            if (legal)
            {
                if (prevWasIllegal)
                {
                    dest.append('_');
                    prevWasIllegal = false;
                }
                dest.append(ch);
            }
            else
            {
                // Illegal characters are not appended immediately; a single underscore is written
                // only when a legal character follows, so trailing illegal runs vanish entirely.
                prevWasIllegal = true;
            }
        }

        // now remove leading spaces, underscores and dots, and trailing
        // spaces and underscores
        String result = dest.toString();
        // Dots are stripped only at the front, so a name such as "a." keeps its trailing dot.
        ch: while (result.length() > 0)
        {
            switch (result.charAt(0))
            {
            case ' ':
            case '_':
            case '.':
                break;
            default:
                break ch;
            }
            result = result.substring(1);
        }
        ch: for (int i = result.length() - 1; i >= 0; i--)
        {
            switch (result.charAt(i))
            {
            case ' ':
            case '_':
                break;
            default:
                break ch;
            }
            result = result.substring(0, i);
        }

        // truncate file names
        int lim;
        // The album/artist limit wins when positive; otherwise 15 if a player limit is set, else
        // unlimited. The final value is never above max.filename.length (22 by default).
        if ((lim = config.getInt("max.album.artist.dir.name.length", -1)) <= 0)
            lim = ((config.getInt("player.max.filename.length", -1) > 0) ? 15 : Integer.MAX_VALUE);
        lim = Math.min(lim, config.getInt("max.filename.length", 22));

        return truncate(result, lim);
    }

    private static String truncate(String source, int maxLen)
    {
        // A configured limit of zero or less ends up here and throws.
        if (maxLen <= 0)
            throw new IllegalArgumentException();

        if (source.length() > maxLen)
            source = source.substring(0, maxLen);

        return source;
    }

    /**
     * Parse integer from string or default if fails.
     * 
     * @param string
     * @param defaultValue
     * @return integer parsed or, if string is invalid or empty, then defaultValue
     */
    public static int parseIntOr(String string, int defaultValue)
    {
        if (isNotEmpty(string))
        {
            try
            {
                return Integer.parseInt(string);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return defaultValue;
    }

    public static Boolean boxBoolean(boolean value)
    {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Open the named resource through the cached class reference.
     */
    public static InputStream getResourceAsStream(String resourceName)
    {
        // The class is resolved on first use and cached; a missing class throws
        // NoClassDefFoundError.
        if (cachedClass == null)
            cachedClass = loadClass("unnamed.StringUtils");
        return cachedClass.getResourceAsStream(resourceName);
    }


    /**
     * Escape all escapable XML characters
     */
    public static String escapeXml(final String str)
    {
        if (str == null)
            return "";

        char ch;
        final int count = str.length();
        final StringBuffer dest = new StringBuffer(count);

        for (int i = 0; i < count; i++)
        {
            switch (ch = str.charAt(i))
            {
                case '<': dest.append("&lt;");  break;
                case '>': dest.append("&gt;");  break;
                case '&': dest.append("&amp;"); break;
                case '\'':dest.append("&apos;");break;
                case '"': dest.append("&quot;");break;
                default:  dest.append(ch);      break;
            }
        }

        return dest.toString();
    }

    /**
     * Return one plus the number of times 1 must be multiplied by 10 to reach at
     * least the given value.
     * @param value
     * @return the digit count
     */
    public static int digitCount(int value)
    {
        int i = 1;
        long c = 1;

        // Values of 1 or less return 1; 100 gives 3 because the loop stops once c reaches 100.
        while (c < value)
        {
            c *= 10;
            i++;
        }

        return i;
    }

    /**
     * Format seconds to MM:SS, showing --:-- when minutes exceed 99.
     * 
     * @param secs
     * @param isNegative if true, prefix the result with '-'
     * @return string.
     */
    public static String formatTime(long secs, boolean isNegative)
    {
        char[] out = new char[6];
        int offset = 0;

        if (secs < 0)
            secs = 0;
        // Negative input counts as zero; 125 seconds gives m=2 and s=5.
        int m = (int) (secs / 60);
        int s = (int) (secs % 60);

        if (isNegative)
            out[0] = '-';
        else
            offset = 1;

        // Past 99 minutes both fields become dashes, because the output has room for only two
        // minute digits.
        if (m > 99)
        {
            out[1] = '-';
            out[2] = '-';
        }
        else
        {
            out[1] = (char) ((m / 10) + '0');
            out[2] = (char) ((m % 10) + '0');
        }

        out[3] = ':';
        if (m > 99)
        {
            out[4] = '-';
            out[5] = '-';
        }
        else
        {
            out[4] = (char) ((s / 10) + '0');
            out[5] = (char) ((s % 10) + '0');
        }

        // Without the sign, the output starts at index 1, so the string is always five characters:
        // "02:05" or "-02:05".
        return new String(out, offset, out.length - offset);
    }

    public static int arrayHashCode(Object[] arr)
    {
        if (arr == null)
            return 0;
        else
            return arrayHashCodeN(arr, arr.length);
    }

    public static int arrayHashCodeN(Object[] arr, int n)
    {
        int h = 1;
        for (int i = 0; i < n; ++i)
        {
            final Object v = arr[i];
            // This uses the same 31-based combination as List.hashCode, and null elements count as
            // 0.
            h = 31 * h + ((v == null) ? 0 : v.hashCode());
        }
        return h;
    }

    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
