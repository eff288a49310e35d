/*
 * Receives selection callbacks from a Tween source, either plain, with a selected flag, or with an
 * attached value.
 */
package unnamed;

public interface ItemListener {
    
	void onSelect(Tween source);

	void onSelectFlagged(Tween source, boolean selected);

	void onSelectValue(Tween source, Object value);
	
}
