package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A pipe through a slice of the MemoryReserve buffer: the downloader writes into it (PipeEnd.write)
 * and the player reads it through inputStream, which hands the bytes it has read back to the
 * reserve so the writer can go on.
 */
public final class MemoryBlock extends PipeEnd {
    public final InputStream inputStream;

    // where the next byte to read is, following writePos around the buffer
    private int readPos;

    /**
     * The output flag (set for transport streams) does not change how the block is read.
     */
    public MemoryBlock(MemoryReserve notifier, byte[] buffer, int offset, long size, boolean output) {
        super(notifier, buffer, offset, size);
        // Reading starts at the slice's offset in the shared buffer.
        readPos = offset;
        inputStream = new BlockInputStream();
    }

    private final class BlockInputStream extends InputStream {

        public final int read() throws IOException {
            byte[] one = new byte[1];
            // The mask keeps bytes 128 to 255 positive, so they can't be mistaken for -1, the end
            // of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        /**
         * Blocks until bytes are written, the writer fails or everything has been read.
         */
        public final int read(byte[] data, int offset, int length) throws IOException {
            // The OR of the three values is negative when any one of them is, so this checks the
            // start, the length and the end together.
            if ((offset | length | (data.length - offset - length)) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) {
                return 0;
            }
            int n;
            synchronized (MemoryBlock.this) {
                while (written <= 0) {
                    if (closed) {
                        throw new IOException("closed");
                    }
                    if (error != null) {
                        throw new IOException(error.toString());
                    }
                    if (available == 0 && remaining == 0L) {
                        // Everything has been written and read: the block can leave the reserve.
                        finishIfDone();
                        break;
                    }
                    try {
                        // Releases the lock until a notify on this block.
                        MemoryBlock.this.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                if (written > 0) {
                    n = Math.min(length, written);
                    // Copies in two parts across the end of the buffer. With a buffer 100 long,
                    // readPos 95 and n 10, it takes 5 bytes from 95 and 5 from 0.
                    int first = Math.min(n, buffer.length - readPos);
                    System.arraycopy(buffer, readPos, data, offset, first);
                    System.arraycopy(buffer, 0, data, offset + first, n - first);
                    // The modulo keeps readPos inside the buffer.
                    readPos = (readPos + n) % buffer.length;
                    written -= n;
                    read += n;
                    // wakes a writer that may wait for the pipe to drain
                    MemoryBlock.this.notifyAll();
                } else {
                    // -1 is the end of stream; the reserve is still asked to reclaim.
                    n = -1;
                }
            }
            // The reserve is called outside this block's lock, as PipeEnd.close does.
            notifier.reclaim();
            return n;
        }

        public final int available() {
            synchronized (MemoryBlock.this) {
                return written > 0 ? written : 0;
            }
        }

        public final void close() {
            MemoryBlock.this.close();
        }
    }
}
