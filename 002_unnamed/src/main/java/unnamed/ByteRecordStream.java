/*
 * Each write appends a field to the codec's buffer as a 2-byte index, a 1-byte type code and the
 * value. The first typed read decodes the whole buffer once into a table keyed by field index, and
 * every later read is a lookup in that table. Integers of every width decode to Long, so a field
 * written as a byte or int can be read with any of the integer readers and is then narrowed by a
 * cast. A stored type that does not match the reader's type gives the default instead of an error.
 * Writes made after the first read do not reach the cached table.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Tagged record format (tag 2): after the tag byte, each written field is stored as its index
 * (short), a value type (byte) and the value. Fields can be read in any order; a field that was
 * not written reads as the given default, and a null string or array is not written at all.
 */
public final class ByteRecordStream extends ValueCodec {
    /**
     * These codes follow each field's index. readValue switches on them, and any other code ends
     * the read with an IOException.
     */
    private static final int TYPE_INT = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_BYTE = 3;
    private static final int TYPE_BOOLEAN = 4;
    private static final int TYPE_STRING = 5;
    private static final int TYPE_BYTES = 6;
    private static final int TYPE_STRINGS = 7;
    private static final int TYPE_INTS = 8;
    private static final int TYPE_LONGS = 9;

    /**
     * Field index to decoded value, built on the first read.
     */
    private Hashtable fields;

    /**
     * For writing; the tag byte goes first so that createCoder recognizes the bytes later.
     */
    public ByteRecordStream() {
        // The tag is assigned before writeTag runs, so the byte that writeTag puts first is this
        // tag.
        this.tag = 2;
        writeTag();
    }

    /**
     * For reading bytes that start with the tag byte.
     */
    public ByteRecordStream(byte[] data) {
        super(data);
        this.tag = 2;
    }

    public final boolean isDefined() {
        return true;
    }

    private Object field(int index) throws IOException {
        if (fields == null) {
            Hashtable table = new Hashtable();
            // The buffer is rewound and the tag byte is skipped, so the table covers every field
            // no matter where the buffer stood before.
            buffer.seek(0);
            skipByte();
            // Fields are read until the buffer is exhausted. If an index occurs twice, the later
            // put replaces the earlier value.
            while (buffer.available() > 0) {
                int fieldIndex = buffer.readShort();
                table.put(new Integer(fieldIndex), readValue(buffer.readByte()));
            }
            fields = table;
        }
        // An index that was never written returns null here. Each typed reader then fails its
        // instanceof test and returns the caller's default.
        return fields.get(new Integer(index));
    }

    private Object readValue(int type) throws IOException {
        switch (type) {
            case TYPE_INT:
                // Int and byte values are boxed as Long, the same as longs, so all integer reads
                // go through readNumber. For example, writeByte(3, (byte) -5) reads back as -5
                // through readInt(3, 0).
                return new Long(buffer.readInt());
            case TYPE_LONG:
                return new Long(buffer.readLong());
            case TYPE_BYTE:
                return new Long(buffer.readByte());
            case TYPE_BOOLEAN:
                return buffer.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case TYPE_STRING:
                return buffer.readUTF();
            case TYPE_BYTES: {
                // Byte arrays carry an int length. String, int and long arrays carry a short count
                // instead, matching their writers.
                byte[] bytes = new byte[buffer.readInt()];
                buffer.readFully(bytes);
                return bytes;
            }
            case TYPE_STRINGS: {
                String[] strings = new String[buffer.readShort()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = buffer.readUTF();
                }
                return strings;
            }
            case TYPE_INTS: {
                int[] ints = new int[buffer.readShort()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = buffer.readInt();
                }
                return ints;
            }
            case TYPE_LONGS: {
                long[] longs = new long[buffer.readShort()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = buffer.readLong();
                }
                return longs;
            }
            default:
                throw new IOException("unknown field type");
        }
    }

    private long readNumber(int index, long defaultValue) throws IOException {
        Object value = field(index);
        // Any non-Long value at this index yields the default. For example, readInt(4, 7) on a
        // field written with writeString returns 7.
        return value instanceof Long ? ((Long) value).longValue() : defaultValue;
    }

