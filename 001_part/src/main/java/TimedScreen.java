/**
 * GameSprite subtype that passes 13 as the last constructor argument; update only calls
 * GameSprite.update.
 */
public final class TimedScreen
		extends GameSprite
{
    public TimedScreen(GameScreen host, int token, int value) 
        {
            super( host, token, value, 13 );
            
        };
        @Override
        public final void update()
            {
                super.update();
            }
}
