package unnamed;

/**
 * Tells where in its input a reader currently is, for the message of a PositionedException.
 */
public interface PositionSource {
    /**
     * Returns text naming the reader's current place in its input, added to an exception message.
     */
    String getPosition();
}
