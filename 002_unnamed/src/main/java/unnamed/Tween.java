package unnamed;

/**
 * The abstract class for a single tween
 */
public abstract class Tween implements FrameListener {
    /**
     * The possible states the tween can be on
     */
    public static final int Initialized = 0;
    public static final int Running = 1;
    public static final int Destroyed = 2;
    
    /**
     * The timer event associated with this tween
     */
    public TimedEntry timerEvent;
    
    /**
     * The state of the tween, either initialized, running or destroyed
     */
    public int state;
    
    /**
     * The period of the tween, -1 when unset
     */
    public int period;
    
    /**
     * An integer hint that identifies the animation
     */
    public int kind;
    
    /**
     * The easing curve applied to each step
     */
    public short easingMode;
    
    /**
     * How the tween repeats
     */
    public short loopMode;

    /**
     * The current start time of the tween
     */
    public long startTime;
    
    /**
     * The reciprocal of the duration of the tween
     */
    public double rate;
    
    /**
     * The target of the tween to interpolate properties onto
     */
    public ItemListener target;
    
    /**
     * Next tween in a chain
     */
    public Tween chained;
    
    /**
     * The timer that started this tween; cleared when the tween ends or is cancelled.
     */
    public FrameRateTimer owner;
    
    /**
     * Construct a timed tween
     * @param target the target to tween properties onto
     * @param kind an integer hint that identifies the animation
     */
    public Tween(ItemListener target, int kind) {
        this.period = -1;
        this.target = target;
        this.kind = kind;
        this.state = Initialized;
        this.easingMode = 0;
        this.loopMode = 0;
        // Default duration is 1000 ms, so rate starts at 0.001 per millisecond.
        setDuration(1000);
    }
    
    /**
     * Set a value for easing mode
     * @param value
     */
    public final void setEasingMode(int value) {
        easingMode = (short) value;
    }
    
    /**
     * Set a value for loop mode
     * @param value
     */
    public final void setLoopMode(int value) {
        loopMode = (short) value;
    }
    
    /**
     * Sets the duration of the animation in milliseconds.
     * @param value the duration in milliseconds
     */
    public final void setDuration(long value) {
        // A zero duration makes rate infinite, so any positive elapsed time finishes a loop-mode-0
        // tween at once.
        rate = 1.0 / value;
    }
    
    /**
     * Sets the period; values below 1 clear it
     * @param value the period
     */
    public final void setPeriod(int value) {
        if (value < 1) {
            period = -1;
            return;
        }
        period = value;
    }
    
    /**
     * Returns the payload of this tween
     * @return the payload of this tween
     */
    public Object getPayload() {
        return null;
    }
    
    /**
     * Returns the result of this tween
     * @return the result of this tween
     */
    public Object getResult() {
        return null;
    }

    /**
     * Start the tween at a certain start time
     * @param manager the timer that owns the tween
     * @param concurrent the TimerQueue to add the tween on to
     * @param startTime the start time of the tween
     */
    public final void start(FrameRateTimer manager, TimerQueue concurrent, long startTime) {
        long time = startTime;
        if (period != -1) {
            // With a period set, the first frame is no earlier than the computed frame interval.
            time = Math.max(FrameRateTimer.computeFrameInterval(period), startTime);
        }
        this.owner = manager;
        this.timerEvent = new TimedEntry(0L, time, this);
        concurrent.insert(timerEvent);
    }
    
    /**
     * Stop the tween immediately
     */
    public final void cancel() {
        if (timerEvent != null) {
            timerEvent.invalidate();
            timerEvent = null;
        }
        
        // Only a running tween notifies its target, so cancelling before the first frame stays
        // silent.
        if (state == Running) {
            target.onSelectFlagged(this, false);
        }
        
        state = Destroyed;
        owner = null;
    }
    
    
    public final void onFrame(TimedEntry timerEvent, long playhead) {
        // Order matters: the timer entry is dropped and the owner task cancelled before onEnd, so
        // onEnd runs with no owner.
        if (advance(playhead)) {
            this.timerEvent.invalidate();
            this.timerEvent = null;
            
            owner.cancelTask(this.target, this.kind);
            this.owner = null;
            
            onEnd();
        }
    }
    
    /**
     * Interpolate the target properties with the values computed at a certain position in the playhead
     * @param playhead the playhead in time
     * @return true when the tween should be ended
     */
    public final boolean advance(long playhead) {
        if (state == Destroyed) {
            return false;
        }

        // The first call only starts the tween
        if (state == Initialized) {
            state = Running;
            startTime = playhead;

            return onStart();
        }

        // Update the state, interpolating the registered target properties
        long elapsed = playhead - startTime;
        // Clamped so a playhead before the start time yields 0, not a negative step.
        double easedStep = Math.max(elapsed * rate, 0);

        // 0 runs once, 1 repeats from 0, 2 ping-pongs; for example 1.25 becomes 0.75 in mode 2.
        switch (loopMode) {
        case 0 :
            if (easedStep < 1) {
                return onStep(applyEasing(easedStep));
            }
            // Reaching or passing the end destroys the tween without a final onStep at 1.
            state = Destroyed;
            break;
        case 1 :
            easedStep = easedStep % 1;

            if (!onStep(applyEasing(easedStep))) {
                return false;
            }
            break;
        case 2 :
            easedStep = easedStep % 2;
            if (easedStep > 1) {
                easedStep = 2.0 - easedStep;
            }

            if (!onStep(applyEasing(easedStep))) {
                return false;
            }
            break;
        }

        // Modes 1 and 2 end only when onStep returns true; an unknown loop mode ends on the first
        // step.
        return true;
    }
    
    /**
     * Called when the tween is starting up.
     * @return true to end the tween right away
     */
    public boolean onStart() {
        // The default returns true, so a subclass must override this to keep running past the
        // first frame.
        return true;
    }
    
    /**
     * Called to say the tween has ended.
     */
    public void onEnd() {
    }
    
    /**
     * Apply the stepping value onto the target data
     * @param value the normalized value
     * @return true to end the tween
     */
    public boolean onStep(double value) {
        return true;
    }
    
    /**
     * Apply a type of easing curve onto the value
     * @param value the normalized value
     * @return the eased result
     */
    private double applyEasing(double value) {
        switch (easingMode) {
            case 1:
                // Mode 1 eases out, mode 2 eases in, mode 3 is smoothstep; 0.5 maps to 0.75, 0.25
                // and 0.5.
                value = 1.0 - (1.0 - value) * (1.0 - value);
                break;

            case 2:
                value = value * value;
                break;

            case 3:
                value = (-2.0 * value + 3.0) * value * value;
                break;
        }

        return value;
    }

}
