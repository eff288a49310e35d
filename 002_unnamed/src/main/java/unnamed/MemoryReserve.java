package unnamed;

/**
 * Pre-reserved memory used as recyclable buffer for pipes.
 */
public final class MemoryReserve {
    /**
     * The queue of allocated pipes.
     */
    private final CircularBuffer slots = new CircularBuffer();

    /**
     * The reserved memory. Blocks are handed out at increasing offsets, wrapping around at the end.
     */
    private byte[] buffer;

    /**
     * The amount of bytes left.
     */
    private int remaining;

    /**
     * The offset for the next allocated block.
     */
    private int offset;

    public MemoryReserve() {
        buffer = null;
        remaining = 0;
        offset = 0;
    }

    /**
     * Initialize the reserve with the given size.
     * If that much memory is not available, the given percentage of the free memory is used,
     * halved until the allocation succeeds.
     */
    public final synchronized void reserve(int size, int percent) {
        if (percent <= 0 || percent > 100) {
            throw new IllegalArgumentException();
        }

        if (size <= 0) {
            throw new IllegalArgumentException();
        }

        if (buffer != null) {
            throw new IllegalStateException();
        }

        // A full collection is requested first so the single allocation of the requested size has
        // the best chance to succeed.
        System.gc();
        int allocated = size;
        try {
            buffer = new byte[allocated];
        } catch (OutOfMemoryError e) {
        }
        if (buffer == null) {
            // Fallback size is percent of free memory, capped at Integer.MAX_VALUE; e.g. 40
            // percent of 10,000,000 free bytes gives 4,000,000, then 2,000,000, 1,000,000 and so
            // on until one succeeds.
            allocated = (int) Math.min(Integer.MAX_VALUE,
                    percent * Runtime.getRuntime().freeMemory() / 100L);
            while (true) {
                try {
                    buffer = new byte[allocated];
                    break;
                } catch (OutOfMemoryError e) {
                    allocated /= 2;
                }
            }
        }
        // Holds the size actually obtained, which may be smaller than requested.
        remaining = allocated;
    }

    /**
     * Allocate the given amount of bytes.
     *
     * @param size The amount of bytes to allocate.
     */
    public final synchronized MemoryBlock allocate(long size, boolean output) {
        final MemoryBlock block = new MemoryBlock(this, buffer, offset, size, output);
        recordSlot(block, size);
        return block;
    }

    /**
     * Push the given allocation on the queue and advance the offset.
     *
     * @param pipe The pipe to register.
     * @param size The number of bytes allocated.
     */
    private void recordSlot(PipeEnd pipe, long size) {
        // A zero-size block takes no space, so neither the offset nor the queue changes.
        if (size == 0) {
            // virtual pipe
            return;
        }

        // update internal information
        offset = (int) ((offset + size) % buffer.length);

        // hand the free bytes to the new pipe
        if (remaining > 0) {
            // The new pipe takes what it can and returns what it did not consume.
            remaining = pipe.skip(remaining);
        }

        slots.put(pipe);
    }

    /**
     * Attempt to reclaim allocated space.
     */
    public final synchronized void reclaim() {
        // pop all finished pipes
        while (true) {
            PipeEnd pipe = (PipeEnd) slots.peek();
            if (pipe == null) {
                // empty
                break;
            } else {
                boolean released;
                synchronized (pipe) {
                    // collect the bytes this pipe has released
                    remaining += pipe.read;
                    pipe.read = 0;
                    // Only a pipe with no pending work may leave the queue; the loop stops at the
                    // first busy one so release stays in queue order.
                    released = !pipe.pending;
                }
                if (released) {
                    slots.remove();
                } else {
                    break;
                }
            }
        }
        // Bytes freed above are redistributed to the remaining pipes, oldest first, until none are
        // left.
        int count = slots.size();
        for (int i = 0; i < count; i++) {
            if (remaining == 0) {
                break;
            }
            remaining = ((PipeEnd) slots.get(i)).skip(remaining);
        }
    }
}
