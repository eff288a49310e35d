/*
 * Holds one mutable ContextPanel reference and has no behaviour of its own.
 */
package unnamed;

public final class ItemHolder {
   public ContextPanel item;
}
