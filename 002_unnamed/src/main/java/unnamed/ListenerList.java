/*
 * Keeps a synchronized set of listener objects, compared by reference, plus a cached array
 * snapshot of them. Every change clears the cache, and toArray rebuilds it on demand. dispatch
 * walks the array obtained at the start of the call and does not hold the lock while listeners
 * run.
 */
package unnamed;

public final class ListenerList {

    private final ObjectVector items;
    private Object[] cache;

    public ListenerList() {
        this.items = new ObjectVector();
        this.cache = null;
    }

    public final synchronized boolean add(final Object data) {
        // Null and an object already present by reference are refused, so a listener is never
        // registered twice.
        if (data == null || this.items.containsIdentity(data)) {
            return false;
        }
        this.items.add(data);
        this.cache = null;
        return true;
    }

    public final synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final synchronized void remove(final Object listener) {
        if (this.items.removeIdentity(listener)) {
            this.cache = null;
        }
    }

    public final synchronized void clear() {
        if (!this.items.isEmpty()) {
            this.items.clear();
            this.cache = null;
        }
    }

    public final synchronized Object[] toArray() {
        if (this.cache == null) {
            this.cache = this.items.toArray();
        }
        return this.cache;
    }

    public final void dispatch(final int id, final Flag flag, final Object param,
            final Object data, final int timestamp) {
        dispatchTo(this.toArray(), id, flag, param, data);
    }

    public static void dispatchTo(final Object[] list, final int id,
            final Flag flag, final Object param, final Object data) {
        // Each element is cast to EventListener. An exception thrown inside one listener's onEvent
        // is discarded so the remaining listeners still receive the event.
        for (int i = 0; i < list.length; i++) {
            final EventListener nl = (EventListener) list[i];
            try {
                nl.onEvent(id, flag, param, data);
            } catch (Exception ex) {
            }
        }
    }
}
