/*
 * Encodes a byte array as standard Base64 text using '+', '/' and '=' padding. Each three-byte
 * group becomes four characters, and a final partial group is padded.
 */
package unnamed;

public final class Base64Encoder {

    /**
     * Index i holds the i-th character of A-Z, a-z, 0-9, '+', '/'; encode indexes it with a
     * six-bit value.
     */
    private static final byte[] ALPHABET;
    static {
        final byte[] alphabet = new byte[64];
        {
            int i = 0;
            for(byte b = 'A'; b <= 'Z'; ++b)
                alphabet[i++] = b;
            for(byte b = 'a'; b <= 'z'; ++b)
                alphabet[i++] = b;
            for(byte b = '0'; b <= '9'; ++b)
                alphabet[i++] = b;
            alphabet[i++] = '+';
            alphabet[i] = '/';
        }
        ALPHABET = alphabet;

        final byte[] lookup = new byte[0x7B];
        for(int i = 0; i < lookup.length; ++i)
            lookup[i] = -1;
        for(byte i = 0; i < ALPHABET.length; ++i)
            lookup[ALPHABET[i]] = i;
    }

    private Base64Encoder() {
    }

    private static String encode(final byte[] in, int index, final int count) {
        if(count < 0) {
            throw new IndexOutOfBoundsException();
        }
        final char[] out = new char[encodedLength(count)];
        int i = index;
        int j = 0;
        // r counts the 0, 1 or 2 bytes left after whole groups. For example, count 4 gives r 1:
        // the loop encodes bytes 0-2 and the tail writes two characters plus "==", for 8
        // characters in all.
        int r = count % 3;
        final int lim = (index + count) - r;
        while(i < lim) {
            final int n = ((in[i++] & 0xFF) << 16) | ((in[i++] & 0xFF) << 8) | ((in[i++] & 0xFF));
            out[j++] = (char) ALPHABET[n >>> 18];
            out[j++] = (char) ALPHABET[n >>> 12 & 0x3F];
            out[j++] = (char) ALPHABET[n >>> 6 & 0x3F];
            out[j++] = (char) ALPHABET[n & 0x3F];
        }
        if(r > 0) {
            int n = in[i] & 0xFF;
            out[j++] = (char) ALPHABET[n >>> 2];
            if(r == 1) {
                out[j++] = (char) ALPHABET[n << 4 & 0x3F];
                out[j++] = '=';
            }
            else {
                // With two tail bytes, the second character takes the first byte's low two bits
                // and the second byte's high four bits. The third character takes the second
                // byte's low four bits shifted left by two, and a single '=' follows.
                final int m = in[++i] & 0xFF;
                n = (n << 4) | (m >>> 4);
                final int k = (m << 2) & 0x3F;
                out[j++] = (char) ALPHABET[n & 0x3F];
                out[j++] = (char) ALPHABET[k];
            }
            out[j] = '=';
        }
        return new String(out);
    }

    public static String encodeToString(final byte[] buf) {
        return encode(buf, 0, buf.length);
    }

    private static int encodedLength(final int len) {
        // Rounds up to whole groups: 4 bytes gives (6/3)*4 = 8 characters.
        return ((len + 2) / 3) * 4;
    }
}
