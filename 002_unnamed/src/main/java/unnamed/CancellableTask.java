package unnamed;

/**
 * Task that a different thread can ask to stop. Cancellation is cooperative: await() sets a flag,
 * and the worker sees it through checkCancelled() and then calls finish().
 */
public abstract class CancellableTask {
    // Synchronization object
    public final Object lock;

    // Listener notified on release and finish
    public final InputListener callback;

    private boolean cancelRequested;

    public int offsetX;
    public int offsetY;

    private boolean done;

    public CancellableTask(InputListener callback) {
        super();

        // Initialize the synchronization object
        this.lock = new Object();

        this.callback = callback;

        // Initialize the cancellation flag
        this.cancelRequested = false;

        this.offsetX = 0;
        this.offsetY = 0;

        this.done = false;

    }


    // CancellableTask methods


    /**
     * Informs the listener that the task is being released
     * and propagates the call to the onRelease() method
     */
    public final void release() {
        if (callback != null) {
            try {
                // A null selection tells the listener the task is going away. Listener failures
                // are swallowed so onRelease() always runs.
                callback.onSelect(null);
            } catch (RuntimeException e) {
                // Ignore
            }
        }
        onRelease();
    }

    /**
     * Abstract release method triggered by the invocation of
     * the release() method; subclasses should place termination
     * or finalization code here
     */
    public abstract void onRelease();

    // Marks the task as finished, optionally notifies the listener,
    // and wakes up any thread waiting in await()
    public void finish(boolean signal) {
        // The done flag is tested and set under the lock, so only the first call to finish()
        // notifies the listener and wakes waiters. Later calls return at once.
        synchronized (lock) {
            // Finishing happens only once
            if (done) {
                return;
            } else {
                done = true;
            }
        }

        if (signal && (callback != null)) {
            try {
                // The listener is called outside the lock so a callback that re-enters this task
                // cannot deadlock with await().
                callback.onMove(this, offsetX, offsetY, false);
            } catch (Exception e) {
                // Ignore
            }
        }

        synchronized (lock) {
            // Clear any threads waiting on the lock object
            lock.notifyAll();
        }
    }

    // Cancel handling methods

    public final void await() {
        // The lock is held for the whole wait, and lock.wait() releases it. This lets finish()
        // enter and call notifyAll().
        synchronized (lock) {
            if (done) {
                // Do nothing
                return;
            } else {
                // Signal the cancellation request
                cancelRequested = true;

                // Notify the implementation about its intended cancellation
                onCancel();

                try {
                    // Wait on the lock until the task is finished
                    while (!done) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancel handler; does nothing by default
     */
    public void onCancel() {}

    // Checks for cancellation and throws an exception
    // so the current operation breaks up
    public final void checkCancelled() {
        synchronized (lock) {
            if (!cancelRequested) {
                return;
            }
        }
        // Call finish outside the monitor to avoid deadlocks
        finish(true);
        // Throw a termination exception
        throw new RuntimeException("operation cancelled");
    }

    // Returns the current status of the cancel request
    public final boolean isCancelled() {
        boolean result;

        synchronized (lock) {
            result = cancelRequested;
        }

        return result;
    }

}
