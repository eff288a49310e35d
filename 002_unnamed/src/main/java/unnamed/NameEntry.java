/*
 * Pairs a record with its lowercased key, null when empty, for sortByName.
 */
package unnamed;

public final class NameEntry  {
	public RecordEntry2 record;
	public String key;

	public NameEntry(RecordStoreBase store, RecordEntry2 record) {
		this.record = record;
		this.key = record.key.toLowerCase();
		if (this.key.length() == 0) {
			this.key = null;
		}
	}
}
