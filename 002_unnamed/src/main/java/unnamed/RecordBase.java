/*
 * Read-only keyed table read from a stream made of an 8-byte header, an index and a data area.
 * load checks the header, fills an in-memory index of descriptors and marks the start of the data.
 * get seeks to an entry's offset, reads its bytes and returns them as a UTF-8 string for kind 1 or
 * as raw bytes otherwise. The stream only moves forward, so get rewinds with reset when it can and
 * otherwise reopens resourcePath. Unknown keys throw UiException(1); any read or format failure
 * throws UiException(5).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecordBase implements TextTable {
    private final IntHashMap index = new IntHashMap();
    private DataInputStream stream;
    private boolean markable = false;
    private String resourcePath;
    /**
     * Absolute stream position of the next byte to read; get compares the index offsets against
     * it.
     */
    private int streamPos = Integer.MAX_VALUE;
    private int markPos = 0;

    public RecordBase() {
    }

    public RecordBase(String path, InputStream input) {
        resourcePath = path;
        load(input);
    }

    public final void load(InputStream input) {
        try {
            stream = StringUtils.toDataInputStream(input);
            // upper 24 bits hold the magic, the high nibble of the low byte the version
            int header = stream.readInt();
            if ((header & ~0xFF) != 0xEE4D4900) {
                throw new UiException(5);
            }
            byte version = (byte)((0xF0 & (byte)(header & 0xFF)) >> 4);
            if (version != 1) {
                throw new UiException(5);
            }
            // The index holds indexSize bytes of 8-byte entries, each a key followed by a word
            // with the kind in its top byte and a 24-bit offset. For example, indexSize 24 gives 3
            // entries, with data starting at byte 32.
            int indexSize = stream.readInt();
            int count = indexSize / 8;
            Descriptor prev = null;
            for (int i = 0; i < count; i++) {
                int key = stream.readInt();
                int word = stream.readInt();
                byte kind = (byte)(word >> 24);
                int offset = 0xFFFFFF & word;
                // Each entry's length is the gap to the next entry's offset, so entries must be in
                // offset order, and the last entry gets no length here.
                if (prev != null) {
                    prev.count = offset - prev.span;
                }
                prev = new Descriptor(key, kind, offset);
                if (prev.isValid()) {
                    index.put(key, prev);
                }
            }
            // The mark is set at the start of the data area, so reset returns there rather than to
            // the header.
            streamPos = 8 + indexSize;
            markPos = streamPos;
            if (!stream.markSupported()) {
                return;
            }
            try {
                stream.mark(Integer.MAX_VALUE);
                markable = true;
                return;
            } catch (Throwable e) {
                return;
            }
        } catch (Exception e) {
            throw new UiException(5);
        }
    }

    public final Object get(int key, boolean flag) {
        Descriptor desc = (Descriptor)index.getValue2(key);
        if (desc == null) {
            throw new UiException(1);
        }
        try {
            int target = desc.span;
            // A target behind the current position needs a rewind. The first attempt is reset to
            // the mark; if that fails or still leaves the target behind, the resource is reopened
            // from byte 0.
            if (streamPos > target) {
                if (markable) {
                    try {
                        stream.reset();
                        streamPos = markPos;
                    } catch (IOException e) {
                    }
                }
                if (streamPos > target) {
                    stream.close();
                    stream = StringUtils.toDataInputStream(StringUtils.getResourceAsStream(resourcePath));
                    streamPos = 0;
                }
            }
            StringUtils.skipFully(stream, target - streamPos, true);
            int count = desc.count;
            byte[] bytes = new byte[count];
            stream.readFully(bytes);
            streamPos = target + count;
            Object result;
            switch (desc.kind) {
                case 1:
                    result = StringUtils.decodeUtf8(bytes, 0, bytes.length);
                    return result;
                default:
                    return bytes;
            }
        } catch (Exception e) {
            throw new UiException(5);
        }
    }

    public final IntEnumeration getReader() {
        return index.newCursor();
    }

    /**
     * Removes the key from the index; later get calls for it throw UiException(1).
     */
    public final void select(int key) {
        index.remove4(key);
    }

    public final void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                throw new UiException(0);
            }
            stream = null;
        }
    }
}
