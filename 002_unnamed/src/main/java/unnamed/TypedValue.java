package unnamed;

import java.io.EOFException;

/**
 * Tagged union of a one-byte type code and a payload. Subclasses override only the getter that
 * matches their type; every other getter keeps the default null, 0 or false.
 */
public abstract class TypedValue {
    /**
     * Shared singletons: read() returns these same instances for type 0 and type 19 rather than
     * allocating new ones.
     */
    public static final TypedValue NULL_VALUE = new ValueNode(0, (String) null);
    /**
     * Booleans are stored as type 19 with an int of -1 for true and 0 for false.
     */
    public static final TypedValue TRUE_VALUE = new FlagValue(19, -1);
    public static final TypedValue FALSE_VALUE = new FlagValue(19, 0);

    public static TypedValue ofInts(int kind, int value) { return new FlagValue(kind, value); }
    public static TypedValue ofString(int kind, String value) { return new ValueNode(kind, value); }
    public static TypedValue ofStrings(int kind, String[] value) { return new ValueNode(kind, value); }
    public static TypedValue ofObject(int kind, DataBlock value) { return new ValueNode(kind, value); }
    public static TypedValue ofValues(int kind, TypedValue[] value) { return new ValueNode(kind, value); }

    /**
     * Type code of this value; it selects which getter carries the payload.
     */
    public int type;


    // Constructors


    public TypedValue(int kind) {
        super();

        this.type = kind;
    }

    /**
     * Gets the value of this typed value as a string.
     * Valid with the string types (1 and 2) only
     *
     * @return the string value
     */
    public String getString() { return null; }

    /**
     * Gets the value of this typed value as an array of strings.
     * Valid with the string array types (13 and 14) only
     *
     * @return the string array value
     */
    public String[] getStrings() { return null; }

    /**
     * Gets the value of this typed value as a data block.
     * Valid with type 15 only
     *
     * @return the object value
     */
    public DataBlock getObject() { return null; }

    /**
     * Gets the value of this typed value as an array of typed values.
     * Valid with type 18 only
     *
     * @return the list value
     */
    public TypedValue[] getValues() { return null; }

    /**
     * Gets the value of this typed value as a 4-byte integer value.
     * Valid with the integer types (3 to 12, 16, 17 and 20 to 22) only
     *
     * @return the int value
     */
    public int getInt() { return 0; }

    /**
     * Gets the value of this typed value as a boolean value.
     * Valid with type 19 only
     *
     * @return the boolean value
     */
    public boolean getBoolean() { return false; }


    // Serialization


    /**
     * Writes the typed value to a byte stream.
     *
     * @param dos the byte stream
     */
    public final void write(ByteStream dos) {
        // The type byte is always written first, and read() depends on that order. Type 0 writes
        // only this byte.
        dos.writeByte((byte) type);

        // Each case here must mirror the matching case in read(). If a code is added to one switch
        // but not the other, the stream becomes unreadable from that point on.
        switch (type) {
        case 1:
        case 2:
            dos.writeUTF(getString());
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
            dos.writeInt(getInt());
            break;
        case 13:
        case 14:
            String[] strings = getStrings();
            // The layout is a count followed by that many UTF strings. A null array throws here.
            dos.writeInt(strings.length);

            for (int i = 0; i < strings.length; i++) {
                String s = strings[i];
                // A null entry is written as "" because writeUTF needs a string. read() turns ""
                // back into null, so a real empty string and a null element look the same after a
                // round trip.
                if (s == null) {
                    s = "";
                }
                dos.writeUTF(s);
            }
            break;
        case 15:
            // Nested values are written depth-first. Both this and the recursion in case 18 follow
            // the element's own write order.
            getObject().write(dos);
            break;
        case 18:
            TypedValue[] list = getValues();
            dos.writeInt(list.length);

            for (int i = 0; i < list.length; i++) {
                list[i].write(dos);
            }
            break;
        case 19:
            dos.writeBoolean(getBoolean());
            break;
        }
    }

