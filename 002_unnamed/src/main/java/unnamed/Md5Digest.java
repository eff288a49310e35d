/*
 * Md5Digest packs input four bytes at a time into a sixteen-word buffer and compresses each full
 * buffer into a 128-bit state held in four ints. The BlockDigest base calls processBlock for input
 * words, writeLength once with the message's bit length, and processFinalBlock. digest() runs
 * finish(), writes the four state words out as 16 little-endian bytes, and then resets, so one
 * instance can hash message after message. reset() must run before the first word, which the
 * constructor does; afterwards the buffer and chaining state are shared mutable fields, so an
 * instance serves one message at a time.
 */
package unnamed;

public final class Md5Digest extends BlockDigest {
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;

	/**
	 * Holds the words of the block being filled, and blockIndex is the next free slot (0 to 16);
	 * unused words stay zero because every compression clears the array.
	 */
	private int[] block = new int[16];
	private int blockIndex;

	/**
	 * Chaining values loaded into stateA to stateD by reset(), so every digest starts from the
	 * same state.
	 */
	private static final int I_A = 0x67452301;
	private static final int I_B = 0xEFCDAB89;
	private static final int I_C = 0x98BADCFE;
	private static final int I_D = 0x10325476;

	public Md5Digest() {
		reset();
	}

	@Override
	public final void processBlock(final byte[] inputArray, final int inputOffset) {
		// Despite its name this consumes one word, not a block: four bytes at inputOffset become
		// an int with the first byte lowest, so bytes 01 02 03 04 give 0x04030201; inputOffset + 3
		// must be inside inputArray.
		block[blockIndex++] = (inputArray[inputOffset] & 0xFF) | ((inputArray[inputOffset + 1] & 0xFF) << 8) | ((inputArray[inputOffset + 2] & 0xFF) << 16) | ((inputArray[inputOffset + 3] & 0xFF) << 24);
		// The block is compressed only when all sixteen words are filled.
		if (blockIndex == 16) {
			processFinalBlock();
		}
	}

	@Override
	public final void writeLength(final long bitLength) {
		// The length takes the last two words of the block
		if (blockIndex > 16 - 2) {
			// With blockIndex at 15 or 16, word 14 or 15 already holds data, so that block is
			// compressed and cleared first; the length then goes into an otherwise zero block.
			processFinalBlock();
		}

		// The 64-bit length is split low word first, so a bitLength of 0x100000008 puts 8 in word
		// 14 and 1 in word 15.
		block[14] = (int)(bitLength);
		block[15] = (int)(bitLength >>> 32);
	}

	private static void writeIntLE(final int value, final byte[] outputArray, final int outputOffset) {
		outputArray[outputOffset] = (byte)(value);
		outputArray[outputOffset + 1] = (byte)(value >>> 8);
		outputArray[outputOffset + 2] = (byte)(value >>> 16);
		outputArray[outputOffset + 3] = (byte)(value >>> 24);
	}

	/**
	 * Returns the number of bytes written, always 16; outputArray needs 16 bytes free from
	 * outputOffset.
	 */
	private int writeDigest(final byte[] outputArray, final int outputOffset) {
		finish();

		writeIntLE(stateA, outputArray, outputOffset);
		writeIntLE(stateB, outputArray, outputOffset + 4);
		writeIntLE(stateC, outputArray, outputOffset + 8);
		writeIntLE(stateD, outputArray, outputOffset + 12);

		// Resetting after output leaves the instance ready for a new message without a separate
		// reset() call.
		reset();
		return 16;
	}

	public final byte[] digest() {
		final byte[] outputArray = new byte[16];
		writeDigest(outputArray, 0);
		return outputArray;
	}

	@Override
	public final void reset() {
		super.reset();

		stateA = I_A;
		stateB = I_B;
		stateC = I_C;
		stateD = I_D;

		blockIndex = 0;

		// Clearing the buffer matters because writeLength relies on unwritten words being zero.
		for (int i = 0; i != block.length; ++i) {
			block[i] = 0;
		}
	}

	private static int rotateLeft(final int dataValue, final int rotationAmount) {
		// Used with amounts from 4 to 23; the unsigned shift keeps the wrapped-in bits free of
		// sign extension.
		return (dataValue << rotationAmount) | (dataValue >>> (32 - rotationAmount));
	}

	private static int roundF(final int x, final int y, final int z) {
		// Takes y's bit where x has a 1 and z's bit where x has a 0, so x=1100, y=1010, z=0110
		// gives 1010.
		return (x & y) | ((~x) & z);
	}

