/**
 * Type of GameContext.boardView, which nothing reads; the sound setting itself is
 * GameScreen.soundOn (setting 4).
 */
public final class SoundSettings
{
}
