/*
 * A ring-buffer pipe end in which skip grants a writer room for up to remaining bytes, and write
 * copies data into buffer, blocking until room is granted. available counts granted space not yet
 * written and written counts bytes not yet flushed; flush and finishIfDone fold both into read.
 * While pending is false, skip counts bytes straight into read and wakes no writer. fail and close
 * flush under the lock and call notifier.reclaim outside it when anything was flushed. Subclasses
 * hook into close through doClose.
 */
package unnamed;

import java.io.EOFException;
import java.io.InterruptedIOException;

public abstract class PipeEnd
{
    public final byte[]          buffer;
    public final MemoryReserve notifier;

    public long                  remaining; // bytes left to be skipped or filled (0 means EOF)

    public int                   available;
    public int                   written;

    public int                   read;
    public int                   writePos;

    public boolean               pending;

    public Exception             error;

    public boolean               closed;

    public PipeEnd(MemoryReserve notifier, byte[] buffer, int writePos, long remaining)
    {
        available = written = read = 0;
        closed    = false;

        // Negative lengths are rejected; pending starts true only when bytes remain, so a
        // zero-length pipe never grants writer space.
        if (remaining < 0L)
            throw new IllegalArgumentException();

        this.notifier = notifier;
        this.buffer = buffer;
        this.remaining = remaining;
        this.writePos = writePos;

        pending = remaining > 0L;
    }

    // check if pipe is open
    public final void checkOpen()
    {
        if (closed)
            throw new IllegalStateException();
    }

    private void checkError()
    {
        if (error != null)
            throw new IllegalStateException();
    }

    // consume up to n of the remaining bytes, returns the part of n that was not consumed
    public final synchronized int skip(int n)
    {
        // Example: remaining 10 and n 25 give count 10, remaining 0 and a return of 15. Waiting
        // writers are woken only once 64 bytes are granted or the end is reached.
        int count = n > remaining ? (int) remaining : n;

        if (count > 0)
        {
            remaining -= count;

            if (pending)
            {
                available += count;

                if (remaining == 0L || available >= 64)
                    notifyAll();
            }
            else
                read += count;
        }

        return n - count;
    }

    public final synchronized void write(byte[] data, int offset, int length) throws InterruptedIOException,
            EOFException
    {
        // The OR is negative if offset, length or the room after them is negative, so one test
        // checks all three bounds.
        if ((offset | length | (data.length - offset - length)) < 0)
            throw new IndexOutOfBoundsException();

        int n = 0, step, available;

        while (n < length)
        {
            checkOpen();
            checkError();

            if ((available = this.available) <= 0)
            {
                // No space and no bytes left to grant means the writer can never finish.
                if (remaining == 0L)
                    throw new EOFException();

                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException();
                }

                continue;
            }

            // Example: buffer length 100, writePos 90 and step 25 copy 10 bytes to the end and 15
            // to the start, leaving writePos at 15.
            if ((step = Math.min(length - n, available)) + writePos > buffer.length)
            {
                // write in two steps
                final int _step = buffer.length - writePos;

                System.arraycopy(data, offset + n, buffer, writePos, _step);
                System.arraycopy(data, offset + n + _step, buffer, 0, step - _step);

                writePos = step - _step;
            }
            else
            {
                System.arraycopy(data, offset + n, buffer, writePos, step);

                if ((writePos += step) == buffer.length)
                    writePos = 0;
            }

            this.available -= step;
            written += step;

            n += step;

            notifyAll();
        }
    }

    public final void fail(Exception exception)
    {
        if (exception == null)
            throw new NullPointerException();

        boolean flushed = false;

        synchronized (this)
        {
            checkOpen();
            checkError();

            error = exception;
            notifyAll();

            // Flushes only when nothing has been written yet.
            if (written <= 0)
                flushed = flush();
        }

        if (flushed)
            notifier.reclaim();
    }

    // flush written bytes from pipe (returns true if there were bytes to flush)
    public final boolean flush()
    {
        pending = false;

        int bytes;

        if ((bytes = available + written) > 0)
        {
            read += bytes;
            available = written = 0;

            return true;
        }

        return false;
    }

    // in case resource ends on last chunk, check to see if we should terminate pipe.
    public final void finishIfDone()
    {
        if (written == 0 && (error != null || (available == 0 && remaining == 0L)))
        {
            pending = false;

            read += available;

            available = 0;
        }
    }

    public void doClose()
    {
        // do nothing
    }

    public final void close()
    {
        boolean flushed = false;

        synchronized (this)
        {
            // Repeated closes do nothing, so doClose and reclaim run at most once.
            if (!closed)
            {
                closed = true;

                flushed = flush();

                doClose();

                notifyAll();
            }
        }

        if (flushed)
            notifier.reclaim();
    }
}
