/**
 * Reference subtype holding letter, bonus-code and flag arrays; its constructor leaves bonusCodes
 * and flags null.
 */
public final class TileLayout 
		extends Reference
{
	public short[] letters;
	public short[] bonusCodes;
	public byte[] flags;
	public TileLayout()
		{
			bonusCodes = null;
			flags = null;
		}

	
}
