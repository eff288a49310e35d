/*
 * Packs a 32-bit key from three fields: the top three bits of valType (mask 0xE0) go to bits 29 to
 * 31, subType to bits 16 to 23 and val to bits 0 to 15.
 */
package unnamed;

public final class KeyEncoder {
    public static int pack(int valType, int val, int subType) {
        int key = 0;
        key |= (0xE0 & valType) << 24;
        key |= (0xFFFF & val) << 0;
        key |= (0xFF & subType) << 16;
        return key;
    }

    public static int withFlagHigh(int key) {
        return key | 1 << 30;
    }

    public static int withFlagMid(int key) {
        return key | 1 << 29;
    }

    /**
     * Keeps type and value and rebuilds the sub field from modifiers: 0x100, 0x200 and 0x400
     * become 0x10, 0x20 and 0x40 and the low four bits pass through, so 0x301 yields 0x31.
     */
    public static int packEventFlags(int encoded, int modifiers) {
        int key = (int)extractLowBits(encoded);
        int type = (int) extractHighBits(encoded);
        int flags = 0;

        if ((modifiers & 0x100) != 0) flags |= 0x10;
        if ((modifiers & 0x200) != 0) flags |= 0x20;
        if ((modifiers & 0x400) != 0) flags |= 0x40;
        flags |= modifiers & 0xF;

        return pack(type, key, flags);
    }

    private static int extractHighBits(int encoded) {
        return (encoded >>> 24 & 0xE0);
    }

    private static int extractLowBits(int encoded) {
        return (encoded >>> 0 & 0xFFFF);
    }

    private KeyEncoder() {
    }
}
