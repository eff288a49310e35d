/*
 * Eases one int between a start and an end value for a listener. onStart sends the start value,
 * each onStep sends the interpolated value only when it changes, and onEnd sends the end value and
 * a flag. Exceptions thrown by the listener are swallowed, so a failing listener cannot stop the
 * animation.
 */
package unnamed;

public final class AnimatedIntValue extends Tween
{
	private int[] minValues = new int[1];
	private int[] maxValues = new int[1];
	/**
	 * This single array is passed to the listener on every step, so a listener that keeps it will
	 * see it change later.
	 */
	private int[] currentValues = new int[1];

	/**
	 * Constructor
	 */
	public AnimatedIntValue(ItemListener target, int property, int min, int max)
	{
		super(target, property);
		minValues[0] = min;
		maxValues[0] = max;
		currentValues[0] = min;
	}

	final public Object getPayload()
	{
		return maxValues;
	}

	final public Object getResult()
	{
		return currentValues;
	}

	final public boolean onStart()
	{
		try
		{
			target.onSelect(this);
		}
		catch (Exception e) { }

		try
		{
			target.onSelectValue(this, minValues);
		}
		catch (Exception e) { }

		return false;
	}

	final public void onEnd()
	{
		try
		{
			target.onSelectValue(this, maxValues);
		}
		catch (Exception e) { }

		try
		{
			target.onSelectFlagged(this, true);
		}
		catch (Exception e) { } 
	}

	final public boolean onStep(double c)
	{
		double min = minValues[0];
		double max = maxValues[0];
		// The result is clamped to the range even when min > max or c falls outside 0..1. For
		// example, min 10, max 20 and c 0.55 give 15.5, which truncates to 15, and c 1.3 clamps to
		// 20.
		int value = (int)Math.max(Math.min(max, min), Math.min(min + ((max - min) * c), Math.max(max, min)));

		if (value != currentValues[0])
		{
			currentValues[0] = value;

			try
			{
				target.onSelectValue(this, currentValues);
			}
			catch (Exception e) { }
		}

		return false;
	}
}