	private static int roundG(final int x, final int y, final int z) {
		// Takes x's bit where z has a 1 and y's bit where z has a 0.
		return (x & z) | (y & (~z));
	}

	private static int roundH(final int x, final int y, final int z) {
		return x ^ y ^ z;
	}

	private static int roundI(final int x, final int y, final int z) {
		return y ^ (x | (~z));
	}

	@Override
	public final void processFinalBlock() {
		// The steps work on local copies so the state fields keep the chaining values until they
		// are added back at the end.
		int a = stateA;
		int b = stateB;
		int c = stateC;
		int d = stateD;

		// Each of the 64 steps adds a round function of the other three registers, one block word
		// and a fixed constant, rotates, then adds the neighbour register; int overflow gives the
		// wrapping 32-bit sums. Rotations cycle 7,12,17,22 in this group of sixteen, and words are
		// read in order 0 to 15.
		a = rotateLeft((a + roundF(b, c, d) + block[0] - 0x28955B88), 7) + b;
		d = rotateLeft((d + roundF(a, b, c) + block[1] - 0x173848AA), 12) + a;
		c = rotateLeft((c + roundF(d, a, b) + block[2] + 0x242070DB), 17) + d;
		b = rotateLeft((b + roundF(c, d, a) + block[3] - 0x3E423112), 22) + c;
		a = rotateLeft((a + roundF(b, c, d) + block[4] - 0x0A83F051), 7) + b;
		d = rotateLeft((d + roundF(a, b, c) + block[5] + 0x4787C62A), 12) + a;
		c = rotateLeft((c + roundF(d, a, b) + block[6] - 0x57CFB9ED), 17) + d;
		b = rotateLeft((b + roundF(c, d, a) + block[7] - 0x02B96AFF), 22) + c;
		a = rotateLeft((a + roundF(b, c, d) + block[8] + 0x698098D8), 7) + b;
		d = rotateLeft((d + roundF(a, b, c) + block[9] - 0x74BB0851), 12) + a;
		c = rotateLeft((c + roundF(d, a, b) + block[10] - 0x0000A44F), 17) + d;
		b = rotateLeft((b + roundF(c, d, a) + block[11] - 0x76A32842), 22) + c;
		a = rotateLeft((a + roundF(b, c, d) + block[12] + 0x6B901122), 7) + b;
		d = rotateLeft((d + roundF(a, b, c) + block[13] - 0x02678E6D), 12) + a;
		c = rotateLeft((c + roundF(d, a, b) + block[14] - 0x5986BC72), 17) + d;
		b = rotateLeft((b + roundF(c, d, a) + block[15] + 0x49B40821), 22) + c;
		// The second group reads words starting at 1 and stepping by 5 modulo 16 (1, 6, 11, 0,
		// ...), with rotations 5, 9, 14, 20.
		a = rotateLeft((a + roundG(b, c, d) + block[1] - 0x09E1DA9E), 5) + b;
		d = rotateLeft((d + roundG(a, b, c) + block[6] - 0x3FBF4CC0), 9) + a;
		c = rotateLeft((c + roundG(d, a, b) + block[11] + 0x265E5A51), 14) + d;
		b = rotateLeft((b + roundG(c, d, a) + block[0] - 0x16493856), 20) + c;
		a = rotateLeft((a + roundG(b, c, d) + block[5] - 0x29D0EFA3), 5) + b;
		d = rotateLeft((d + roundG(a, b, c) + block[10] + 0x02441453), 9) + a;
		c = rotateLeft((c + roundG(d, a, b) + block[15] - 0x275E197F), 14) + d;
		b = rotateLeft((b + roundG(c, d, a) + block[4] - 0x182C0438), 20) + c;
		a = rotateLeft((a + roundG(b, c, d) + block[9] + 0x21E1CDE6), 5) + b;
		d = rotateLeft((d + roundG(a, b, c) + block[14] - 0x3CC8F82A), 9) + a;
		c = rotateLeft((c + roundG(d, a, b) + block[3] - 0x0B2AF279), 14) + d;
		b = rotateLeft((b + roundG(c, d, a) + block[8] + 0x455A14ED), 20) + c;
		a = rotateLeft((a + roundG(b, c, d) + block[13] - 0x561C16FB), 5) + b;
		d = rotateLeft((d + roundG(a, b, c) + block[2] - 0x03105C08), 9) + a;
		c = rotateLeft((c + roundG(d, a, b) + block[7] + 0x676F02D9), 14) + d;
		b = rotateLeft((b + roundG(c, d, a) + block[12] - 0x72D5B376), 20) + c;
		// The third group starts at word 5 and steps by 3 (5, 8, 11, 14, 1, ...), with rotations
		// 4, 11, 16, 23.
		a = rotateLeft((a + roundH(b, c, d) + block[5] - 0x0005C6BE), 4) + b;
		d = rotateLeft((d + roundH(a, b, c) + block[8] - 0x788E097F), 11) + a;
		c = rotateLeft((c + roundH(d, a, b) + block[11] + 0x6D9D6122), 16) + d;
		b = rotateLeft((b + roundH(c, d, a) + block[14] - 0x021AC7F4), 23) + c;
		a = rotateLeft((a + roundH(b, c, d) + block[1] - 0x5B4115BC), 4) + b;
		d = rotateLeft((d + roundH(a, b, c) + block[4] + 0x4BDECFA9), 11) + a;
		c = rotateLeft((c + roundH(d, a, b) + block[7] - 0x0944B4A0), 16) + d;
		b = rotateLeft((b + roundH(c, d, a) + block[10] - 0x41404390), 23) + c;
		a = rotateLeft((a + roundH(b, c, d) + block[13] + 0x289B7EC6), 4) + b;
		d = rotateLeft((d + roundH(a, b, c) + block[0] - 0x155ED806), 11) + a;
		c = rotateLeft((c + roundH(d, a, b) + block[3] - 0x2B10CF7B), 16) + d;
		b = rotateLeft((b + roundH(c, d, a) + block[6] + 0x04881D05), 23) + c;
		a = rotateLeft((a + roundH(b, c, d) + block[9] - 0x262B2FC7), 4) + b;
		d = rotateLeft((d + roundH(a, b, c) + block[12] - 0x1924661B), 11) + a;
		c = rotateLeft((c + roundH(d, a, b) + block[15] + 0x1FA27CF8), 16) + d;
		b = rotateLeft((b + roundH(c, d, a) + block[2] - 0x3B53A99B), 23) + c;
		// The fourth group starts at word 0 and steps by 7 (0, 7, 14, 5, ...), with rotations 6,
		// 10, 15, 21.
		a = rotateLeft((a + roundI(b, c, d) + block[0] - 0x0BD6DDBC), 6) + b;
		d = rotateLeft((d + roundI(a, b, c) + block[7] + 0x432AFF97), 10) + a;
		c = rotateLeft((c + roundI(d, a, b) + block[14] - 0x546BDC59), 15) + d;
		b = rotateLeft((b + roundI(c, d, a) + block[5] - 0x036C5FC7), 21) + c;
		a = rotateLeft((a + roundI(b, c, d) + block[12] + 0x655B59C3), 6) + b;
		d = rotateLeft((d + roundI(a, b, c) + block[3] - 0x70F3336E), 10) + a;
		c = rotateLeft((c + roundI(d, a, b) + block[10] - 0x00100B83), 15) + d;
		b = rotateLeft((b + roundI(c, d, a) + block[1] - 0x7A7BA22F), 21) + c;
		a = rotateLeft((a + roundI(b, c, d) + block[8] + 0x6FA87E4F), 6) + b;
		d = rotateLeft((d + roundI(a, b, c) + block[15] - 0x01D31920), 10) + a;
		c = rotateLeft((c + roundI(d, a, b) + block[6] - 0x5CFEBCEC), 15) + d;
		b = rotateLeft((b + roundI(c, d, a) + block[13] + 0x4E0811A1), 21) + c;
		a = rotateLeft((a + roundI(b, c, d) + block[4] - 0x08AC817E), 6) + b;
		d = rotateLeft((d + roundI(a, b, c) + block[11] - 0x42C50DCB), 10) + a;
		c = rotateLeft((c + roundI(d, a, b) + block[2] + 0x2AD7D2BB), 15) + d;
		b = rotateLeft((b + roundI(c, d, a) + block[9] - 0x14792C6F), 21) + c;

		stateA += a;
		stateB += b;
		stateC += c;
		stateD += d;

		// Resetting the index and zeroing the words starts the next block empty, so no leftover
		// words carry over into it.
		blockIndex = 0;
		for (int i = 0; i != block.length; ++i) {
			block[i] = 0;
		}
	}
}