    public final long readLong(int index, long defaultValue) throws IOException {
        return readNumber(index, defaultValue);
    }

    public final byte readByte(int index, byte defaultValue) throws IOException {
        // The cast keeps only the low byte. A stored long of 300 (0x12C) comes back as 44 (0x2C).
        return (byte) readNumber(index, defaultValue);
    }

    public final int readInt(int index, int defaultValue) throws IOException {
        return (int) readNumber(index, defaultValue);
    }

    public final short readShort(int index, int defaultValue) throws IOException {
        return (short) readNumber(index, defaultValue);
    }

    public final String readString(int index, String defaultValue) throws IOException {
        Object value = field(index);
        return value instanceof String ? (String) value : defaultValue;
    }

    public final boolean readBoolean(int index, boolean defaultValue) throws IOException {
        Object value = field(index);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

    public final byte[] readBytes(int index, byte[] defaultValue) throws IOException {
        Object value = field(index);
        return value instanceof byte[] ? (byte[]) value : defaultValue;
    }

    public final String[] readStrings(int index, String[] defaultValue) throws IOException {
        Object value = field(index);
        return value instanceof String[] ? (String[]) value : defaultValue;
    }

    public final int[] readInts(int index, int[] defaultValue) throws IOException {
        Object value = field(index);
        return value instanceof int[] ? (int[]) value : defaultValue;
    }

    public final long[] readLongs(int index, long[] defaultValue) throws IOException {
        Object value = field(index);
        return value instanceof long[] ? (long[]) value : defaultValue;
    }

    /**
     * The 3-byte header written here is read back in field() by readShort and then readByte, so
     * the two must stay in the same order.
     */
    private void writeHeader(int index, int type) {
        buffer.writeShort(index);
        buffer.writeByte(type);
    }

    public final void writeInt(int index, int value) {
        writeHeader(index, TYPE_INT);
        buffer.writeInt(value);
    }

    public final void writeLong(int index, long value) {
        writeHeader(index, TYPE_LONG);
        buffer.writeLong(value);
    }

    public final void writeByte(int index, byte value) {
        writeHeader(index, TYPE_BYTE);
        buffer.writeByte(value);
    }

    public final void writeBoolean(int index, boolean value) {
        writeHeader(index, TYPE_BOOLEAN);
        buffer.writeBoolean(value);
    }

    public final void writeString(int index, String value) {
        if (value != null) {
            writeHeader(index, TYPE_STRING);
            buffer.writeUTF(value);
        }
    }

    public final void writeBytes(int index, byte[] value) {
        if (value != null) {
            writeHeader(index, TYPE_BYTES);
            // The int length comes before the raw bytes, and readValue uses it to size the array
            // before readFully.
            buffer.writeInt(value.length);
            buffer.write(value);
        }
    }

    /**
     * Stored like writeBytes, so the field reads back with readBytes.
     */
    public final void writeBuffer(int index, ByteStream value) {
        if (value != null) {
            writeBytes(index, value.toByteArray());
        }
    }

    public final void writeStrings(int index, String[] values) {
        if (values != null) {
            writeHeader(index, TYPE_STRINGS);
            // A short count precedes the elements, each written by writeUTF, and readValue reads
            // them back in the same order.
            buffer.writeShort(values.length);
            for (int i = 0; i < values.length; i++) {
                buffer.writeUTF(values[i]);
            }
        }
    }

    public final void writeInts(int index, int[] values) {
        if (values != null) {
            writeHeader(index, TYPE_INTS);
            buffer.writeShort(values.length);
            for (int i = 0; i < values.length; i++) {
                buffer.writeInt(values[i]);
            }
        }
    }

    public final void writeLongs(int index, long[] values) {
        if (values != null) {
            writeHeader(index, TYPE_LONGS);
            buffer.writeShort(values.length);
            for (int i = 0; i < values.length; i++) {
                buffer.writeLong(values[i]);
            }
        }
    }
}
