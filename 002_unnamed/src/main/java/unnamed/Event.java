/*
 * Mutable input record: a type byte plus the fields filled by whichever constructor is used (a
 * region point and rectangle, a key code with modifiers and pressed flag, or an opaque payload),
 * with next and prev links for chaining. A repeat delay and a trackpad flag are static and shared
 * by every event.
 */
package unnamed;

public final class Event {

	private static int repeatDelay;

	private static boolean trackpadFlag;

	public Event next;

	public Event prev;

	public Point region;

	public int x, y, width, height;

	public int keyCode;

	public boolean pressed;

	private int modifiers;

	public byte type;

	private Object payload;

	public Event(int type) {
		this.type = (byte) type;
	}

	public Event(int type, Point src, int x, int y, int width, int height) {
		this(type);
		region = src;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Event(int type, Object payload) {
		this(type);
		this.payload = payload;
	}

	public Event(int type, int keyCode, int modifiers, boolean pressed) {
		this(type);
		this.keyCode = keyCode;
		this.pressed = pressed;
		this.modifiers = modifiers;
	}

	public Event(int type, int x, int y, CountingSemaphore semaphore) {
		this(type);
		this.x = x;
		this.y = y;
		payload = semaphore;
	}

	/**
	 * Deltas under 24 in magnitude become 0; larger ones scale by 0.4 with integer truncation,
	 * e.g. 30 gives 12 and -50 gives -20.
	 */
	public static int scaleDelta(int delta) {
		if ( Math.abs(delta) < 24 ) {
			return 0;
		}
		else {
			return 400 * delta / 1000;
		}
	}

	public static int getRepeatDelay() {
		return repeatDelay;
	}

	public static void setRepeatDelay(int delay) {
		repeatDelay = delay;
	}

	public static boolean isKeyEnabled(int keyCode) {
		return GameMidlet.getInstance().dispatcher.isKeyBound(keyCode);
	}

	public static void setTrackpadFlag(boolean flag) {
		trackpadFlag = flag;
	}

	public static boolean isTrackpadFlag() {
		return trackpadFlag;
	}

	public final void setType(int newType) {
		type = (byte) newType;
	}

	/**
	 * True for types 1 and 2 when modifier bit 0 is set.
	 */
	public final boolean hasModifier() {
		byte b = type;
		if ( (b != 1) && (b != 2) ) {
			return false;
		}
		else if ( (modifiers & 1) != 0 ) {
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean isPointerType() {
		// 510 has bits 1 to 8 set, so types 1 through 8 count as pointer types and type 0 does
		// not.
		return ((1 << type) & 510) != 0;
	}

	/**
	 * A non-null payload must be a CountingSemaphore, as set by the x/y/semaphore constructor, or
	 * the cast throws ClassCastException.
	 */
	public final void runPayload() {
		if ( payload != null ) {
			((CountingSemaphore) payload).release();
		}
	}

	public final Runnable getCallback() {
		return (Runnable) payload;
	}
}
