/*
 * Reads a chunk header at a file offset and passes the chunk length to the subclass's readBody. A
 * negative offset skips both reads.
 */
package unnamed;

import java.io.IOException;

public abstract class ChunkReader {
    public final RandomAccessReader file;
    public final int chunkType;
    private int offset;
    private int limit;
    private int chunkLength;

    /**
     * readBody runs inside this constructor, before any subclass field initialisers, so it can
     * rely only on the state set here.
     */
    public ChunkReader(RandomAccessReader file, int offset, int limit, int chunkType)
            throws IOException {
        this.chunkType = chunkType;
        this.file = file;
        this.offset = offset;
        this.limit = limit;

        if (offset > -1) {
            this.readHeader(chunkType);
            this.readBody(this.chunkLength);
        }
    }

    /**
     * The length is 3 bytes for type 2 and 4 bytes otherwise, decoded by ByteUtil with a bits
     * value of 7 for types above 3 and 8 otherwise. Types above 2 skip two more bytes. The length
     * is then clamped to the bytes left before limit; for example, limit 100, position 94 and
     * length 10 give 6.
     */
    private void readHeader(int charType) throws IOException {
        int bits = charType > 3 ? 7 : 8;
        byte[] buffer;
        int usedBytes;

        file.seek(this.offset);

        buffer = new byte[4];
        usedBytes = (charType == 2) ? 3 : 4;

        file.readFully(buffer, 0, usedBytes);
        this.chunkLength = ByteUtil.bytesToInt(buffer, 0, usedBytes, bits);

        if (charType > 2) { // two further header bytes follow the length
            file.readFully(buffer, 0, 2);
        }

        int remaining;
        if ((remaining = this.limit - this.file.position) < this.chunkLength) {
            this.chunkLength = remaining;
        }

    }

    public abstract void readBody(int length) throws IOException;
}
