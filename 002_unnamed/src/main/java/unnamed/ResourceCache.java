/*
 * A byte-bounded bitmap cache keyed by string, holding two slots that each keep a doubly linked
 * list with the least recently used entry at the head. One hashtable maps keys across both slots,
 * and one running total counts the estimated bytes. get moves a hit to its slot's tail. put
 * replaces any entry with the same key, evicts from slot 0's head and then slot 1's until enough
 * bytes are freed, and links the new entry at the tail. All public methods are synchronized on the
 * class.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceCache {

    /**
     * Each key maps to at most one entry, in whichever slot it was last put.
     */
    private static Hashtable entryMap = new Hashtable();

    /**
     * Indexed by slot, so every slot passed to put must be 0 or 1.
     */
    private static Entry[] headList = new Entry[2];
    private static Entry[] tailList = new Entry[2];
    private static int currentSize = 0;
    /**
     * Default limit of 786432 bytes. For example, a 256x256 bitmap counts 262144 bytes, so three
     * fit.
     */
    private static int maxSize = 786432;


    /**
     * Lowering the limit evicts nothing now and only affects later puts.
     */
    public static synchronized void setMaxSize(int maxSize) {
        ResourceCache.maxSize = maxSize;
    }

    public static synchronized Bitmap get(String key) {
        final Entry prevEntry;
        if ((prevEntry = (Entry) entryMap.get(key)) == null) {
            return null;
        }
        final int slot = prevEntry.slot;

        /* tail slot entry == prevEntry: already last, skip */
        if (tailList[slot] != prevEntry) {

            /* Splice this entry out of the linked list */
            if (prevEntry.prev != null) {
                prevEntry.prev.next = prevEntry.next;
            } else {
                headList[slot] = prevEntry.next;
            }
            if (prevEntry.next != null) {
                prevEntry.next.prev = prevEntry.prev;
            } else {
                tailList[slot] = prevEntry.prev;
            }

            /* Append to tail as most recently used */
            tailList[slot].next = prevEntry;
            prevEntry.next = null;
            prevEntry.prev = tailList[slot];
            tailList[slot] = prevEntry;
        }

        return prevEntry.value;
    }

    public static synchronized void put(String key, Bitmap value, int slot) {
        /* Remove existing entry if key already present */
        Entry prev = (Entry) entryMap.get(key);
        if (prev != null) {
            // The size is subtracted here because remove leaves currentSize unchanged.
            currentSize -= prev.size;
        }
        remove(prev);
        // A null value just deletes the key.
        if (value == null) {
            return;
        }

        /* Evict if over capacity */
        final int size = ResourceCache.sizeOf(value);
        // For example, with 700000 bytes used, a 262144-byte bitmap gives 962144, which exceeds
        // 786432, so at least 262144 bytes are evicted.
        if (currentSize + size > maxSize) {
            /* Item larger than total cache — reject */
            if (size > maxSize) {
                return;
            }
            // evict frees at least size bytes or empties both lists, so the new total never
            // exceeds maxSize.
            evict(size);
        }

        /* Create and register entry */
        final Entry entry = new Entry();
        entry.size = size;
        entry.value = value;
        entry.key = key;
        entry.slot = slot;
        entryMap.put(key, entry);
        currentSize += size;

        /* Link into eviction list for this slot */
        if (tailList[slot] != null) {
            tailList[slot].next = entry;
            entry.prev = tailList[slot];
            tailList[slot] = entry;
        } else {
            headList[slot] = entry;
            tailList[slot] = entry;
        }
    }

    public static synchronized void clear() {
        entryMap.clear();
        int slot = 0;
        while (slot < 2) {
            headList[slot] = null;
            tailList[slot] = null;
            ++slot;
        }
        currentSize = 0;
    }

    /**
     * Unlinks the entry from its slot's list and the map. It leaves the entry's own prev and next
     * links intact and does not change currentSize, so callers must adjust the total.
     */
    private static void remove(Entry entry) {
        if (entry == null) {
            return;
        }
        entryMap.remove(entry.key);
        final int slot = entry.slot;
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            headList[slot] = entry.next;
        }
        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            tailList[slot] = entry.prev;
        }
    }

    /**
     * Removes whole entries oldest-first, draining slot 0 before touching slot 1, and stops as
     * soon as the freed total reaches minBytes. It returns the bytes freed, which may be less than
     * minBytes if both lists empty.
     */
    private static int evict(int minBytes) {
        int bytesFreed = 0;
        int slot = 0;
        while (slot < 2) {
            Entry entry = headList[slot];
            while (entry != null) {
                int size = entry.size;
                bytesFreed += size;
                currentSize -= size;
                remove(entry);
                if (bytesFreed >= minBytes) {
                    break;
                }
                // Reading next after remove works because remove does not clear the removed
                // entry's links.
                entry = entry.next;
            }
            if (bytesFreed >= minBytes) {
                return bytesFreed;
            }
            ++slot;
        }
        return bytesFreed;
    }

    private static int sizeOf(Bitmap image) {
        // Estimates 4 bytes per pixel. For example, a 100x50 bitmap counts 20000 bytes.
        return image.width * image.height * 4;
    }
}
