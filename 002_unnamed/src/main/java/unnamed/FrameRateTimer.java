/*
 * Keeps Tween tasks in a singly linked list through their chained field, newest first, and starts
 * each one with the current listener and a frame interval fixed at 60 frames per second.
 * Cancelling unlinks matching tasks and calls cancel on them. detach cancels every task, but only
 * when the given queue is the current listener. A single shared instance is created on the first
 * call to getInstance.
 */
package unnamed;

public final class FrameRateTimer {

    private static FrameRateTimer instance;

    public TimerQueue listener;

    private long frameIntervalMs;

    private Tween taskHead;

    public FrameRateTimer() {
        super();
        setFrameRate(60);
    }

    public static FrameRateTimer getInstance() {
        if (instance == null)
            instance = new FrameRateTimer();
        return instance;
    }

    private void setFrameRate(int rate) {
        frameIntervalMs = computeFrameInterval(rate);
    }

    /**
     * Returns the whole-millisecond interval whose total over `rate` frames lies closest to 1000.
     * For 60: 16*60=960 is 40 off, 15*60=900 is 100 off and 17*60=1020 is 20 off, so 17 is chosen.
     * A rate of 40 returns 25 exactly.
     */
    public static int computeFrameInterval(int rate) {
        if (rate < 1)
            throw new IllegalArgumentException("illegal FPS");
        // compute interval length

        int frameInterval = 1000 /* ms */ / rate;
        int frameLength = frameInterval * rate;
        if (frameLength == 1000)
            return frameInterval;

        // compute neighbouring values for the frame duration of interest

        int frameLengthNeg = (frameInterval - 1) * rate;
        int frameLengthPos = (frameInterval + 1) * rate;
        int diff0 = Math.max(frameLength, 1000) - Math.min(frameLength, 1000);
        int diffNeg = Math.max(frameLengthNeg, 1000) - Math.min(frameLengthNeg, 1000);
        int diffPos = Math.max(frameLengthPos, 1000) - Math.min(frameLengthPos, 1000);

        // choose frame interval which minimizes frame duration difference

        if (diff0 < diffNeg) {
            if (diff0 < diffPos)
                return frameInterval;
            else
                return frameInterval + 1;
        }
        if (diffNeg < diffPos)
            return frameInterval - 1;
        else
            return frameInterval + 1;
    }

    public final void detach(TimerQueue listener) {
        if (this.listener == listener) {
            cancelAll();
            this.listener = null;
        }
    }

    /**
     * The listener may be null after detach; it is passed on as it is.
     */
    public final void schedule(Tween task) {
        task.chained = taskHead;
        taskHead = task;

        task.start(this, listener, frameIntervalMs);
    }

    /**
     * Removes and cancels only the first task matching both target and kind; later matches stay
     * scheduled.
     */
    public final void cancelTask(ItemListener target, int kind) {
        Tween predecessor = null, link, task = taskHead;
        while (task != null) {
            link = task.chained;
            if (task.target == target && task.kind == kind) {
                if (predecessor != null) {
                    predecessor.chained = link;
                    task.chained = null;
                } else {
                    taskHead = link;
                }

                task.cancel();
                break;
            }

            predecessor = task;
            task = link;
        }
    }

    /**
     * Removes every task for the target. predecessor advances only past kept tasks, so runs of
     * adjacent matches are all unlinked.
     */
    public final void cancelTasksFor(ItemListener target) {
        Tween predecessor = null, link, task = taskHead;
        while (task != null) {
            link = task.chained;

            if (task.target == target) {
                if (predecessor != null) {
                    predecessor.chained = link;
                    task.chained = null;
                } else {
                    taskHead = link;
                }

                task.cancel();
            } else {
                predecessor = task;
            }

            task = link;
        }
    }

    /**
     * predecessor never advances, so each task in turn becomes the head and is unlinked from it,
     * leaving taskHead null at the end.
     */
    private void cancelAll() {
        Tween predecessor = null, link, task = taskHead;
        while (task != null) {
            link = task.chained;

            if (predecessor != null) {
                predecessor.chained = link;
                task.chained = null;
            } else {
                taskHead = link;
            }

            task.cancel();

            task = link;
        }
    }
}
