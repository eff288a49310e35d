/*
 * Wraps one MIDP RecordStore, opened by name in the constructor, and exposes it through the
 * PersistentStore operations, mostly by handing each call straight to the store. The name and
 * writable flag are kept so syncStore can close, delete and reopen the same store. Every method
 * uses whatever store handle is current.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreWrapper extends PersistentStore
{
    private RecordStore store;
    private String storeName;
    private boolean writable;
    
    public RecordStoreWrapper(String name, boolean writable) throws RecordStoreException
    {
        storeName = name;
        this.writable = writable;
        try
        {
            // The writable flag is passed as openRecordStore's createIfNecessary argument: true
            // creates a missing store, false throws RecordStoreNotFoundException if the store is
            // missing.
            store = RecordStore.openRecordStore(name, writable);
        }
        catch(RecordStoreException e)
        {
            throw e;
        }
    }

    public final int addRecord(byte[] data, int offset, int length) throws RecordStoreException
    {
        int id;
        id = store.addRecord(data, offset, length);
        return id;
    }

    public final void closeRecordStore() throws RecordStoreException
    {
        store.closeRecordStore();
    }

    public final void syncStore() throws RecordStoreException
    {
        // The store must be closed before deleteRecordStore can remove it. Reopening with the same
        // flags leaves an empty store under the same name, or throws if writable is false.
        closeRecordStore();
        RecordStore.deleteRecordStore(storeName);
        store = RecordStore.openRecordStore(storeName, writable);
    }

    public final void deleteRecord(int recordId) throws RecordStoreException
    {
        store.deleteRecord(recordId);
    }

    public final void setRecordListener(IntList keepEntries) throws RecordStoreException
    {
        // Deletes every record whose id is in the list, in list order. An id that is already gone
        // makes deleteRecord throw, which stops the loop partway.
        for(int i = 0; i < keepEntries.size; ++i)
        {
            int id = keepEntries.get(i);
            store.deleteRecord(id);
        }
    }

    public final RecordEnumerator enumerate(RecordFilter filter, Object comparator, boolean flag) throws RecordStoreException
    {
        RecordEnumeration p = store.enumerateRecords(filter, null, flag);
        return new RecordEnumWrapper(p);
    }

    public final int getNumRecords() throws RecordStoreException
    {
        return store.getNumRecords();
    }

    public final byte[] getRecord(int id) throws RecordStoreException
    {
        return store.getRecord(id);
    }

    public final long getLastModified()
    {
        try
        {
            // Returns the store's size in bytes as reported by getSize, or 0 if that call fails.
            return (long)store.getSize();
        }
        catch(RecordStoreException rse)
        {
            return 0;
        }
    }

    public final void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException
    {
        store.setRecord(id, data, offset, length);
    }

    public final int[] getRecordIds() throws RecordStoreException
    {
        // The array is sized from getNumRecords and filled in enumeration order, which is
        // unspecified here because no comparator is given.
        int[] ids = new int[store.getNumRecords()];

        int idx = 0;
        RecordEnumeration e = store.enumerateRecords(null, null, false);

        while(e.hasNextElement())
        {
            ids[idx] = e.nextRecordId();
            idx++;
        }

        return ids;
    }
}
