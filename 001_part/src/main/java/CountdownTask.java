/*
 * Timer task that passes Dialogs a count on each run, starting at start and dropping by one.
 */
import java.util.TimerTask;

public final class CountdownTask
		extends TimerTask
{
	private int remaining;

	public CountdownTask(int start)
		{
			this.remaining = start;
		}

	public final void run() 
		{
			Dialogs.updateCountdown( Dialogs.getInstance( ) , this.remaining-- );
		}
}
