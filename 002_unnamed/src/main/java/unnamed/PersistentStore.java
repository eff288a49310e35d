/*
 * Defines an abstract record store and chooses between two backends by mode. Mode 1 uses
 * PairedRecordStore, named by folder plus name. Any other mode uses the platform RecordStore
 * through RecordStoreWrapper, and the folder is ignored. Subclasses must supply adding, reading,
 * replacing, deleting, enumerating and listing of records, plus syncStore and the record listener.
 * flush, onOpen, onClose, compact and validate do nothing unless a subclass overrides them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class PersistentStore {

    public static void deleteStore(String folder, String name, int mode) throws RecordStoreException {
        if (mode == 1) {
            // Folder and name are joined with no separator inserted, so "saves/" plus "game" gives
            // "saves/game".
            PairedRecordStore.deleteRecordStore(folder + name);
        } else {
            RecordStore.deleteRecordStore(name);
        }
    }

    public static PersistentStore open(String folder, String databaseName, boolean toCreate, int size, int mode) throws RecordStoreException {
        if (mode == 1) {
            return new PairedRecordStore(folder, databaseName, toCreate, size);
        } else {
            // size and folder are not passed to this backend.
            return new RecordStoreWrapper(databaseName, toCreate);
        }
    }

    public abstract int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException;

    public abstract void closeRecordStore() throws RecordStoreException;

    public void flush() throws IOException {
    }

    public abstract void syncStore() throws RecordStoreException;

    public abstract void deleteRecord(int recordId) throws RecordStoreException;

    public abstract void setRecordListener(IntList listener) throws RecordStoreException;

    public abstract RecordEnumerator enumerate(RecordFilter filter, Object comparator, boolean keepUpdated) throws RecordStoreException;

    public abstract int getNumRecords() throws RecordStoreException;

    public abstract byte[] getRecord(int recordId) throws RecordStoreException;

    public abstract long getLastModified();

    public void onOpen() {
    }

    public abstract void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException;

    public void onClose() {
    }

    public void compact() throws RecordStoreException {
    }

    public abstract int[] getRecordIds() throws RecordStoreException;

    public void validate() throws RecordStoreException {
    }

}
