/*
 * Reads length bytes as an unsigned big-endian number, with each byte weighted by 2^(shift × its
 * distance from the last byte).
 */
package unnamed;

public final class ByteUtil
{
	private ByteUtil() { }

	public static int bytesToInt(byte[] input, int offset, int length, int shift)
	{
		int result = 0;
		int vexp = 0;
		
		for (int i = length - 1; i >= 0; i--)
		{
			int ch;
			ch = input[offset + i];
			ch = (ch < 0)? 256 + ch : ch;
			// With shift 7, the bytes {0,0,2,1} give 2·128 + 1 = 257.
			result += ch * (1 << vexp * shift);
			vexp++;
		}
		
		return result;
	}
}
