/*
 * Read-only view of an item's label, mode, flags and index.
 */
package unnamed;

public interface Labeled {

    String getLabel();

    int getMode();

    boolean isEnabled();

    boolean isVisible();

    boolean isSelectable();

    boolean isEditable();

    int getIndex();
}
