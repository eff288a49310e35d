/*
 * Abstract cursor yielding record ids one at a time; both calls may throw RecordStoreException.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public abstract class RecordEnumerator {
    public abstract int nextRecordId() throws RecordStoreException;

    public abstract boolean hasNextElement() throws RecordStoreException;
}
