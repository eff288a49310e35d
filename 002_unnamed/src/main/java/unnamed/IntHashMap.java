package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Open-addressing map from int keys to objects with linear probing. The keys live in the inherited
 * table; a slot is in use exactly when its value is not null, so a null value can't be stored
 * (putting null removes the key). Also used as the attribute bag of media lists (10001 list url,
 * 10002 list id, 10003 list type, 10004 now-playing route).
 */
public final class IntHashMap
    extends IntHashTable
{
    private Object[] values;

    public IntHashMap()
    {
        // The values array runs in step with the inherited table; every resize replaces both
        // arrays together.
        values = new Object[table.length];
    }

    public IntHashMap(int capacity)
    {
        super(capacity);
        values = new Object[table.length];
    }

    private int findSlot(int key)
    {
        int slot = hash(key);
        // The loop ends at the first empty slot. put rehashes before count passes three quarters
        // of the table, so an empty slot always exists.
        while(values[slot] != null)
        {
            if(table[slot] == key)
                return slot;
            // The mask wraps the probe, which relies on the table length being a power of two.
            slot = slot + 1 & mask;
        }
        return -1;
    }

    private void insertSlot(int key, Object value)
    {
        int slot = hash(key);
        // Assumes the key is absent: put calls this only after findSlot missed, and rehash and
        // removeSlot only pass distinct keys.
        for(; values[slot] != null; slot = slot + 1 & mask);
        table[slot] = key;
        values[slot] = value;
    }

    /**
     * Returns the value the key had before, or null.
     */
    public final Object put(int key, Object value)
    {
        if(value == null)
            return remove4(key);
        int slot = findSlot(key);
        if(slot >= 0)
        {
            Object old = values[slot];
            values[slot] = value;
            return old;
        }
        // Grows before the insert: a 4-slot table holds 3 entries, and the fourth put doubles it
        // to 8 slots (threshold 6).
        if(count >= threshold)
            rehash();
        insertSlot(key, value);
        count++;
        return null;
    }

    public final Object getValue2(int key)
    {
        int slot = findSlot(key);
        return slot >= 0 ? values[slot] : null;
    }

    public final boolean containsKey(int key)
    {
        return findSlot(key) >= 0;
    }

    /**
     * Removes the key and returns its value, or null when it was not there.
     */
    public final Object remove4(int key)
    {
        int slot = findSlot(key);
        if(slot < 0)
            return null;
        Object old = values[slot];
        removeSlot(slot);
        return old;
    }

    /**
     * Backward-shift deletion: clearing a slot would break probe chains, so the rest of the run is
     * re-inserted.
     */
    private void removeSlot(int slot)
    {
        values[slot] = null;
        count--;
        slot = slot + 1 & mask;
        // Each later entry of the run is taken out and put back, so it lands in the freed slot or
        // in its own. The run ends at the first empty slot.
        for(; values[slot] != null; slot = slot + 1 & mask)
        {
            int key = table[slot];
            Object value = values[slot];
            values[slot] = null;
            insertSlot(key, value);
        }
    }

    private void rehash()
    {
        int[] oldKeys = table;
        Object[] oldValues = values;
        // The new size stays a power of two, so the new mask is size - 1.
        int size = 2 * oldKeys.length;
        threshold = size * 12 >>> 4;
        mask = size - 1;
        table = new int[size];
        values = new Object[size];
        for(int i = 0; i < oldKeys.length; i++)
            if(oldValues[i] != null)
                insertSlot(oldKeys[i], oldValues[i]);
    }

    public final void putAll(IntHashMap other)
    {
        // Copies every entry of other; keys already present take the value from other.
        for(int i = 0; i < other.table.length; i++)
            if(other.values[i] != null)
                put(other.table[i], other.values[i]);
    }

    public final int[] keyArray()
    {
        // Keys come in slot order, not insertion order.
        int[] keys = new int[count];
        int n = 0;
        for(int i = 0; i < table.length; i++)
            if(values[i] != null)
                keys[n++] = table[i];
        return keys;
    }

    /**
     * Enumerates the values.
     */
    public final Enumeration elements()
    {
        return new Enumeration() {
            private int index;

            public final boolean hasMoreElements()
            {
                // Skips empty slots; the position only moves forward.
                while(index < values.length && values[index] == null)
                    index++;
                return index < values.length;
            }

            public final Object nextElement()
            {
                if(!hasMoreElements())
                    throw new NoSuchElementException();
                return values[index++];
            }
        };
    }

    /**
     * Enumerates the keys present when the cursor was made; remove() drops the key returned last.
     * The keys are copied first because a removal moves later keys of a probe run, which could
     * otherwise be met twice or not at all.
     */
    public final IntEnumeration newCursor()
    {
        final int[] keys = keyArray();
        return new IntEnumeration() {
            private int index;

            public final boolean hasMoreElements()
            {
                return index < keys.length;
            }

            public final int nextIndex()
            {
                if(index >= keys.length)
                    throw new NoSuchElementException();
                return keys[index++];
            }

            public final void remove()
            {
                // Must follow nextIndex: before the first call, index - 1 is -1 and the array
                // access throws. A second remove of the same key finds nothing.
                remove4(keys[index - 1]);
            }
        };
    }

    public final String getString(int key)
    {
        return (String) getValue2(key);
    }

    /**
     * Reads an Integer attribute, or dflt when it is absent.
     */
    public final int getInt(int key, int dflt)
    {
        Object value = getValue2(key);
        // The value must be an Integer, or the cast throws.
        return value != null ? ((Integer) value).intValue() : dflt;
    }
}
