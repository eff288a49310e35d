/*
 * Buffers incoming bytes into 4-byte blocks and passes each full block to processBlock, counting
 * every byte consumed. finish pads the data and hands its bit length to the subclass. Subclasses
 * supply the block, length and final-block steps, and reset clears the count and buffer between
 * messages.
 */
package unnamed;

public abstract class BlockDigest {
    private byte[] buffer = new byte[4];
    private int bufferLength = 0;
    private long byteCount;

    public final void updateByte(byte b) {
        buffer[bufferLength++] = b;

        if (bufferLength == buffer.length) {
            processBlock(buffer, 0);
            bufferLength = 0;
        }

        byteCount++;
    }

    public final void updateBytes(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public final void update(byte[] input, int offset, int length) {
        int offset2 = offset;
        int length2 = length;

        while ((bufferLength != 0) && (length2 > 0)) { // 先填满缓冲区中未满的块
            updateByte(input[offset2]);
            offset2++;
            length2--;
        }

        // Runs only while more than one block remains, so an exact last block still goes through
        // updateByte; e.g. 8 bytes left give one direct block, then 4 buffered bytes that fill and
        // flush the buffer.
        while (length2 > buffer.length) { // 整块直接处理
            processBlock(input, offset2);
            offset2 += buffer.length;
            length2 -= buffer.length;
            // processBlock is called directly here, bypassing updateByte, so the count has to be
            // advanced by hand.
            byteCount += buffer.length;
        }

        while (length2 > 0) {
            updateByte(input[offset2]);
            offset2++;
            length2--;
        }
    }

    public final void finish() {
        // The length is taken before the 0x80 byte and the zero padding are added, so it counts
        // only message bytes; e.g. 5 bytes give 40.
        long bitLength = (byteCount << 3);
        updateByte((byte) 128);

        while (bufferLength != 0) {
            updateByte((byte) 0);
        }

        writeLength(bitLength);
        processFinalBlock();
    }

    public void reset() {
        byteCount = 0;
        bufferLength = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    public abstract void processBlock(byte[] input, int offset);

    public abstract void writeLength(long bitLength);

    public abstract void processFinalBlock();
}
