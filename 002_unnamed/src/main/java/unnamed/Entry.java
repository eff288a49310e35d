package unnamed;

/* Node of the per-slot LRU lists kept by ResourceCache */
public final class Entry {

    public Entry prev;
    public Entry next;
    public String key;
    public Bitmap value;
    /* Estimated size in bytes */
    public int size;
    /* Slot index */
    public int slot;
}
