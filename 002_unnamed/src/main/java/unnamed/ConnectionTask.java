package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Background transfer of a media connection into a pipe of the player's memory reserve. open()
 * hands the task to the connection, which starts connecting; once connected it calls start(), and
 * the task then opens the pipe (connect) and copies the data into it (execute) on a thread of its
 * own. The reader waits in awaitResponse until the pipe exists. A failure goes into the pipe, so
 * the reader sees it.
 */
public abstract class ConnectionTask {
    public final ByteSourceStream connection;
    public final MemoryReserve listener;
    /**
     * The pipe the data goes into; set by connect, or by fail when it comes first.
     */
    public PipeEnd response;
    /**
     * closed is set under the lock and read by awaitResponse and the connecting thread.
     */
    public volatile boolean closed;

    public ConnectionTask(ByteSourceStream connection, MemoryReserve listener) {
        this.connection = connection;
        this.listener = listener;
    }

    public final String getUrl() {
        return connection.getURL();
    }

    public final String getContentType() {
        return connection.getContentType();
    }

    /**
     * The listener gets the connection's progress events.
     */
    public final void addListener(EventListener eventListener) {
        connection.onEvent(eventListener);
    }

    public final void open() {
        connection.setListener(this);
    }

    /**
     * Called by the connection once it is connected.
     */
    public final void start() {
        new Thread("ConnectionTask") {
            public final void run() {
                try {
                    // Checking closed and connecting under one lock means close either runs first,
                    // so the thread stops, or waits until the pipe exists, so close then closes it
                    // too.
                    synchronized (ConnectionTask.this) {
                        if (closed) {
                            return;
                        }
                        connect();
                    }
                    // The copy runs outside the lock, so close and awaitResponse are not held up
                    // while data flows.
                    execute();
                } catch (Exception e) {
                    // An error from connect or execute ends up in the pipe through fail.
                    fail(e);
                }
            }
        }.start();
    }

    /**
     * Blocks until the pipe exists or the task is closed.
     */
    public final synchronized void awaitResponse() throws InterruptedException {
        while (response == null && !closed) {
            // wait releases the lock, and an interrupt passes to the caller as
            // InterruptedException.
            wait();
        }
    }

    /**
     * Puts the error into the pipe, which is created for it when there is none yet, and releases
     * the connection.
     */
    public final void fail(Exception error) {
        PipeEnd pipe;
        synchronized (this) {
            if (response == null) {
                // A failure before connect still needs a pipe, so the reader has something to take
                // the error from.
                response = createResponse();
            }
            pipe = response;
            notifyAll();
        }
        // Only the first error is kept, and a pipe that is already closed is not failed.
        if (!pipe.closed && pipe.error == null) {
            pipe.fail(error);
        }
        connection.close();
    }

    /**
     * The whole content is in the pipe: the connection is no longer needed.
     */
    public final void fireStarted() {
        synchronized (this) {
            notifyAll();
        }
        connection.close();
    }

    public final void close() {
        PipeEnd pipe;
        synchronized (this) {
            closed = true;
            pipe = response;
            notifyAll();
        }
        connection.close();
        if (pipe != null) {
            pipe.close();
        }
    }

    /**
     * Opens the pipe for the connection's content; runs holding this task's lock.
     */
    public abstract void connect();

    public abstract void execute() throws IOException, InterruptedException;

    /**
     * An empty pipe, which carries a failure that comes before connect.
     */
    public abstract PipeEnd createResponse();

    public abstract InputStream openInputStream();

    public abstract long getContentLength();
}
