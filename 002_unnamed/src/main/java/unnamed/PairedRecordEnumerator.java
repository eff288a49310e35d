/*
 * Walks an index file of 12-byte entries, each holding three ints: record id, data offset and data
 * length. It reads the matching data from a PairedRecordStore. The scan is circular: it starts at
 * startOffset and wraps to the index start at the end of the file or after passing an id above
 * wantedId. It stops on arriving back at startOffset or on a second wrap. A record is yielded when
 * its id equals wantedId (any id when wantedId is -1) and the optional RecordFilter accepts its
 * data. hasNextElement peeks one record ahead, nextRecord or nextRecordId consume it, and reset
 * repositions the scan.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class PairedRecordEnumerator
        extends RecordEnumerator {

    private PairedRecordStore recordStore;
    private FileStore store;
    private int nextOffset;
    private int startOffset;
    /**
     * Lets the first step read the entry at startOffset, where the loop would otherwise stop at
     * once.
     */
    private boolean restartPending;
    private RecordFilter filter;
    public int wantedId, recordId;
    public int dataOffset, dataLength, currentOffset;
    public byte[] currentData;
    /**
     * True while a record found by a peek waits to be consumed.
     */
    private boolean elementPeeked;

    public PairedRecordEnumerator(FileStore store, PairedRecordStore recordStore, boolean rewind, int wantedId, RecordFilter filter)
            throws IOException {
        elementPeeked = false;
        this.store = store;
        this.recordStore = recordStore;
        this.filter = filter;
        this.wantedId = -1;
        reset(wantedId, rewind);
    }

    public final void rewind() {

        startOffset = 0;
    }

    public final void reset(int wantedId, boolean rewind)
            throws IOException {

        // Start choice: 0 on rewind; the entry after the last one found when a larger id is now
        // wanted; otherwise the file's current offset rounded down to an entry, e.g. 30 becomes
        // 24, with the end of file mapping back to 0.
        restartPending = true;
        this.wantedId = wantedId;
        if (rewind) {
            startOffset = 0;
        } else if (recordId >= 0 && this.wantedId > recordId) {
            startOffset = nextOffset;
        } else {
            startOffset = store.getCurrentOffset() / 12 * 12;
            if (startOffset == store.size) {
                startOffset = 0;
            }
        }
        recordId = -1;
        elementPeeked = false;
        nextOffset = startOffset;
    }

    private void findNextRecord() {
        try {
            boolean wrapped = false;
            // The int value of getLastModified bounds offsets and lengths; a negative or larger
            // entry raises the same ErrorCodeException as an I/O error.
            int storeLimit = (int) recordStore.getLastModified();
            recordId = -1;
            currentData = null;
            if (store.size == 0) {
                return;
            }
            byte tmp[] = new byte[12];
            do {
                if (nextOffset == startOffset && !restartPending) {
                    break;
                }
                restartPending = false;
                store.seek(nextOffset);
                store.read(tmp);
                ByteStream reader = new ByteStream(tmp);
                recordId = reader.readInt();
                dataOffset = reader.readInt();
                dataLength = reader.readInt();
                currentOffset = nextOffset;
                if (dataOffset < 0 || dataOffset > storeLimit) {
                    throw new ErrorCodeException(60005);
                }
                if (dataLength < 0 || dataLength > storeLimit) {
                    throw new ErrorCodeException(60005);
                }
                nextOffset += 12;
                // Data is read for each entry when any id is wanted, so the filter can see it.
                if (wantedId == -1 || wantedId == recordId) {
                    currentData = recordStore.readBytes(dataOffset, dataLength);
                }
                if (nextOffset == store.size || (wantedId >= 0 && recordId > wantedId)) {
                    nextOffset = 0;
                    store.seek(0);
                    if (wrapped) {
                        return;
                    }
                    wrapped = true;
                }
                // A non-matching id resets recordId so the loop reads the next entry.
                if (wantedId >= 0 && wantedId != recordId) {
                    recordId = -1;
                    continue;
                }
                if (filter != null && !filter.matches(currentData)) {
                    recordId = -1;
                }
            } while (recordId == -1);
        } catch (IOException ioexception) {
            throw new ErrorCodeException(60005);
        }
    }

    public final boolean hasNextElement() {

        if (!elementPeeked) {
            findNextRecord();
            elementPeeked = true;
        }
        if (recordId != -1) {
            return true;
        }
        return false;
    }

    public final byte[] nextRecord() {

        // Returns null when nothing is left; after a successful hasNextElement it hands back the
        // peeked data without scanning again.
        if (!elementPeeked) {
            findNextRecord();
            if (recordId == -1) {
                return null;
            }
        }
        elementPeeked = false;
        return currentData;
    }

    public final int nextRecordId() {

        // Gives -1 when no record remains.
        if (!elementPeeked) {
            findNextRecord();
        }
        elementPeeked = false;
        return recordId;
    }

}
