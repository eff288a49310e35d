/*
 * Keeps its own copy of the byte array given to the constructor.
 */
package unnamed;

public final class ImmutableBytes{
    
    public ImmutableBytes(byte bytes[])
    {
        data = new byte[bytes.length];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
    }

    public final byte data[];
}
