import java.util.Vector;

/**
 * The per-frame clock of a screen. It sits in the screen's scene (Board.attachNode) and on each
 * frame passes the time on: the screen it belongs to gets the game time, and every animated
 * listener (Synth tweens, pressed kind-1 groups) gets the time since it was added.
 */
public final class Scroller
		extends Element
{
	/**
	 * listeners and starts run in parallel: entry i of starts is the time listener i was added.
	 */
	private final Vector listeners = new Vector();
	private final Vector starts = new Vector();
	private int time;

	public final void advance(int time, int delta)
		{
			this.time = time;
			// The owner gets the absolute time; listeners get the time since they were added.
			if (this.owner != null)
				this.owner.onRange(time, delta);
			// A listener may drop itself or others while it runs, so the lists are copied first.
			Object[] listeners = new Object[this.listeners.size()];
			Object[] starts = new Object[listeners.length];
			this.listeners.copyInto(listeners);
			this.starts.copyInto(starts);
			for (int i = 0; i < listeners.length; i++)
				{
					((Listener) listeners[i]).onRange(time - ((Integer) starts[i]).intValue(), delta);
				}
		}

	public final void add(Listener listener)
		{
			// A second add is ignored and keeps the first start time.
			if (this.listeners.contains(listener))
				return;
			this.listeners.addElement(listener);
			// The start is the time of the last advance, or 0 before any advance.
			this.starts.addElement(new Integer(this.time));
		}

	public final void remove(Listener listener)
		{
			int i = this.listeners.indexOf(listener);
			if (i < 0)
				return;
			this.listeners.removeElementAt(i);
			this.starts.removeElementAt(i);
		}

	/**
	 * Drops every listener, which belong to the scene being replaced.
	 */
	public final void clear()
		{
			this.listeners.removeAllElements();
			this.starts.removeAllElements();
		}

	public final void draw(DrawableRegion region)
		{
		}
}
