/**
 * Flag of the menu Node (type 0): on while the sound may play, off while the app is paused.
 */
public final class WordFrame
{
	/**
	 * GameSprite.openMenu clears this when the app pauses.
	 */
	public boolean active;
}
