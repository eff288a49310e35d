package unnamed;

import java.io.IOException;

/**
 * ID3 frame of a kind that is not kept: its body is skipped so that the frame loop moves on to
 * the next frame.
 */
public final class SkipStream extends ChunkReader {
    public SkipStream(RandomAccessReader file, int offset, int limit, int version) throws IOException {
        super(file, offset, limit, version);
    }

    public final void readBody(int length) throws IOException {
        // A zero or negative length skips nothing.
        if (length > 0) {
            this.file.skip(length);
        }
    }
}
