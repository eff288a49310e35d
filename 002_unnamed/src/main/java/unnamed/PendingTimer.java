package unnamed;

/**
 * A timer of the input dispatcher whose deadline counts from the last input event; run once
 * the deadline has passed.
 */
public interface PendingTimer extends Runnable {
    /** Milliseconds after the last input event; zero or less means none. */
    long getDeadline();
}
