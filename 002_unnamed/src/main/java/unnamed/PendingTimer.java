package unnamed;

/**
 * A timer of the input dispatcher whose deadline counts from the last input event.
 */
public interface PendingTimer {
    /** Milliseconds after the last input event; zero or less means none. */
    long getDeadline();
}
