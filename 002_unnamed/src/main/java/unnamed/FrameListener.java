/*
 * Callback invoked with a TimedEntry and a time value.
 */
package unnamed;

public interface FrameListener {
    void onFrame(TimedEntry timer, long time);
}
