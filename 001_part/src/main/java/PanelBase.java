/**
 * Abstract base for dialog panels; its constructor takes the owner but keeps nothing.
 */
public abstract class PanelBase
{

	public PanelBase(Dialogs owner) 
		{
		}

}
