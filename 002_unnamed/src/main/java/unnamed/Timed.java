/*
 * Declares a single accessor for an object's timestamp as a long.
 */
package unnamed;

public abstract interface Timed {
    abstract long getTimestamp();
}
