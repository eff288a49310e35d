package unnamed;

/**
 * Padding is a set of four integer values: top, left, bottom, and right.
 * Each field is initially zero.
 * 
 */
public final class Padding {
	public int top;
	public int left;
	public int bottom;
	public int right;

	/**
	 * Creates a new padding initialized to the zero values.
	 */
	public Padding() {
		this.top = 0;
		this.left = 0;
		this.bottom = 0;
		this.right = 0;
	}

	/**
	 * Creates a new padding initialized to the given padding values.
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 */
	public Padding(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/**
	 * Constructor that copies another Padding.
	 * @param another the padding to copy
	 */
	public Padding(Padding another) {
		this.top = another.top;
		this.left = another.left;
		this.bottom = another.bottom;
		this.right = another.right;
	}
	
	/**
	 * Horizontal total; for example, left 3 and right 5 give 8.
	 */
	public final int getWidth() {
		return left + right;
	}
	
	public final int getHeight() {
		return top + bottom;
	}

	/**
	 * Fields are printed in the order top, left, bottom, right, for example "[1, 2, 3, 4]".
	 */
	public final String toString() {
		StringBuffer b = new StringBuffer();
		b.append('[')
				.append(this.top).append(", ")
				.append(this.left).append(", ")
				.append(this.bottom).append(", ")
				.append(this.right).append(']');
		return b.toString();
	}

	public final boolean equals(Object o) {
		if (o instanceof Padding) {
			return equalsPadding((Padding) o);
		}
		return false;
	}

	private boolean equalsPadding(Padding p) {
		return p.top == this.top
				&& p.left == this.left
				&& p.bottom == this.bottom
				&& p.right == this.right;
	}

	public final int hashCode() {
		// Operator precedence makes this (top ^ left) | (bottom ^ right). Equal paddings always
		// hash the same, but swapping top and left also gives the same hash.
		return top ^ left | bottom ^ right;
	}
}
