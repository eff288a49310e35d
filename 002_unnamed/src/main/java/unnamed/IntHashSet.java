/*
 * A set of ints kept in an open-addressing table with linear probing; the table, mask, count and
 * threshold come from IntHashTable. A chosen sentinel value marks empty slots, so contains never
 * finds the sentinel itself. Adding doubles the table once the count reaches the threshold.
 * Removing re-inserts the rest of the probe run so that later lookups still find those keys. The
 * enumeration walks the table slots directly.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntHashSet
    extends IntHashTable
{
    
    public IntHashSet()
    {
        emptyValue = -1;
    
        for(int i = 0; i < table.length; i++)
            table[i] = -1;
    
    }
    public IntHashSet(int capacity, int emptyValue)
    {
        super(capacity);
        this.emptyValue = emptyValue;
        // New int arrays are already zero, so the slots need filling only when the sentinel is
        // nonzero.
        if(emptyValue != 0)
        {
            for(int i = 0; i < table.length; i++)
                table[i] = emptyValue;
    
        }
    }
    
    private int findSlot(int key)
    {
        int slot = hash(key);
        int candidate=-1;
        // Probing steps to the next slot and wraps through mask until it meets the key or an empty
        // slot; reaching an empty slot means the key is absent.
        while((candidate = table[slot]) != emptyValue)
        {
            if(candidate == key)
                return slot;
            slot = slot + 1 & mask;
        }
        return -1;
    }
    
    public IntEnumeration elements()
    {
        return new IntEnumeration() {
            private int index;
            private int last;
            private final IntHashSet set;
            private int[] items;
           
    
            {
                set = IntHashSet.this;
                items = set.table;
                this.index = 0;
                last = -1;
            }
            
            public final boolean hasMoreElements()
            {
                // Skips empty slots without consuming a key, so calling this more than once is
                // harmless.
                while(index < items.length) 
                    if(items[index] != getEmptyValue(set))
                        return true;
                    else index++;
                return false;                
            }
            
            public final int nextIndex()
            {       
                for(; index < items.length; index++)
                {
                    // The slot is saved in last so that remove can delete the key just returned.
                    if(items[index] != getEmptyValue(set))
                        return items[last = index++];
                }
                
                throw new NoSuchElementException();
                
            }
            
            public final void remove()
            {
                // The removal can move keys, including wrapped ones already visited, into other
                // slots, so iteration continues over a copy taken before the first removal.
                if(items == set.table)
                    items = set.table.clone();
                set.remove3(items[last]);
                last = -1;
            }
            
            };
    }
    
    public final boolean contains(int i)
    {
        return findSlot(i) >= 0;
    }
    
    
    private int insertSlot(int key)
    {
        int slot = hash(key);
        // Takes the first empty slot from the key's hash onward; the caller must already have
        // ruled out a duplicate.
        for(; table[slot] != emptyValue; slot = slot + 1 & mask);
        table[slot] = key;
        return slot;
    }
    
    public final void removeSlot(int slot)
    {
        table[slot] = emptyValue;
        count--;
        slot = slot + 1 & mask;
        // re-insert the following run so lookups keep finding its keys
        for(; table[slot] != emptyValue; slot = slot + 1 & mask)
        {
            int key = table[slot];
            table[slot] = emptyValue;
            insertSlot(key);
        }
    
    }
    
    public final boolean add(int i)
    {
        if(findSlot(i) < 0)
        {
            // The table grows before the insert once count reaches threshold.
            if(count >= threshold)
                rehash();
            insertSlot(i);
            count++;
            return true;
        } else
        {
            return false;
        }
    }
    
    public final boolean addAll(IntEnumeration elements)
    {
        boolean flag = false;
        while(elements.hasMoreElements())
        {
            // Returns true if at least one element was new.
            flag|=add(elements.nextIndex());
        }
        return flag;
    }
    
    
    private void rehash()
    {
        int newTable[];
        int size = 2 * (newTable = table).length;
        // The new threshold is three quarters of the new size: size 32 gives 32 * 12 >>> 4 = 24.
        // Using size - 1 as the mask picks slots correctly only while the length is a power of
        // two, and doubling keeps that.
        threshold = size * 12 >>> 4;
        mask = size - 1;
        int table[] = new int[size];
        int k;
        if((k = emptyValue) != 0)
        {
            for(int i = 0; i < size; i++)
                table[i] = k;
    
        }
        this.table = table;
        for(int i = 0; i < newTable.length; i++)
            if((k = newTable[i]) != emptyValue)
                insertSlot(k);
    
    }
    
    /**
     * Returns whether the key was present and has been removed.
     */
    public final boolean remove3(int i)
    {
        int slot;
        if((slot = findSlot(i)) >= 0)
        {
            removeSlot(slot);
            return true;
        } else
        {
            return false;
        }
    }

    public static int getEmptyValue(IntHashSet set2) {
        return set2.emptyValue;
    }
    
    private final int emptyValue;
    
  }
