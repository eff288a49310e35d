/*
 * Callbacks for menu item toggle, selection and change events, plus a removal event carrying only
 * a grid.
 */
package unnamed;

public interface NodeListener {
    void onItemToggled(MenuItem item, boolean toggled);

    void onItemSelected(MenuItem item, String value, int index);

    void onItemChanged(MenuItem item, LayoutGrid grid);

    void onItemRemoved(LayoutGrid grid);
}
