package unnamed;

/**
 * Base of an open-addressed int table. The table length is always a power of two, and mask equals
 * length minus 1.
 */
public abstract class IntHashTable {
    // Entries held in the table
    public int[] table;

    // Number of entries held in the hash set
    public int count;

    // Threshold for resizing the set
    public int threshold;

    // Mask used for re-mapping hash codes
    // to table indexes
    public int mask;

    public IntHashTable() {
        // A mask of 3 gives a 4-slot table with threshold 3.
        this(3, 0);
    }

    public IntHashTable(int capacity) {
        // The capacity is the number of entries wanted, not a table size; tableSizeFor turns it
        // into a mask.
        this(tableSizeFor(capacity), 0);
    }

    // Creates a table hash set using given capacity mask
    private IntHashTable(int capacityMask, int unused) {
        super();

        this.mask = capacityMask;

        // Three quarters of the table size
        this.threshold = (capacityMask + 1) * 12 >>> 4;

        // The table length is mask plus 1, a power of two for any mask of the form 2^k - 1.
        this.table = new int[capacityMask + 1];

        this.count = 0;
    }

    // Calculates the table mask needed
    // for storing a certain amount of elements
    // (aligns size to 2^x - 1)
    private static int tableSizeFor(int elements) {
        // Scales the capacity up by 4/3 for the load factor, then fills every bit below the
        // highest set bit to form a 2^k - 1 mask. For example, 10 becomes 13, which becomes 15,
        // giving a 16-slot table. An input of 0 gives a mask of 0, a 1-slot table with threshold
        // 0.
        elements = (elements << 4) / 12;

        elements |= (elements >> 1);
        elements |= (elements >> 2);
        elements |= (elements >> 4);
        elements |= (elements >> 8);
        elements |= (elements >> 16);

        // The result is a mask: 12 entries scale to 16, which fills to 31, giving a 32-slot table
        // with threshold 24.
        return elements;
    }

    // Checks whether the table is empty
    public final boolean isEmpty() { return (this.count == 0); }

    // Hashes an integer
    public final int hash(int value) {
        // The shifts and multiplies are integer mixing, so that nearby keys spread across the
        // masked low bits.
        value = ~value + (value << 15); // value = (value << 15) - value - 1;
        value ^= (value >>> 12);
        value += (value << 2);
        value ^= (value >>> 4);
        value *= 2057; // value = (value + (value << 3)) + (value << 11);
        value ^= (value >>> 16);
        // The index always lies in 0..mask.
        return value & this.mask;
    }

}
