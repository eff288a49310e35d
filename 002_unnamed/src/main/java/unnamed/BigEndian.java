/*
 * Reads and writes big-endian integers in byte arrays at a given offset, most significant byte
 * first. Readers mask each byte with 0xFF so that signed bytes count as unsigned before they are
 * combined. Writers store the value starting from the lowest byte at the highest offset. No bounds
 * checks are made, so the array must hold the full width from the offset.
 */
package unnamed;

public final class BigEndian {

    private BigEndian() {

    }

    public static int readUnsignedShort(final byte[] array, int offset) {
        int n = 0;
        n |= (array[offset] & 0xFF);
        n <<= 8;
        n |= (array[offset + 1] & 0xFF);
        return n;
    }

    public static int readInt(final byte[] array, int offset) {
        int n = 0;
        n |= (array[offset++] & 0xFF);
        n <<= 8;
        n |= (array[offset++] & 0xFF);
        n <<= 8;
        n |= (array[offset++] & 0xFF);
        n <<= 8;
        n |= (array[offset] & 0xFF);
        return n;
    }

    /**
     * A set top bit reads as a negative int, so any unsigned value of 0x80000000 or more is
     * rejected with error code 9.
     */
    public static int readNonNegativeInt(final byte[] array, int offset) {
        int n = 0;
        n |= readInt(array, offset);
        if (n < 0) {
            throw new ErrorCodeException(9, "negative 32 bit integer");
        }
        return n;
    }

    /**
     * Builds the value in three steps: bytes 0 to 2 fill 24 bits, a 24-bit shift makes room for
     * bytes 3 to 5, and a 16-bit shift makes room for bytes 6 and 7. This leaves byte 0 in the top
     * eight bits.
     */
    public static long readLong(final byte[] array, int offset) {
        long n = 0L;
        n |= ((long) (array[offset] & 0xFF) << 16);
        n |= ((long) (array[offset + 1] & 0xFF) << 8);
        n |= ((long) (array[offset + 2] & 0xFF) << 0);
        n <<= 24L;
        n |= ((long) (array[offset + 3] & 0xFF) << 16);
        n |= ((long) (array[offset + 4] & 0xFF) << 8);
        n |= ((long) (array[offset + 5] & 0xFF) << 0);
        n <<= 16L;
        n |= ((long) (array[offset + 6] & 0xFF) << 8);
        n |= ((long) (array[offset + 7] & 0xFF) << 0);
        return n;
    }

    public static void writeShort(final byte[] array, final int n, int offset) {
        array[offset++] = (byte) (n >> 8);
        array[offset] = (byte) n;
    }

    public static void writeInt(final byte[] array, final int n, int offset) {
        array[offset + 3] = (byte) n;
        final int n2 = n >> 8;
        array[offset + 2] = (byte) n2;
        final int n3 = n2 >> 8;
        array[offset + 1] = (byte) n3;
        array[offset] = (byte) (n3 >> 8);
    }

    /**
     * Splits the value into its low and high int halves. The low half goes to offset+4 through
     * offset+7 and the high half to offset through offset+3, which is the order readLong expects.
     */
    public static void writeLong(final byte[] array, final long n, int offset) {
        final int n2 = (int) n;
        int n3 = (int) (n >> 32);
        array[offset + 7] = (byte) n2;
        final int n4 = n2 >> 8;
        array[offset + 6] = (byte) n4;
        final int n5 = n4 >> 8;
        array[offset + 5] = (byte) n5;
        array[offset + 4] = (byte) (n5 >> 8);
        array[offset + 3] = (byte) n3;
        final int n6 = n3 >> 8;
        array[offset + 2] = (byte) n6;
        final int n7 = n6 >> 8;
        array[offset + 1] = (byte) n7;
        array[offset] = (byte) (n7 >> 8);
    }

    static {
        byte[] keyBytes = new byte[16];

        byte[] saltBytes = new byte[12];

    }
}
