/**
 * Base for objects that receive animation updates; subclasses override what they need.
 */
public class Listener 
{	 
	
	/**
	 * Default hooks do nothing, so subclasses override only what they need.
	 */
	public void onRange( int min , int max )
	    {
		}

	public void onToggle(int phase , boolean state, Synth publisher) 
			{
			}

}
