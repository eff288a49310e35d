/*
 * Serves as the base for field-indexed codecs that read and write typed values, with defaults,
 * over a ByteStream buffer. createCoder picks the concrete codec from the first byte of the data,
 * and writeTag writes the marker byte that this choice checks.
 */
package unnamed;

import java.io.IOException;

public abstract class ValueCodec {
    public final ByteStream buffer;
    public int tag;
    
    public ValueCodec() {
        this.buffer = new ByteStream();
    }

    public ValueCodec(final byte[] data) {
        this.buffer = new ByteStream(data);
    }

    public static ValueCodec createCoder(final byte[] data) throws IOException {
        // Empty data gives an empty BinaryStream.
        if (data.length==0) {
            return new BinaryStream();
        }
        // A clear high bit means plain BinaryStream data. With the high bit set, the low seven
        // bits name the coder, and only 2, meaning ByteRecordStream, is known. For example, a
        // first byte of 0x82 selects ByteRecordStream and 0x85 throws IOException.
        switch (((byte) (data[0] & 0x80))) {
            case 0:
                return new BinaryStream(data);
        }
        switch ((byte) (data[0] & 0x7f)) {
            case 2:
                return new ByteRecordStream(data);
            default:
                throw new IOException("unknown coder");
        }
    }

    public static int bytesForBits(int distinctValues) {
        // Rounds up to whole bytes: 9 gives 2, 8 gives 1, and 0 gives 0.
        return (distinctValues + 7) / 8;
    }

    public abstract long readLong(final int fieldIndex, final long defaultValue) throws IOException;

    public abstract byte readByte(final int fieldIndex, final byte defaultValue) throws IOException;

    public abstract int readInt(final int fieldIndex, final int defaultValue) throws IOException;

    public abstract short readShort(final int fieldIndex, final int defaultValue) throws IOException;    
    
    public abstract String readString(int index, String defaultValue) throws IOException;

    public abstract boolean readBoolean(int index, boolean defaultValue) throws IOException;

    public abstract boolean isDefined();

    public abstract void writeString(int index, String value);

    public abstract void writeBoolean(int index, boolean value);

    public abstract void writeInt(int index, int value);

    public abstract void writeByte(int index, byte value);

    public abstract void writeLong(int index, long value);

    public final byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    public final void writeTag() {
        // Sets the high bit on the tag so that createCoder reads the byte as a coder marker rather
        // than as BinaryStream data.
        this.buffer.writeByte(this.tag | 0x80);
    }

    public final void skipByte() throws IOException {
        this.buffer.readByte();
    }

    public abstract void writeBytes(int index, byte[] value);

    public abstract void writeBuffer(int index, ByteStream value);

    public abstract byte[] readBytes(int index, byte[] defaultValue) throws IOException;

    public abstract String[] readStrings(int index, String[] defaultValue) throws IOException;

    public abstract void writeStrings(int index, String[] values);

    public abstract void writeInts(int index, int[] values);

    public abstract void writeLongs(int index, long[] values);

    public abstract int[] readInts(int index, int[] defaultValue) throws IOException;

    public abstract long[] readLongs(int index, long[] defaultValue) throws IOException;
}
