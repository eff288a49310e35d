/*
 * Builds two values for an "mmca" HTTP authentication exchange. signRequest digests a lowercased
 * canonical form of the request path and selected headers, plus an optional body and a fixed
 * footer, with Md5Digest and returns the result as Base64. buildCertHeader parses an "mmca"
 * challenge and reads device identifiers into an auth string. It encrypts that string under a key
 * derived from a fixed string and the footer, then returns an "mmca cert" header. Both paths rely
 * on the static footer, the class-load time and a shared Random.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.HttpConnection;

public final class MmcaAuth {

    private static final long startTime = System.currentTimeMillis();
    private static final Random random = new Random();
    private static final byte[] footer;
    private static final byte[] header;

    static {
        // The footer is exactly 12 bytes (one byte, a short, two ints and one byte); it ends every
        // request digest and also feeds the key digest.
        final ByteStream footerStream = new ByteStream(12);
        footerStream.write(0x31);
        footerStream.writeShort(0x7772);
        footerStream.writeInt(0x4C7A4D4E);
        footerStream.writeInt(0x78586F39);
        footerStream.write(0x56);
        footer = footerStream.toByteArray();
        header = (new byte[] {
            0, 1, 0, 0
        });
    }

    private MmcaAuth() {
    }

    public static String signRequest(final HttpConnection connection, final String s, final HttpHeaders httpheaders, final byte abyte0[])
        throws IOException
    {
        String s1 = null;
        final String s5 = normalizeValue(connection.getRequestProperty("Cookie"));
        // Signing is skipped, returning null, unless an Authorization header is present or the
        // Cookie contains "jsessionid".
        if((s1 = httpheaders.getHeader("Authorization")) == null && (s5 == null || s5.indexOf("jsessionid") < 0)) {
            return null;
        }
        final String s2 = extractPath(s);
        final String s3 = normalizeValue(s1);
        final String s6 = normalizeValue(connection.getRequestProperty("Rdrn"));
        final String s7 = normalizeValue(connection.getRequestProperty("X-Scheme"));
        final StringBuffer stringbuffer;
        // Canonical text is the path on its own line, then "name: value" lines only for headers
        // that have a value, all trimmed and lowercased, ended by a blank line.
        appendHeader(stringbuffer = new StringBuffer(), null, s2);
        appendHeader(stringbuffer, "Authorization", s3);
        appendHeader(stringbuffer, "Cookie", s5);
        appendHeader(stringbuffer, "Rdrn", s6);
        appendHeader(stringbuffer, "X-Scheme", s7);
        stringbuffer.append("\r\n");
        final String s4 = stringbuffer.toString();
        final Md5Digest bytebuilder;
        (bytebuilder = new Md5Digest()).updateBytes(StringUtils.toLatin1Bytes(s4));
        if(abyte0 != null) {
            bytebuilder.updateBytes(abyte0);
        }
        bytebuilder.updateBytes(footer);
        final byte abyte1[] = bytebuilder.digest();
        return Base64Encoder.encodeToString(abyte1);
    }

    private static void appendHeader(final StringBuffer stringbuffer, final String s, final String s1) {
        if(s1 == null) {
            return;
        }
        if(s != null) {
            stringbuffer.append(s.trim().toLowerCase());
            stringbuffer.append(": ");
        }
        stringbuffer.append(s1.trim().toLowerCase());
        stringbuffer.append("\r\n");
    }

    private static String normalizeValue(final String s) {
        if(s == null) {
            return null;
        }
        return s.trim().toLowerCase();
    }

    private static String extractPath(final String s) {
        int i = 0;
        for(int j = 0; j < s.length(); j++)
        {
            if(s.charAt(j) == '/') {
                i++;
            }
            if(i == 3) {
                return s.substring(j).toLowerCase();
            }
        }

        return "/";
    }

    /**
     * Removes at most one leading and one trailing double quote; expects a non-empty string.
     */
    private static String stripQuotes(final String s) {
        if(s == null) {
            return null;
        }
        int i = 0;
        int j = s.length();
        if(s.charAt(s.length() - 1) == '"') {
            j--;
        }
        if(s.charAt(0) == '"') {
            i++;
        }
        return s.substring(i, j);
    }

    /**
     * Digests the current time, the class-load time and a random long, each as eight big-endian
     * bytes, so successive calls differ in both time and random input.
     */
    private static byte[] generateSeed() {
        final Md5Digest bytebuilder = new Md5Digest();
        final byte abyte0[] = new byte[8];
        BigEndian.writeLong(abyte0, System.currentTimeMillis(), 0);
        bytebuilder.updateBytes(abyte0);
        BigEndian.writeLong(abyte0, startTime, 0);
        bytebuilder.updateBytes(abyte0);
        BigEndian.writeLong(abyte0, random.nextLong(), 0);
        bytebuilder.updateBytes(abyte0);
        return bytebuilder.digest();
    }

    /**
     * Both digest inputs are constant, so the key is the same on every call.
     */
    private static byte[] deriveKey() {
        final Md5Digest bytebuilder;
        (bytebuilder = new Md5Digest()).updateBytes(StringUtils.toLatin1Bytes("SECRET_KEY_PLACEHOLDER"));
        bytebuilder.updateBytes(footer);
        return bytebuilder.digest();
    }

    /**
     * Encrypts the auth string in cipher-feedback fashion, using the seed array passed in as the
     * feedback buffer and modifying it. Writes the ciphertext to bytestream, or returns false and
     * writes nothing when no auth string can be built.
     */
    private static boolean encryptChallenge(final ByteStream bytestream, final String s, final byte abyte0[], final String s1) {
        final String s2;
        if((s2 = buildAuthHeader(s, s1)) == null) {
            return false;
        }
        final byte abyte1[] = abyte0;
        final byte abyte2[] = StringUtils.toLatin1Bytes(s2);
        final byte abyte3[] = deriveKey();
        final BlockCipher blockcipher;
        (blockcipher = new BlockCipher()).init(true, new ImmutableBytes(abyte3));
        int offset = 0;
        int count = abyte2.length;
        final int i = abyte1.length;
        // Each round encrypts the buffer in place, XORs it with the next plaintext chunk and
        // copies the result over that chunk, so the buffer holds ciphertext for the next round.
        // With a 16-byte seed and 20-byte text, round one covers 16 bytes and round two the last
        // 4.
        while(offset < abyte2.length)
        {
            blockcipher.processBlock(abyte1, 0, abyte1, 0);
            final int j = Math.min(i, count);
            for(int k = 0; k < j; k++)
                abyte1[k] ^= abyte2[offset + k];

            System.arraycopy(abyte1, 0, abyte2, offset, j);
            offset += i;
            count -= i;
        }

        bytestream.write(abyte2);
        return true;
    }

    /**
     * s1 is the challenge id; a "nai" or "mdn" substring in it selects which device values to
     * include, for example mmca-auth>nai="x",mdn="y", challenge="c". A null return means neither
     * value was written.
     */
    private static String buildAuthHeader(final String s, final String s1) {
        final DeviceProfile deviceprofile = (DeviceProfile)CacheManager.getOrCreateCache(10);
        final StringBuffer stringbuffer = new StringBuffer();
        if(s1.indexOf("nai") != -1) {
            appendParam(stringbuffer, "nai", deviceprofile.getNai());
        }
        if(s1.indexOf("mdn") != -1) {
            if(stringbuffer.length() > 0) {
                stringbuffer.append(',');
            }
            appendParam(stringbuffer, "mdn", deviceprofile.getCarrier());
        }
        if(stringbuffer.length() == 0) {
            return null;
        }
        stringbuffer.append(", challenge=\"");
        stringbuffer.append(s);
        stringbuffer.append('"');
        return (new StringBuffer()).append("mmca-auth>").append(stringbuffer.toString()).toString();
    }

    private static void appendParam(final StringBuffer stringbuffer, final String s, final String s1) {
        // Empty values are skipped, except mdn, which is still written when the
        // send.server.null.mdn setting is true.
        if(!StringUtils.isNotEmpty(s1) && (!s.equals("mdn") || !AppConfig.getInstance().getBoolean("send.server.null.mdn", false))) {
            return;
        }
        stringbuffer.append(s);
        stringbuffer.append("=\"");
        stringbuffer.append(s1);
        stringbuffer.append('"');
    }

    /**
     * Output layout is the four header bytes, then the seed, then the encrypted auth string; the
     * result is null when encryptChallenge fails.
     */
    private static byte[] buildCredentials(final String s, final String s1) {
        final byte abyte0[] = generateSeed();
        final ByteStream bytestream;
        (bytestream = new ByteStream()).write(header);
        bytestream.write(abyte0);
        if(!encryptChallenge(bytestream, s, abyte0, s1)) {
            return null;
        }
        else {
            return bytestream.toByteArray();
        }
    }

    public static String buildCertHeader(final String s) {
        final String s1;
        if((s1 = parseChallenge(s)) == null) {
            return null;
        }
        final String s2;
        return s2 = (new StringBuffer()).append("mmca cert=\"").append(s1).append("\"").toString();
    }

    /**
     * Expects "mmca", a space, then a comma list of key=value pairs, as in mmca
     * challenge="abc",id="mdn". Both challenge and id must be non-empty, and any failure returns
     * null.
     */
    private static String parseChallenge(final String s) {
        DelimitedTokenizer delimitedtokenizer;
        if(!"mmca".equals((delimitedtokenizer = new DelimitedTokenizer(s, " "))
                          .nextToken()))
        {
            return null;
        }
        final String s1;
        if((s1 = delimitedtokenizer.nextToken()) == null) {
            return null;
        }
        String s2 = null;
        String s3 = null;
        final DelimitedTokenizer delimitedtokenizer1 = new DelimitedTokenizer(s1, ",");
        String s4;
        while((s4 = delimitedtokenizer1.nextToken()) != null)
        {
            final DelimitedTokenizer delimitedtokenizer2 = new DelimitedTokenizer(s4, "=");
            final String s5 = delimitedtokenizer2.nextToken();
            if("challenge".equals(s5)) {
                s2 = stripQuotes(delimitedtokenizer2.nextToken());
            }
            if("id".equals(s5)) {
                s3 = stripQuotes(delimitedtokenizer2.nextToken());
            }
        }
        if(!StringUtils.isNotEmpty(s2) || !StringUtils.isNotEmpty(s3)) {
            return null;
        }
        final byte abyte0[];
        if((abyte0 = buildCredentials(s2, s3)) != null) {
            return Base64Encoder.encodeToString(abyte0);
        }
        else {
            return null;
        }
    }
}
