/*
 * Writes and reads values in sequence on the inherited buffer. Every attributeId and defaultValue
 * argument is ignored, so fields are identified only by their position. A reader must therefore
 * call the matching read methods in exactly the order the writer called the write methods. Arrays
 * are framed with a leading count: byte arrays and buffers use an int count, while string, int and
 * long arrays use a short count.
 */
package unnamed;

import java.io.IOException;

/**
 * RecordMap method implementations that access a ByteStream.
 */
public final class BinaryStream extends ValueCodec {

    public BinaryStream() {
        this.tag = 0;
    }
    
    /**
     * Prepare for loading from a byte array.
     * @param bytes the data to load from
     */
    public BinaryStream(byte[] bytes) {
        // The bytes are handed to ValueCodec for loading; both constructors then set tag to 0.
        super(bytes);
        this.tag = 0;
    }
    
    /**
     * Returns false in every case; nothing here can tell whether a given attribute id was stored.
     */
    public final boolean isDefined() {
        return false;
    }
    
    /**
     * The next value is read whatever attribute is asked for, and defaultValue is never returned,
     * so a field skipped or misordered by the writer shifts every later read.
     */
    public final int readInt(int attributeId, int defaultValue) throws IOException {
        return buffer.readInt();
    }
    
    public final short readShort(int attributeId, int defaultValue) throws IOException {
        return buffer.readShort();
    }
    
    public final long readLong(int attributeId, long defaultValue) throws IOException {
        return buffer.readLong();
    }
    
    public final String readString(int attributeId, String defaultValue) throws IOException {
        return buffer.readUTF();
    }
    
    public final byte readByte(int attributeId, byte defaultValue) throws IOException {
        return buffer.readByte();
    }
    
    public final boolean readBoolean(int attributeId, boolean defaultValue) throws IOException {
        return buffer.readBoolean();
    }
    
    public final void writeString(int attributeId, String value) {
        buffer.writeUTF(value);
    }
    
    public final void writeInt(int attributeId, int value) {
        buffer.writeInt(value);
    }
    
    public final void writeByte(int attributeId, byte value) {
        buffer.writeByte(value);
    }
    
    public final void writeLong(int attributeId, long value) {
        buffer.writeLong(value);
    }
    
    public final void writeBoolean(int attributeId, boolean value) {
        buffer.writeBoolean(value);
    }
    
    /**
     * Paired with readBytes, which reads the int length back and then that many bytes.
     */
    public final void writeBytes(int attributeId, byte[] value) {
        // Write the length, followed by the buffer
        buffer.writeInt(value.length);
        buffer.write(value);
    }
    
    /**
     * value.count is written as the prefix, so it must equal the number of bytes append copies, or
     * readBytes will read past or short of the data. A buffer written here can be read back with
     * readBytes.
     */
    public final void writeBuffer(int attributeId, ByteStream value) {
        // Write the length, followed by the buffer
        buffer.writeInt(value.count);
        buffer.append(value);
    }
    
    /**
     * Example: writeBytes of {1, 2, 3} stores the int 3 and then the three bytes; this reads 3,
     * allocates three bytes and fills them with readFully.
     */
    public final byte[] readBytes(int attributeId, byte[] defaultValue) throws IOException {
        int size = buffer.readInt();
        byte[] buf = new byte[size];
        buffer.readFully(buf);
        return buf;
    }
    
    /**
     * The count here is a short, not an int as in readBytes, so the matching writer must be
     * writeStrings and not a byte-array writer.
     */
    public final String[] readStrings(int attributeId, String[] defaultValue) throws IOException {
        int size = buffer.readShort();
        String[] values = new String[size];
        for (int i = 0; i < size; ++i) {
            values[i] = buffer.readUTF();
        }
        return values;
    }
    
    public final void writeStrings(int attributeId, String[] values) {
        // Write the length, followed by the string values
        buffer.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            buffer.writeUTF(values[i]);
        }
    }
    
    public final void writeInts(int attributeId, int[] values) {
        // Write the length, followed by the values
        buffer.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            buffer.writeInt(values[i]);
        }
    }
    
    public final int[] readInts(int attributeId, int[] defaultValue) throws IOException {
        int size = buffer.readShort();
        int[] values = new int[size];
        for (int i = 0; i < size; ++i) {
            values[i] = buffer.readInt();
        }
        return values;
    }
    
    public final void writeLongs(int attributeId, long[] values) {
        // Write the length, followed by the values
        buffer.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            buffer.writeLong(values[i]);
        }
    }
    
    public final long[] readLongs(int attributeId, long[] defaultValue) throws IOException {
        int size = buffer.readShort();
        long[] values = new long[size];
        for (int i = 0; i < size; ++i) {
            values[i] = buffer.readLong();
        }
        return values;
    }
}
