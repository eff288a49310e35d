/*
 * Callback that receives an event type, a Flag, the event source and a value.
 */
package unnamed;

public interface EventListener {
    void onEvent(int type, Flag flag, Object source, Object value);
}
