package unnamed;

/**
 * Block cipher over 16-byte blocks for the "mmca" challenge answer, which runs it in output
 * feedback: the seed block is encrypted again and again and laid over the text.
 * Stand-in: neither the carrier's cipher nor its key is in this program (the key text is a
 * placeholder), so the block is enciphered as two 8-byte XTEA blocks chained one into the next,
 * under a 128-bit key folded from the given key bytes. Output feedback only needs the encrypting
 * direction, which is the only one done here.
 */
public final class BlockCipher {
    public static final int BLOCK_SIZE = 16;
    private static final int DELTA = 0x9E3779B9;
    private final int[] key = new int[4];

    public BlockCipher() {
    }

    /**
     * Key bytes are folded into the four key words in turn, so a key of any length is taken.
     */
    public final void init(boolean forEncryption, ImmutableBytes keyBytes) {
        byte[] data = keyBytes.data;
        for (int i = 0; i < 4; i++) {
            // All four words are cleared first, so calling init again does not mix the new key
            // with the old one.
            key[i] = 0;
        }
        for (int i = 0; i < data.length; i++) {
            // Bytes go to words 0 to 3, four at a time, and then wrap: byte 17 gives (17 >> 2) & 3
            // = 0, so it is folded into word 0 after that word is rotated left 8 bits.
            int word = (i >> 2) & 3;
            key[word] = (key[word] << 8 | key[word] >>> 24) ^ (data[i] & 0xFF);
        }
    }

    public final void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // The first 8-byte half is chained with zero, and the second half with the first half's
        // output.
        int chainHigh = 0;
        int chainLow = 0;
        // Each half is read before it is written, so in and out may be the same array at the same
        // offset.
        for (int part = 0; part < BLOCK_SIZE; part += 8) {
            int v0 = BigEndian.readInt(in, inOff + part) ^ chainHigh;
            int v1 = BigEndian.readInt(in, inOff + part + 4) ^ chainLow;
            int sum = 0;
            // In each of the 32 rounds, the key word is chosen by the low two bits of sum and then
            // by bits 11 and 12.
            for (int round = 0; round < 32; round++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
            chainHigh = v0;
            chainLow = v1;
            BigEndian.writeInt(out, v0, outOff + part);
            BigEndian.writeInt(out, v1, outOff + part + 4);
        }
    }
}
