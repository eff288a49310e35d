/*
 * Packs a kind, an 8-bit flag value and a 20-bit index into one int and unpacks them again. It
 * also keeps a process-wide table that gives each distinct name its own sequential number. Named
 * ids set bit 29, so getKind reports 2 for them and hasSecureBit is true, with the table number in
 * the low bits.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Packs ids into an int: kind in bits 28-31, flags in bits 20-27 and index in bits 0-19.
 * Named ids take their index from a shared string table.
 */
public final class IdCodec {
    private static final int KIND_SHIFT = 28;
    private static final int FLAGS_SHIFT = 20;
    private static final int INDEX_MASK = 0xfffff;
    private static final int NAMED_BIT = 0x20000000;
    private static int nextId;
    private static Hashtable idTable;

    /**
     * Each part is masked before shifting, so oversized input is cut down rather than spilling
     * into its neighbours: pack(3, 5, 1) gives 0x30100005.
     */
    public static int pack(int kind, int index, int flags) {
        return ((kind & 0xf) << KIND_SHIFT)
             | ((index & INDEX_MASK) << 0)
             | ((flags & 0xff) << FLAGS_SHIFT);
    }

    public static int packNamed(String name, int flags) {
        return NAMED_BIT
             | (idOf(name) << 0)
             | ((flags & 0xff) << FLAGS_SHIFT);
    }

    public static int packToken(String name) {
        return NAMED_BIT
             | (idOf(name) << 0);
    }

    public static int withSub(int id, int sub) {
        // The value -0x30000001 passes through unchanged; any other id keeps its kind and index
        // and takes sub's low 8 bits as its flags.
        if (id == -0x30000001) return -0x30000001;
        return pack(getKind(id), getIndex(id), sub);
    }

    public static int getKind(int id) {
        return (id >>> KIND_SHIFT) & 0xf;
    }

    public static int getIndex(int id) {
        return (id >>> 0) & INDEX_MASK;
    }

    public static int getFlags(int id) {
        return (id >>> FLAGS_SHIFT) & 0xff;
    }

    public static boolean hasSecureBit(int id) {
        return ((id >> KIND_SHIFT) & 2) != 0;
    }

    /**
     * A known name returns its stored number; a new one takes nextId, which starts at 0, so within
     * a run one name maps to one number.
     */
    public static int idOf(String name) {
        synchronized (idTable) {
            Integer existing = (Integer) idTable.get(name);
            if (existing != null) {
                return existing.intValue();
            }
            int id = nextId++;
            idTable.put(name, new Integer(id));
            return id;
        }
    }

    /**
     * Reverse lookup by a linear scan over every key under the same lock; returns null when no
     * name has that number.
     */
    public static String nameOf(int id) {
        synchronized (idTable) {
            for (Enumeration e = idTable.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                Integer val = (Integer) idTable.get(key);
                if (val.intValue() == id) {
                    return key;
                }
            }
            return null;
        }
    }

    private IdCodec() {}

    static {
        idTable = new Hashtable();
    }
}
