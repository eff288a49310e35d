/*
 * Pairs an integer kind with an array of TypedValue items and serializes them to a ByteStream as
 * kind, item count and then each item, with read taking them back in that order. equals and
 * hashCode compare kind and items element by element.
 */
package unnamed;

import java.io.EOFException;

public final class DataBlock {

    public final int kind;

    public final TypedValue items[];

    public DataBlock(int i, TypedValue atypedvalue[]) {
        kind = i;
        items = atypedvalue;
    }

    public final void write(ByteStream bytestream) {
        bytestream.writeInt(kind);
        bytestream.writeInt(items.length);
        for (int i = 0; i < items.length; i++) {
            items[i].write(bytestream);
        }

    }

    /**
     * Reads the layout write produces; a negative count makes the array allocation throw
     * NegativeArraySizeException.
     */
    public static DataBlock read(ByteStream bytestream) throws EOFException {
        int i = bytestream.readInt();
        int j = bytestream.readInt();
        TypedValue atypedvalue[] = new TypedValue[j];
        for (int k = 0; k < j; k++) {
            atypedvalue[k] = TypedValue.read(bytestream);
        }

        return new DataBlock(i, atypedvalue);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DataBlock)) {
            return false;
        }
        DataBlock datablock;
        if ((datablock = (DataBlock) obj).kind != kind) {
            return false;
        }
        if (datablock.items.length != items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!items[i].equals(datablock.items[i])) {
                return false;
            }
        }

        return true;
    }

    public final int hashCode() {
        // Starts from kind shifted left by 2, so kind 3 gives 12, and XORs in each item's hash;
        // equal blocks hash alike, and reordered items give the same hash too.
        int i = kind << 2;
        for (int j = 0; j < items.length; j++) {
            i ^= items[j].hashCode();
        }

        return i;
    }

}