    /**
     * Reads a typed value from a byte stream.
     *
     * @param dis the byte stream
     * @return the typed value read from the byte stream
     * @throws EOFException if the stream ends prematurely
     */
    public static TypedValue read(ByteStream dis) throws EOFException {
        TypedValue value = null;
        // The type byte is taken as signed. A code of 128 or more comes back negative and falls to
        // the default case.
        int type = dis.readByte();

        switch (type) {
        case 0:
            value = TypedValue.NULL_VALUE;
            break;
        case 1:
        case 2:
            value = ofString(type, dis.readUTF());
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
            value = ofInts(type, dis.readInt());
            break;
        case 13:
        case 14:
            int count = dis.readInt();
            // A negative count is rejected before any allocation. A count of zero gives an empty
            // array, never null.
            if (count < 0) {
                throw new IllegalArgumentException();
            }
            // The array is collected through a vector rather than allocated from count directly. A
            // huge count therefore grows the vector one element at a time and fails at end of
            // stream instead of forcing a large allocation up front.
            ObjectVector readStrings = new ObjectVector();

            // Empty strings are stored as null
            for (int i = 0; i < count; i++) {
                String s = dis.readUTF();
                if (s.length() == 0) {
                    s = null;
                }
                readStrings.add(s);
            }

            String[] strings = new String[readStrings.size()];
            readStrings.copyInto(strings);

            value = ofStrings(type, strings);
            break;
        case 15:
            value = ofObject(type, DataBlock.read(dis));
            break;
        case 18:
            int length = dis.readInt();
            if (length < 0) {
                throw new IllegalArgumentException();
            }
            ObjectVector readValues = new ObjectVector();

            for (int i = 0; i < length; i++) {
                // Recursion has no depth limit, so deeply nested lists can exhaust the stack.
                readValues.add(read(dis));
            }

            TypedValue[] list = new TypedValue[readValues.size()];
            readValues.copyInto(list);

            value = ofValues(type, list);
            break;
        case 19:
            boolean b = dis.readBoolean();
            // The shared constants are returned, so booleans read from a stream can also be
            // compared by identity.
            value = (b ? TRUE_VALUE : FALSE_VALUE);
            break;
        default:
            // An unknown type code, including a negative one, aborts the read with an unchecked
            // exception rather than EOFException.
            throw new IllegalArgumentException();
        }

        return value;
    }


    // Methods


    /**
     * Compares this typed value to the specified object.
     * The result is <code>true</code> if and only if the argument is not null
     * and is a <code>TypedValue</code> object of the same type that contains
     * the same values as this object.
     *
     * @param other the object to compare this typed value against
     * @return <code>true</code> if the typed values are equal;
     * <code>false</code> otherwise
     */
    public final boolean equals(Object other) {
        boolean result = false;

        if (other == this) {
            result = true;
        } else if (other instanceof TypedValue) {
            TypedValue otherValue = (TypedValue) other;

            // Values of different type codes are never equal, even when their payloads match (for
            // example, int 5 of type 3 and int 5 of type 4).
            if (otherValue.type == this.type) {
                result = true;

                switch (type) {
                case 0:
                    break;
                case 1:
                case 2:
                    String str1 = this.getString();
                    String str2 = otherValue.getString();

                    // Two null strings count as equal. A null string never equals a non-null one.
                    if (str1 == str2) {
                        result = true;
                    } else if (str1 != null) {
                        result = str1.equals(str2);
                    } else {
                        result = false;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 16:
                case 17:
                case 20:
                case 21:
                case 22:
                    return (this.getInt() == otherValue.getInt());
                case 13:
                case 14:
                    String[] values1 = this.getStrings();
                    String[] values2 = otherValue.getStrings();

                    // Element-wise comparison in which null equals only null, matching the
                    // null-for-empty rule used by read().
                    if (values1.length != values2.length) {
                        result = false;
                    } else {
                        for (int i = 0; i < values1.length; i++) {
                            if (values1[i] == null ? values2[i] != null : !values1[i].equals(values2[i])) {
                                result = false;
                                break;
                            }
                        }
                    }
                    break;
                case 15:
                    return this.getObject().equals(otherValue.getObject());
                case 18:
                    TypedValue[] list1 = this.getValues();
                    TypedValue[] list2 = otherValue.getValues();

                    if (list1.length != list2.length) {
                        result = false;
                    } else {
                        for (int i = 0; i < list1.length; i++) {
                            // Recursive comparison. Elements are assumed to be non-null, as read()
                            // always produces them.
                            if (!list1[i].equals(list2[i])) {
                                result = false;
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    return (this.getBoolean() == otherValue.getBoolean());
                default:
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Returns a hash code value for this typed value, made of the type
     * code and a type-specific hash of the payload.
     *
     * @return a hash code value for the typed value
     */
    public final int hashCode() {
        int result = 0;

        // The type is added in, so equal payloads under different codes usually hash apart. This
        // agrees with equals() distinguishing types.
        result += type;

        switch (type) {
        case 0:
            break;
        case 1:
        case 2:
            String string = getString();
            if (string != null) {
                result += string.hashCode();
            }
            break;
        case 13:
        case 14:
            result += StringUtils.arrayHashCode(getStrings());
            break;
        case 15:
            result += getObject().hashCode();
            break;
        case 18:
            result += StringUtils.arrayHashCode(getValues());
            break;
        default:
            // The default case covers the int types and also 19, where getBoolean() carries the
            // value and getInt() stays 0. It also covers any unknown code. All booleans therefore
            // hash to 19.
            result += (getInt() << 8);
        }

        return result;
    }

}
