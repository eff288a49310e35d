package unnamed;

/**
 * Group that keeps one of its items in state 1; an item tells its owner when it enters state 1.
 */
public interface Owner {
    /**
     * Called by the item entering state 1, so the owner can tell which item holds it.
     */
    void setCurrent(Stateful item);
}
