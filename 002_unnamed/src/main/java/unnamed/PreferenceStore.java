package unnamed;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A persistent store of name-value pairs, kept as UTF strings "name=value" in a record store.
 */
public final class PreferenceStore {

    /**
     * The name of the record store where to persist the information.
     */
    private final String storeName;

    /**
     * The name-value pairs.
     */
    private final Hashtable values;

    /**
     * Whether this instance has been modified or not.
     */
    private boolean dirty = true;
    
    /**
     * Creates a preference store kept in the record store with the given name.
     * 
     * @param file The name of the record store where this store keeps its data.
     */
    public PreferenceStore(String file) {
        storeName = file;
        values = new Hashtable();
    }

    // data manipulation
    
    /**
     * Gets the value with the specified name.
     * 
     * @param key the name of the preference.
     * @return the associated preference value, if available; otherwise null.
     */
    public final String get(String key) {
        return (String) values.get(key);
    }

    /**
     * Puts the specified preference. Null values are refused silently. The preference is
     * available only in memory until it is saved.
     * 
     * @param key the preference name.
     * @param value the preference value.
     * @return true if the store has been modified; false otherwise, or if the value is
     *         null.
     */
    public final boolean put(String key, String value) {
        if (value != null) {
            // A put counts as a change only when the key is new or its old value differs; storing
            // an equal value leaves dirty as it was.
            boolean modified = !value.equals(values.put(key, value));
            dirty |= modified;
            return modified;
        }
        return false;
    }

    /**
     * Removes the preference with the specified key (name). The preference is removed
     * only in memory until the store is saved.
     *
     * @param key the preference name.
     * @return true if the preference was found and removed; false otherwise.
     */
    public final boolean remove(String key) {
        boolean removed = null != values.remove(key);
        dirty |= removed;
        return removed;
    }

    // persistence
    
    /**
     * Loads the pairs from the record store when this instance is marked as modified, replacing
     * those in memory if a record is present.
     *
     * @throws RecordStoreException if some error happens when accessing the record store.
     */
    public final void load() throws RecordStoreException {
        // Loading is skipped when the in-memory pairs are in sync, so unsaved changes mark the
        // store dirty and a load then replaces them with stored values.
        if (dirty) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                byte[] entry = null;
                // When record 1 is absent the memory pairs are kept and dirty stays true.
                if ((entry = recordStore.getRecord(1)) != null) {
                    // the stored entries replace the current ones
                    values.clear();
                    ByteStream stream = new ByteStream(entry);
                    while (stream.available() > 0) {
                        // read an entry of kind "key=value"
                        String keyValue = stream.readUTF();
                        // Only the first '=' splits the pair, so keys cannot contain '=' while
                        // values may.
                        int equal = keyValue.indexOf('=');
                        String pair_key = keyValue.substring(0, equal);
                        String pair_value = keyValue.substring(equal + 1);
                        values.put(pair_key, pair_value);
                    }
                    // now in sync with the record store
                    dirty = false;
                }

            } catch (EOFException e) {
                // stop reading at the end of the record
            } catch (InvalidRecordIDException e) {
                // no record stored yet
            } finally {
                FileUtil.closeRecordStore(recordStore);
            }
        }
    }
    
    /**
     * Writes all pairs to the record store, replacing its previous content, when this instance
     * is marked as modified.
     * 
     * @throws RecordStoreException if something goes wrong while saving the instance.
     */
    public final void save() throws RecordStoreException {
        if (dirty) {
            // The record store is deleted and rebuilt here, so two saves must not run at the same
            // time.
            synchronized (this) {
                RecordStore store = null;
                try {
                    ByteStream stream = new ByteStream();
                    Enumeration enumerator = values.keys();
                    while (enumerator.hasMoreElements()) {
                        String pair_key = (String) enumerator.nextElement();
                        String pair_value = get(pair_key);
                        String keyValue = pair_key + '=' + pair_value;
                        stream.writeUTF(keyValue);
                    }
                    try {
                        // The whole store is deleted and written again as one record holding all
                        // pairs, the record 1 that load reads.
                        RecordStore.deleteRecordStore(storeName);
                    } catch (RecordStoreException e) {
                        // ignore exception when the storage does not exist
                    }
                    store = RecordStore.openRecordStore(storeName, /* createIfNecessary */true);
                    stream.writeToRecordStore(store);
                } finally {
                    FileUtil.closeRecordStore(store);
                }
            }
            // now in sync with the record store
            dirty = false;
        }
    }
    
}
