/*
 * Wraps a track container with its lowercased key and URL, each null when empty, for sortByKey
 * ordering.
 */
package unnamed;

public final class ContainerEntry {
	public TrackContainer container;
	public String titleKey;
	public String urlKey;

	public ContainerEntry(RecordStoreBase store, TrackContainer container) {
		this.container = container;
		this.titleKey = container.key.toLowerCase();
		if (this.titleKey.length() == 0) {
			this.titleKey = null;
		}
		this.urlKey = container.getUrl().toLowerCase();
		if (this.urlKey.length() == 0) {
			this.urlKey = null;
		}
	}
}
