/**
 * Holds an int array with a head index and a capacity; the array is allocated only for a nonzero
 * start.
 */
public final class IntBuffer {
	public int[] values = null;

	public int head = 0;

	public int size = 32;
	public IntBuffer() {
	}
	public IntBuffer(int start, int capacity) {
		this.size = capacity;
		if (start != 0) {
			this.values = new int[start];
		}
	}
}
