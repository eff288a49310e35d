package unnamed;

/**
 * One timer of a TimerQueue, a node of its sorted list: the queue calls callback.onFrame once
 * expireTime has passed and, when period is positive, inserts it again period milliseconds later.
 */
public final class TimedEntry {
    /**
     * Absolute time in milliseconds, as from System.currentTimeMillis.
     */
    public long expireTime;
    public long period;
    // true re-arms at a fixed rate (from the due time), false a fixed delay after the callback
    public boolean repeating;
    public boolean valid;
    public FrameListener callback;
    public TimedEntry next;
    public TimerQueue queue;

    /**
     * Period 0 makes a one-shot timer.
     */
    public TimedEntry(long delay, FrameListener callback) {
        this(delay, 0L, callback);
    }

    public TimedEntry(long delay, long period, FrameListener callback) {
        // The delay becomes an absolute time here, so the fire time is fixed when the entry is
        // made, not when it is queued.
        this(System.currentTimeMillis() + delay, callback, true);
        // Set after the chained call, since the three-argument form leaves period at 0.
        this.period = period;
    }

    /**
     * With absolute set, time is the fire time itself; otherwise it is a delay from now.
     */
    public TimedEntry(long time, FrameListener callback, boolean absolute) {
        this.expireTime = absolute ? time : System.currentTimeMillis() + time;
        this.callback = callback;
        this.valid = true;
    }

    /**
     * The entry stays linked until it is due; the queue then drops it without calling back.
     * Unlinking here is left out because insert and remove may only run on the loop thread.
     */
    public final void invalidate() {
        this.valid = false;
    }
}
