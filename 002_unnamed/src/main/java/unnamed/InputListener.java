/*
 * Callback interface for pointer moves with a down flag, for selections, and for keys with
 * coordinates.
 */
package unnamed;

public interface InputListener
{
	public abstract void onMove(Object sender, int x, int y, boolean isDown);

	public abstract void onSelect(Object sender);

	public abstract void onKey(int ordinal, int x, int y);
}
