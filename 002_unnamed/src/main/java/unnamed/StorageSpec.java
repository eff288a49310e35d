/*
 * Describes one kind of media folder for StorageUtil.resolveDrive: the configured URL read from a
 * system property, config keys for the preferred and last-used drive, folder name lists, and
 * whether SD card roots keep their free-space rank.
 */
package unnamed;

public final class StorageSpec {
	public final String rootUrl;
	public final String lastDriveKey;
	public final String preferenceKey;
	public final String[] primaryFolders;
	public final String[] secondaryFolders;
	public final boolean strictRanking;

	public StorageSpec(String sysPropKey, String lastDriveKey, String preferenceKey, String[] primaryFolders, String[] secondaryFolders, boolean strictRanking) {
		String rawPath = System.getProperty(sysPropKey);
		// A graphics path ending in /Images/Pictures/ is cut back to its /Images/ parent.
		if (rawPath != null && sysPropKey.equals("fileconn.dir.graphics") && rawPath.endsWith("/Images/Pictures/")) {
			rawPath = rawPath.substring(0, rawPath.length() - "Pictures/".length());
		}

		this.rootUrl = StorageUtil.toNormalizedUrl(rawPath);
		this.lastDriveKey = lastDriveKey;
		this.preferenceKey = preferenceKey;
		this.primaryFolders = primaryFolders;
		this.secondaryFolders = secondaryFolders;
		this.strictRanking = strictRanking;
	}

	public final boolean hasLastDriveKey() {
		return this.lastDriveKey != null;
	}
}
