/*
 * copy builds a new instance with the default constructor instead of duplicating this one.
 */
package unnamed;

public final class CopyableNode
	extends BinaryRecord {
	public final RecordEntry2 copy() {
		return new CopyableNode();
	}
}
