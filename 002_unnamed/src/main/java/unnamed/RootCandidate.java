/*
 * Evaluates one storage root against a StorageSpec so resolveDrive can rank roots and choose a
 * folder on the best one. The constructor probes the file system once to set the flags.
 * resolveDrive then fills freeSpace through loadFreeSpace and sets rank, sorts with compareBySpace
 * and later with compareByPreference, and calls pickPath on each candidate in turn until one
 * returns a folder.
 */
package unnamed;

public final class RootCandidate {
	private final StorageSpec spec;
	private final String path;
	private final boolean isConfiguredRoot;
	private final String derivedRoot;
	private final boolean matchesFolderNames;
	private final String existingFolder;
	public final boolean isSdCard;
	public long freeSpace;
	public int rank;

	public RootCandidate(StorageSpec spec, String path) {
		this.spec = spec;
		this.path = path;

		String configuredRoot = spec.rootUrl;
		// True when this root equals, ignoring case, the root of the configured URL; it stays
		// false when the spec has no configured URL.
		this.isConfiguredRoot = configuredRoot != null && path.equalsIgnoreCase(UrlUtil.rootUrl(configuredRoot));

		String derivedRoot = null;
		if (configuredRoot != null) {
			String derived = StorageUtil.rebaseUrl(configuredRoot, path);
			if (!derived.equalsIgnoreCase(path) && StorageUtil.fileKindOf(derived) == 1) {
				derivedRoot = derived;
			}
		}
		this.derivedRoot = derivedRoot;

		this.matchesFolderNames = StorageUtil.hasAnySuffix(path, spec.primaryFolders);
		this.existingFolder = StorageUtil.findExistingFolder(path, spec.secondaryFolders);
		this.isSdCard = path.indexOf("/SD") >= 0 || StorageUtil.hasAnySuffix(path, StorageUtil.getMemoryCardPrefixes());
	}

	public final void loadFreeSpace() {
		this.freeSpace = StorageUtil.getAvailableSize(this.path);
	}

	/**
	 * Returns 1 when this root has less space, so a sort puts the roots with the most free space
	 * first.
	 */
	public final int compareBySpace(RootCandidate other) {
		if (this.freeSpace < other.freeSpace) {
			return 1;
		} else if (this.freeSpace > other.freeSpace) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * The smaller rank wins. Ties are broken in turn by configured root, derived folder, primary
	 * folder name match and existing secondary folder, each time preferring the candidate that has
	 * the feature.
	 */
	public final int compareByPreference(RootCandidate other) {
		if (this.rank < other.rank) {
			return -1;
		} else if (this.rank > other.rank) {
			return 1;
		} else {
			if (this.isConfiguredRoot && !other.isConfiguredRoot) {
				return -1;
			} else if (!this.isConfiguredRoot && other.isConfiguredRoot) {
				return 1;
			} else {
				if (this.derivedRoot != null && other.derivedRoot == null) {
					return -1;
				} else if (this.derivedRoot == null && other.derivedRoot != null) {
					return 1;
				} else {
					if (this.matchesFolderNames && !other.matchesFolderNames) {
						return -1;
					} else if (!this.matchesFolderNames && other.matchesFolderNames) {
						return 1;
					} else {
						if (this.existingFolder != null && other.existingFolder == null) {
							return -1;
						} else if (this.existingFolder == null && other.existingFolder != null) {
							return 1;
						} else {
							return 0;
						}
					}
				}
			}
		}
	}

	public final String pickPath(boolean createIfMissing) {
		String rootUrl = spec.rootUrl;

		// Configured root with a secondary folder
		if (isConfiguredRoot && existingFolder != null && (derivedRoot != null || path.equals(rootUrl)) && UrlUtil.startsWithIgnoreCase(existingFolder, rootUrl)) {
			// This folder is used only when it lies under the configured URL, so a matching folder
			// elsewhere on the same root doesn't override the configured location.
			return existingFolder;
		}

		// Exact configured root path
		if (isConfiguredRoot) {
			if (createIfMissing) {
				if (StorageUtil.ensureFolder(rootUrl, false)) {
					return rootUrl;
				}
			} else if (StorageUtil.fileKindOf(rootUrl) == 1) {
				return rootUrl;
			}
		}

		// Configured folder moved onto this root
		if (derivedRoot != null) {
			return derivedRoot;
		}

		// Path already matches primary folder names
		if (matchesFolderNames) {
			return path;
		}

		// An existing secondary folder inside this path
		if (existingFolder != null) {
			return existingFolder;
		}

		// Try creating the configured folder on this root
		if (createIfMissing && rootUrl != null) {
			// Uses the same rebasing as the constructor, but here the folder may be created; it is
			// skipped when rebasing leaves only the root.
			String rebased = StorageUtil.rebaseUrl(rootUrl, path);
			if (!rebased.equalsIgnoreCase(path) && StorageUtil.ensureFolder(rebased, false)) {
				return rebased;
			}
		}

		// Try creating the first secondary folder inside the path
		String primaryPath = path + spec.secondaryFolders[0];
		// Every spec built by StorageUtil passes a non-empty secondary list, so index 0 exists.
		if (createIfMissing && StorageUtil.ensureFolder(primaryPath, false)) {
			return primaryPath;
		}

		return null;
	}
}
