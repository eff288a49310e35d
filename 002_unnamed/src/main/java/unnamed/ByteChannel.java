/*
 * Declares a byte source that yields bytes and longs, takes pushed bytes, reports its size and
 * seeks.
 */
package unnamed;

public abstract interface ByteChannel {

    public abstract byte nextByte();

    public abstract long nextLong();

    public abstract void pushByte(final byte b);

    public abstract int getSize();

    public abstract void seek(long position);
}
