package unnamed;

/**
 * Table of objects addressed by integer keys. A key selects a slot from its low
 * four bits plus a row offset taken from {@link #rehashMask}; lookups may fall
 * back to less specific slots.
 */
public class SlotTable
{
    public Object[] slots;
    public int rehashMask;

    /**
     * Each row owns three consecutive bytes of the mask, and the table holds three slots per row
     * with a minimum of one.
     */
    public SlotTable(int numRows)
    {
        slots = new Object[Math.max(numRows * 3, 1)];
        int mask = 0;

        // Bytes 1 and 3 both hold numRows and byte 2 holds twice that, each cut to 8 bits;
        // numRows=2 gives 0x02040200.
        mask |= (numRows & 0xFF) << 8;
        mask |= ((numRows * 2) & 0xFF) << 16;
        mask |= (numRows & 0xFF) << 24;

        rehashMask = mask;
    }

    public final Object get(int key, boolean inclusive)
    {
        int scan, offset;
        Object ret;

        // A key with bits 8 and 9 both set is treated as the key with only bit 9 set.
        if ((key & 0x300) == 0x300)
            key ^= 0x100; // clear bit 8 when bits 8 and 9 are both set

        scan = key;
        scan &= 0xF;
        offset = rehashMask;
        // The mask is shifted by key>>>5, and Java uses only the low five bits of that count; key
        // 0x100 shifts by 8 and reads byte 1.
        scan += (offset >>> (key >>> 5)) & 0xFF;

        // The fallbacks run only when inclusive: first the slot for the low four bits, then the
        // row offset alone, then slot 0.
        if (((ret = slots[scan]) == null) && inclusive)
        {
            if ((ret = slots[key & 0xF]) != null)
                return ret;
            if ((ret = slots[(offset >>> (key >>> 5)) & 0xFF]) != null)
                return ret;
            return slots[0];
        }

        return ret;
    }

    public final void put(Object value, int key)
    {
        if ((key & 0x300) == 0x300)
            key ^= 0x100; // clear bit 8 when bits 8 and 9 are both set
        int offset = key & 0xF;
        // Put applies the same bit 8/9 adjustment as get, so a key stored here lands in the slot
        // get reads for it.
        offset += (rehashMask >>> (key >>> 5)) & 0xFF;
        slots[offset] = value;
    }

    public final void clear()
    {
        Object[] table = slots;

        for (int i = 0; i < table.length; i++)
            table[i] = null;
    }

    public final void copyFrom(SlotTable other)
    {
        int ret, loopTo;
        int i;

        ret = slots.length;
        loopTo = other.slots.length;

        // The common prefix is copied directly, and any extra slots in this table are then filled
        // from other's first three slots by index modulo 3.
        for (i = 0, loopTo = Math.min(ret, loopTo); i < loopTo; i++)
            slots[i] = other.slots[i];

        while (i < slots.length)
        {
            if ((i % 3) >= other.slots.length)
                slots[i] = null;
            else
                slots[i] = other.slots[i % 3];
            i++;
        }
    }

    public final boolean isEmpty()
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] != null)
                return false;
        }
        return true;
    }
}
