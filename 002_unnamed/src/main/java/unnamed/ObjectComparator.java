/*
 * Callback that compares two objects and returns an int, letting callers plug in an ordering.
 */
package unnamed;

public interface ObjectComparator {
    public abstract int compare(final Object first, final Object second);
}
