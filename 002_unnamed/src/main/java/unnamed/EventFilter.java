/*
 * Callback that decides whether an action key from a messenger is accepted.
 */
package unnamed;

public interface EventFilter {
    boolean accept(final Messenger messenger, final ActionKey key);
}
