/*
 * Growable in-memory byte buffer with one cursor, pos, shared by reads and writes, and a content
 * size, count, that writes never lower. Every writer goes through ensureCapacity, which grows the
 * backing array and lifts count. Values are then stored big-endian through BigEndian, or as
 * modified UTF-8 after a two-byte length. Readers check against count and throw EOFException. The
 * buffer can also fill itself from an InputStream and hand its first count bytes to a record
 * store, FileStore, OutputStream or string. toByteArray and toByteArrayInputStream give away the
 * backing array and null it, so no method that touches the array can be used after them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ByteStream {
    /**
     * Backing array; its length is the capacity, and only its first count bytes are content.
     */
    private byte[] data;
    /**
     * Content size, raised by writes that run past the end and set directly by setSize.
     */
    public int count;
    /**
     * Shared read/write cursor, kept between 0 and count by seek and setSize.
     */
    public int pos;

    public ByteStream() {
        data = StringUtils.EMPTY_BYTES;
    }

    public ByteStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        data = size == 0 ? StringUtils.EMPTY_BYTES : new byte[size];
    }

    /**
     * Wraps the given array without copying, with count at its full length and pos 0, so it is
     * ready to read; writes at pos change the caller's array until growth replaces it.
     */
    public ByteStream(byte[] bytes) {
        this(bytes, bytes.length);
    }

    private ByteStream(byte[] data, int count) {
        this.data = data;
        this.count = count;
    }

    /**
     * pos equal to count is allowed and leaves nothing to read.
     */
    public final void seek(int pos) {
        if (pos < 0 || pos > count) {
            throw new IndexOutOfBoundsException();
        }
        this.pos = pos;
    }

    /**
     * Growing keeps the existing bytes; shrinking pulls pos back so it stays within the new size.
     */
    public final void setSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        ensureCapacity(size);
        count = size;
        if (pos > size) {
            pos = size;
        }
    }

    /**
     * Makes room for needed bytes and raises count to needed, so callers never adjust count
     * themselves. Example: capacity 8, count 8, needed 9 gives a 16-byte array, while needed 40
     * from capacity 8 gives exactly 40.
     */
    private void ensureCapacity(int needed) {
        if (needed <= count) {
            return;
        }
        int length = data.length;
        if (needed > length) {
            byte[] grown = new byte[Math.max(length << 1, needed)];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        count = needed;
    }

    public final void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    /**
     * Writes at pos, overwriting content already there and extending count only when the write
     * runs past it.
     */
    public final void write(byte[] bytes, int off, int len) {
        if (off < 0 || len < 0 || off + len > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        int newPos = pos + len;
        ensureCapacity(newPos);
        System.arraycopy(bytes, off, data, pos, len);
        pos = newPos;
    }

    /**
     * Copies the other stream's first count bytes regardless of its pos.
     */
    public final void append(ByteStream other) {
        write(other.data, 0, other.count);
    }

    public final void write(int value) {
        int newPos = pos + 1;
        ensureCapacity(newPos);
        data[pos] = (byte) value;
        pos = newPos;
    }

    public final void writeByte(int value) {
        write(value);
    }

    public final void writeBoolean(boolean value) {
        write(value ? 1 : 0);
    }

    public final void writeInt(int value) {
        int newPos = pos + 4;
        ensureCapacity(newPos);
        BigEndian.writeInt(data, value, pos);
        pos = newPos;
    }

    public final void writeShort(int value) {
        int newPos = pos + 2;
        ensureCapacity(newPos);
        BigEndian.writeShort(data, value, pos);
        pos = newPos;
    }

    public final void writeLong(long value) {
        int newPos = pos + 8;
        ensureCapacity(newPos);
        BigEndian.writeLong(data, value, pos);
        pos = newPos;
    }

    /**
     * The first pass sizes the encoding: characters 1 to 127 take one byte, 0 and 128 to 2047 take
     * two, and the rest take three. For example "aé€" needs 1 + 2 + 3 = 6 bytes plus the 2-byte
     * prefix.
     */
    public final void writeUTF(String text) {
        int length = text.length();
        int utfLen = length;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == 0 || ch >= 128) {
                utfLen += ch < 2048 ? 1 : 2;
            }
        }
        // The prefix is an unsigned 16-bit length, so longer encodings are rejected before
        // anything is written.
        if (utfLen > 65535) {
            throw new IllegalArgumentException();
        }
        int p = pos;
        int newPos = p + utfLen + 2;
        ensureCapacity(newPos);
        pos = newPos;
        byte[] bs = data;
        bs[p++] = (byte) (utfLen >> 8);
        bs[p++] = (byte) utfLen;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Zero fails this test and goes to the two-byte form, producing 0xC0 0x80 instead of a
            // zero byte.
            if (ch > 0 && ch < 128) {
                bs[p++] = (byte) ch;
            } else if (ch < 2048) {
                bs[p++] = (byte) (192 | (31 & (ch >> 6)));
                bs[p++] = (byte) (128 | (63 & ch));
            } else {
                bs[p++] = (byte) (224 | (15 & (ch >> 12)));
                bs[p++] = (byte) (128 | (63 & (ch >> 6)));
                bs[p++] = (byte) (128 | (63 & ch));
            }
        }
    }

    /**
     * Stores only the low eight bits of each character, one byte per character.
     */
    public final void writeAscii(String text) {
        int p = pos;
        int length = text.length();
        int newPos = p + length;
        ensureCapacity(newPos);
        byte[] bs = data;
        for (int i = 0; i < length; i++) {
            bs[p++] = (byte) text.charAt(i);
        }
        pos = newPos;
    }

    /**
     * Reads exactly len bytes from the stream into the buffer at pos, and treats a read result of
     * zero or less as end of stream. The finally block keeps whatever arrived, so after an
     * EOFException pos and count cover the partial data.
     */
    public final void readExactly(InputStream stream, int len) throws IOException {
        int oldCount = count;
        int p = pos;
        try {
            ensureCapacity(p + len);
            byte[] bs = data;
            int remaining = len;
            while (remaining > 0) {
                int read = stream.read(bs, p, remaining);
                if (read <= 0) {
                    throw new EOFException();
                }
                p += read;
                remaining -= read;
            }
        } finally {
            pos = p;
            count = Math.max(oldCount, p);
        }
    }

    /**
     * Reads the stream to its end into the buffer starting at pos, then closes the stream, even on
     * failure.
     */
    public final void readRemaining(InputStream stream) throws IOException {
        int oldCount = count;
        int p = pos;
        try {
            while (true) {
                int available;
                // When the array is full and nothing is reported available, a single-byte read
                // tests for end of stream before the array grows, so a stream that has already
                // ended costs no reallocation.
                if ((available = stream.available()) == 0 && p == data.length) {
                    int read;
                    if ((read = stream.read()) < 0) {
                        break;
                    }
                    ensureCapacity(p + 1 + stream.available());
                    data[p++] = (byte) read;
                } else {
                    // Guarantees at least one free byte, then reads as much as the array can hold
                    // past p.
                    ensureCapacity(p + Math.max(1, available));
                    int read;
                    if ((read = stream.read(data, p, data.length - p)) < 0) {
                        break;
                    }
                    p += read;
                    // ensureCapacity raised count to the reserved size, so count is reset to the
                    // bytes actually held.
                    count = Math.max(oldCount, p);
                }
            }
        } finally {
            pos = p;
            count = Math.max(oldCount, p);
            stream.close();
        }
    }

    public final int available() {
        return count - pos;
    }

    public final int readInt() throws EOFException {
        if (pos + 4 > count) {
            throw new EOFException();
        }
        int value = BigEndian.readInt(data, pos);
        pos += 4;
        return value;
    }

    public final int readUnsignedShort() throws EOFException {
        if (pos + 2 > count) {
            throw new EOFException();
        }
        int value = BigEndian.readUnsignedShort(data, pos);
        pos += 2;
        return value;
    }

    public final short readShort() throws EOFException {
        return (short) readUnsignedShort();
    }

    /**
     * On a truncated string pos moves back over the length prefix, leaving the stream as it was
     * before the call.
     */
    public final String readUTF() throws EOFException {
        int len = readUnsignedShort();
        int end;
        if ((end = pos + len) > count) {
            pos -= 2;
            throw new EOFException();
        }
        String result = StringUtils.decodeUtf8(data, pos, len);
        pos = end;
        return result;
    }

    public final long readLong() throws EOFException {
        if (pos + 8 > count) {
            throw new EOFException();
        }
        long value = BigEndian.readLong(data, pos);
        pos += 8;
        return value;
    }

    private int read() {
        if (pos + 1 > count) {
            return -1;
        }
        return data[pos++] & 255;
    }

    /**
     * Behaves like InputStream.read: it returns 0 for a zero length, -1 when nothing is left, and
     * otherwise the number of bytes copied, which may be fewer than len.
     */
    public final int read(byte[] bytes, int off, int len) {
        if (off < 0 || len < 0 || off + len > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int avail = count - pos;
        if (avail <= 0) {
            return -1;
        }
        int n = Math.min(len, avail);
        System.arraycopy(data, pos, bytes, off, n);
        pos += n;
        return n;
    }

    /**
     * All or nothing: on EOFException pos is unchanged.
     */
    public final void readFully(byte[] bytes) throws EOFException {
        int length = bytes.length;
        int end;
        if ((end = pos + length) > count) {
            throw new EOFException();
        }
        System.arraycopy(data, pos, bytes, 0, length);
        pos = end;
    }

    public final boolean readBoolean() throws EOFException {
        byte b = readByte();
        if (b != 0) {
            return true;
        }
        return false;
    }

    public final byte readByte() throws EOFException {
        int value = read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    /**
     * Returns the backing array itself when it is exactly full, otherwise a trimmed copy; either
     * way the stream drops its array.
     */
    public final byte[] toByteArray() {
        int size;
        byte[] result;
        if ((size = this.count) == this.data.length) {
            result = this.data;
        } else {
            result = new byte[size];
            System.arraycopy(this.data, 0, result, 0, size);
        }
        this.data = null;
        return result;
    }

    public final ByteArrayInputStream toByteArrayInputStream() {
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, count);
        data = null;
        return stream;
    }

    public final String toAsciiString() {
        return StringUtils.latin1ToString(data, 0, count);
    }

    public final String toUtf8String() {
        return StringUtils.decodeUtf8(data, 0, count);
    }

    /**
     * Stores the first count bytes, regardless of pos, as a new record and returns the id that
     * addRecord assigns.
     */
    public final int writeToRecordStore(RecordStore store) throws RecordStoreException {
        return store.addRecord(data, 0, count);
    }

    /**
     * Passes the backing array with count as its length; flag is handed through unchanged.
     */
    public final void sendTo(FileStore target, boolean flag) throws IOException {
        target.writeData(data, count, flag);
    }

    public final void writeToStream(OutputStream stream) throws IOException {
        stream.write(data, 0, count);
    }
}
