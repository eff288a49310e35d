package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose skip() can be trusted to move over exactly the bytes asked for, or up to the
 * end of the stream; StringUtils.skipFully relies on that.
 */
public abstract class SkipInputStream extends InputStream {
    private static final int SCRATCH_SIZE = 4096;

    public long skip(long count) throws IOException {
        return skipStream(this, count);
    }

    /**
     * Skips by reading into a scratch buffer until count bytes are read or the stream ends, so
     * streams whose own skip() does nothing still advance. Returns the number of bytes skipped.
     */
    public static long skipStream(InputStream in, long count) throws IOException {
        if (count <= 0L) {
            return 0L;
        }

        // The buffer is never larger than count, so a small skip allocates little; the cast is
        // safe because the minimum is at most 4096.
        byte[] scratch = new byte[(int)Math.min((long)SCRATCH_SIZE, count)];
        long skipped = 0L;

        while (skipped < count) {
            // Never asks for more than remains, so no more than count bytes are consumed. For
            // example, count 5000 reads 4096 and then 904.
            int read = in.read(scratch, 0, (int)Math.min((long)scratch.length, count - skipped));
            if (read < 0) {
                break;
            }

            skipped += (long)read;
        }

        return skipped;
    }
}
