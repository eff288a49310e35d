/*
 * Stream subclass that reads a resource through a byte buffer. The first two constructors record
 * the type and let GameSprite.openStream set up the stream, with the given buffer size or 1024.
 * The third builds a path from the name with '/' and '.' pieces and seeks to 0. If a stream
 * opened, it reads two ints as a block size and a total size, sets the buffer bounds from them and
 * seeks back to 0.
 */
import java.io.InputStream;

public final class ResourceReader extends Stream
{
    public Bytes state;
    public int bufferSize;
    public int bufferPos;
    public int bufferEnd;
    public boolean eof;
    public byte type;
    public byte[] header;
    public InputStream stream;
    public boolean opened;
    public byte[] buffer;
    public int offset;
    public int length;
    public byte lastByte;
    
    public ResourceReader(final Bytes bytes, final byte mode, final int bufferSize, final int type) {
        this.type = (byte)type;
        GameSprite.openStream(bytes, mode, bufferSize, true, this);
    }
    
    public ResourceReader(final Bytes bytes, final byte mode, final int type) {
        this.type = (byte)type;
        GameSprite.openStream(bytes, mode, 1024, true, this);
    }
    
    public ResourceReader(final Bytes bytes, final int type) {
        this.type = (byte)type;
        this.header = new byte[4];
        final Bytes state = new Bytes();
        this.state = state;
        final Bytes slash = GameSprite.makeBytes((byte) '/');
        final Bytes path = Board.copyBytes(bytes.data, slash);
        GameSprite.copyTo(Board.copyBytes(GameSprite.makeBytes((byte) '.').data, path), state);
        GameSprite.seek(0, this);
        if (this.stream != null) {
            // 4096 is set before the header ints are read, then replaced by the values read.
            final int bufferSize = 4096;
            this.length = bufferSize;
            this.bufferSize = bufferSize;
            final int blockSize = Board.readInt(this);
            final int totalSize = Board.readInt(this);
            // Adds 8 to bufferPos, the size of the two ints just read.
            this.bufferPos += 8;
            // Uses the block size when it is nonzero and no larger than the total, and the total
            // otherwise. Example: block 512 and total 2000 give 512; block 0 gives 2000.
            final int lengthVal = (blockSize != 0 && totalSize >= blockSize) ? blockSize : totalSize;
            this.bufferSize = lengthVal;
            this.length = totalSize;
            this.bufferEnd = lengthVal;
            Board.seekStream(0, this);
        }
    }
}
