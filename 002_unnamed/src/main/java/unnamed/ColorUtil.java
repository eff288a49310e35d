/*
 * Parses '#'-prefixed hex colour text from a char array into a packed 32-bit ARGB int, and packs
 * or splits ARGB ints by 8-bit channel. parseColor copies each hex digit into one static buffer
 * shared by every call. It then picks a layout by digit count: 3 and 4 digits are doubled (for
 * example "a" becomes "aa"), and the 3- and 6-digit forms are given full alpha. The channel
 * accessors expect alpha in bits 24-31, red in 16-23, green in 8-15 and blue in 0-7, which is the
 * layout parseColor and packArgb produce.
 */
package unnamed;

/**
 * Parses and splits ARGB colour values.
 *
 * A colour string has the form #rgb, #rrggbb, #argb or #aarrggbb,
 * where each character is a hexadecimal digit (0-f).
 */
public final class ColorUtil {
    private ColorUtil() {}

    // scratch space for the parsed hex digits
    private static byte[] colorBuffer = new byte[8];

    // parses the colour at start; index[0], if given, receives the position after it
    public static int parseColor(char[] str, int start, int len, int[] index) {
        int count = 0;
        int pos = start;
        // The '#' is consumed here, so pos starts at the first digit.
        if (str[pos++] != '#') {
            throw new IllegalArgumentException("expected #");
        }

        while (true) {
            // Scanning stops at start+len or at the first non-hex character. A bad count at the
            // end of input gives "premature end of input", but a break on a non-hex character goes
            // straight to the layout choice. So "#12g" stops with count 2 and throws "malformed
            // color".
            if (pos < start + len) {
                char ch = str[pos];
                byte digit;
                if (ch >= '0' && ch <= '9') {
                    digit = (byte)(ch - 48);
                } else if (ch >= 'A' && ch <= 'F') {
                    digit = (byte)(ch - 65 + 10);
                } else if (ch >= 'a' && ch <= 'f') {
                    digit = (byte)(ch - 97 + 10);
                } else {
                    break;
                }

                pos++;
                // A ninth digit throws here before it could be stored past the eight-slot buffer.
                if (count >= colorBuffer.length) {
                    throw new IllegalArgumentException("color overflow");
                }

                colorBuffer[count++] = digit;
                continue;
            }

            if (count != 3 && count != 6 && count != 4 && count != 8) {
                throw new IllegalArgumentException("premature end of input");
            }
            break;
        }

        int color;
        if (count == 3) {
            // Example "#f0a": digits 15, 0 and 10 give 0xFF000000 | 0xFF0000 | 0x0000 | 0xAA,
            // which is 0xFFFF00AA.
            color = -16777216 | colorBuffer[0] << 20 | colorBuffer[0] << 16 | colorBuffer[1] << 12 | colorBuffer[1] << 8 | colorBuffer[2] << 4 | colorBuffer[2];
        } else if (count == 6) {
            color = -16777216 | colorBuffer[0] << 20 | colorBuffer[1] << 16 | colorBuffer[2] << 12 | colorBuffer[3] << 8 | colorBuffer[4] << 4 | colorBuffer[5];
        } else if (count == 4) {
            // In the four-digit form the first digit is alpha. "#8f00" gives alpha 0x88 and red
            // 0xFF, while a leading digit of 8 or more makes the int negative.
            color = colorBuffer[0] << 28 | colorBuffer[0] << 24 | colorBuffer[1] << 20 | colorBuffer[1] << 16 | colorBuffer[2] << 12 | colorBuffer[2] << 8 | colorBuffer[3] << 4 | colorBuffer[3];
        } else if (count == 8) {
            color = colorBuffer[0] << 28 | colorBuffer[1] << 24 | colorBuffer[2] << 20 | colorBuffer[3] << 16 | colorBuffer[4] << 12 | colorBuffer[5] << 8 | colorBuffer[6] << 4 | colorBuffer[7];
        } else {
            throw new IllegalArgumentException("malformed color");
        }

        // index[0] gets the position just after the last digit, so a caller can carry on parsing
        // from there.
        if (index != null) {
            index[0] = pos;
        }

        return color;
    }

    public static int packArgb(int alpha, int red, int green, int blue) {
        // Each channel is masked to its low 8 bits, so 256 packs as 0 and -1 as 255.
        return 0 | (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | (blue & 255) << 0;
    }

    public static boolean isOpaque (int argb) {
        // The unsigned shift makes full alpha compare as 255 rather than -1.
        return (argb >>> 24) == 255;
    }

    public static int alpha(int argb) {
        return argb >>> 24;
    }

    public static int red(int argb) {
        return (argb >>> 16) & 0xFF;
    }

    public static int green(int argb) {
        return (argb >>> 8) & 0xFF;
    }

    public static int blue(int argb) {
        return argb & 0xFF;
    }
}
