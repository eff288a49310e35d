/*
 * Orders boxed Float values ascending as 1, -1 or 0; NaN compares equal to everything.
 */
package unnamed;

public final class FloatComparator implements ObjectComparator
{
	public final int compare(Object first, Object second)
	{
		final float x = ((Float) first).floatValue();
		final float y = ((Float) second).floatValue();
	
		if (x > y)
			return 1;
		
		if (x < y)
			return -1;
		
		return 0;
	}
}
