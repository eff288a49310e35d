/*
 * Adapts an RMS RecordEnumeration to the RecordEnumerator type by forwarding hasNextElement and
 * nextRecordId to it unchanged, RecordStoreException included.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class RecordEnumWrapper extends RecordEnumerator
{
    private RecordEnumeration enumeration;

    public RecordEnumWrapper(RecordEnumeration enumeration)
    {
        this.enumeration = enumeration;
    }

    public final boolean hasNextElement()
    {
        return enumeration.hasNextElement();
    }

    public final int nextRecordId()
            throws RecordStoreException
    {
        return enumeration.nextRecordId();
    }
}
