/*
 * Callback contract for objects that receive named notifications, together with their sender and
 * context, from the event bus.
 */
package unnamed;

public interface Committable {
	void onNotification(String eventName, Object sender, Object context);
}
