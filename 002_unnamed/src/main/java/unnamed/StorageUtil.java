/*
 * Locates storage folders on a device with the FileConnection API and keeps the results in static
 * state shared by all callers. getRoots lists and filters the registry roots. resolveDrive ranks
 * them through RootCandidate to choose the music, video, ringtone and graphics folders, and
 * initRoots derives the cache, promotions, themes and db folders from the private directory or the
 * music root. The single instance listens for root changes, which drop the cached root list and
 * post events, and for config changes to file name case sensitivity. Free space of the music and
 * cache roots is cached per slot for five seconds.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

public final class StorageUtil implements FileSystemListener, EventListener {

	/**
	 * Suffixes, matched ignoring case, that mark a root as a memory card.
	 */
	private static final String[] memoryCardPrefixes = new String[] { "/Mmc/", "/SD/", "/SDMusics/", "/SDMusic/", "/SDCard/", "/Storage Card/", "/Card/", "/E:/", "/MemoryCard/" };
	private static final String[] musicFolders = new String[] { "/Music/", "/Sounds/", "/SDMusics/", "/SDMusic/" };
	private static final String[] videoFolders = new String[] { "/Video/", "/Videos/", "/SDVideos/", "/SDVideo/" };
	private static final String[] ringtoneFolders = new String[] { "/Ringtones/", "/SDRingtones/", "/Tones/" };
	private static final String[] pictureFolders = new String[] { "/Pictures/", "/Graphics/", "/Images/", "/SDPictures/" };
	/**
	 * Secondary folder lists: each entry is appended to a root and probed in order, and pickPath
	 * creates the first entry when nothing else fits.
	 */
	private static final String[] musicDirs = new String[] { "Music/", "predefgallery/predefmusic/", "Sounds/Digital/", "Sounds/", "Data/Sounds/Digital/", "Data/Sounds/", "Nokia/Sounds/Digital/",
			"Nokia/Sounds/", "BlackBerry/music/", "home/user/music/", "audio/", "My Documents/My Music/" };
	private static final String[] videoDirs = new String[] { "Videos/", "Video/", "predefgallery/predefvideos/", "Data/Video/", "Nokia/Video/", "BlackBerry/videos/", "home/user/videos/" };
	private static final String[] ringtoneDirs = new String[] { "Ringtones/", "predefgallery/tones/", "predefgallery/predeftones/", "Tones/Ringtones/", "BlackBerry/ringtones/", "home/user/ringtones/",
			"Default sounds/Ring tones/", "music/ringtones/", "Data/Sounds/Simple/", "Nokia/Sounds/Simple/", "Music/Sounds/", "Music/" };
	private static final String[] wallpaperDirs = new String[] { "Wallpapers/", "Graphics/StaticWallpapers/", "predefgallery/predefgraphics/", "home/user/pictures/", "BlackBerry/pictures/",
			"Data/Images/Backgrounds/", "Nokia/Images/Backgrounds/", "Data/Images/", "Nokia/Images/", "Pictures/", "Picture/", "Graphics/", "Images/" };

	private static final StorageUtil instance = new StorageUtil();
	private static ObjectVector roots = null;
	private static long[] rootSpaces = null;
	private static boolean listenerRegistered = false;
	private static String memoryCardUrl;
	private static boolean memoryCardResolved = false;
	private static String privateRoot;
	private static String musicRoot = null;
	private static boolean musicResolved = false;
	private static String videoRoot = null;
	private static boolean videoResolved = false;
	private static String ringtoneRoot = null;
	private static boolean ringtoneResolved = false;
	private static String graphicsRoot = null;
	private static boolean graphicsResolved = false;
	private static ObjectVector ringtoneDirList = null;
	private static String dbRoot;
	private static String themesRoot;
	private static String promotionsRoot;
	private static String cacheRoot;
	private static final ObjectVector knownRoots = new ObjectVector();
	private static boolean separateDbRoot;
	/**
	 * Free-space cache: slot 0 follows the music root, and slot 1 follows the cache root when it
	 * lies on another root. A null times array means the cache must be rebuilt.
	 */
	private static long[] cachedFreeSpace = null;
	private static long[] cachedFreeSpaceTimes = null;
	private static Object[] cachedFreeSpaceLocks = null;
	private static boolean caseSensitiveLoaded = false;
	private static boolean caseSensitive;

	private StorageUtil() {
	}

	/**
	 * Drops the root list and the memory card lookup before notifying, so listeners that query
	 * roots see the new set.
	 */
	public final void rootChanged(int type, String rootUrl) {
		clearRootState();

		String normalized = normalizeUrl("file:///" + rootUrl);
		switch (type) {
		case FileSystemListener.ROOT_ADDED:
			notifyRootAdded(normalized);
			break;
		case FileSystemListener.ROOT_REMOVED:
			// inuse is true when any resolved media, db or cache folder starts with the removed
			// root URL.
			notifyRootRemoved(normalized, isRootPath(normalized));
		}
	}

	private void notifyRootAdded(String url) {
		Hashtable args = new Hashtable();
		args.put("url", url);
		EventBus.getInstance().notifyListeners("mobile.toolbox.StorageUtil.rootAdded", args, getClass());
	}

	private void notifyRootRemoved(String url, boolean inUse) {
		Hashtable args = new Hashtable();
		args.put("url", url);
		args.put("inuse", inUse ? Boolean.TRUE : Boolean.FALSE);
		EventBus.getInstance().notifyListeners("mobile.toolbox.StorageUtil.rootRemoved", args, getClass());
	}

	private static synchronized boolean isRootPath(String path) {
		return (musicRoot != null && musicRoot.startsWith(path)) || (videoRoot != null && videoRoot.startsWith(path)) || (ringtoneRoot != null && ringtoneRoot.startsWith(path))
				|| (graphicsRoot != null && graphicsRoot.startsWith(path)) || (dbRoot != null && dbRoot.startsWith(path)) || (cacheRoot != null && cacheRoot.startsWith(path));
	}

	public final void onEvent(int eventId, Flag type, Object owner, Object data) {
		if (eventId == 901 && data instanceof AppConfig) {
			AppConfig config = (AppConfig) data;
			setCaseSensitive(config.getBoolean("filename.casesensitive", false));
		}
	}

	private static synchronized void setCaseSensitive(boolean value) {
		caseSensitive = value;
	}

	/**
	 * On first use, registers for config changes and loads the current flag by calling onEvent
	 * directly with event 901, the id onEvent reads config from.
	 */
	private static synchronized boolean isCaseSensitive() {
		if (!caseSensitiveLoaded) {
			caseSensitiveLoaded = true;
			AppConfig config = AppConfig.getInstance();
			config.addListener(instance);
			instance.onEvent(901, Flag.ON, null, config);
		}
		return caseSensitive;
	}

	private static synchronized void clearRootState() {
		roots = null;
		memoryCardResolved = false;
	}

	/**
	 * Clears the lookups so the next getters resolve again; the resolved root strings stay set
	 * until then. A null cachedFreeSpaceTimes forces the free-space slots to be rebuilt.
	 */
	public static synchronized void reset() {
		clearRootState();
		dbRoot = null;
		musicResolved = false;
		videoResolved = false;
		ringtoneResolved = false;
		graphicsResolved = false;
		ringtoneDirList = null;
		cachedFreeSpaceTimes = null;
		listenerRegistered = false;
		caseSensitiveLoaded = false;
		knownRoots.clear();
	}

	private static boolean isDriveRoot(String url) {
		int len = url.length();
		if (len >= "/X:/".length()) {
			if (url.charAt(len - 4) == '/' && url.charAt(len - 2) == ':' && url.charAt(len - 1) == '/') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Index 0 is total size and index 1 is available size. Two volumes count as the same when
	 * their totals match and their free space differs by under 262144 bytes (256 KiB).
	 */
	private static boolean isSameVolume(long[] sizesA, long[] sizesB) {
		return sizesA[0] == sizesB[0] && Math.abs(sizesA[1] - sizesB[1]) < 262144;
	}

	private static synchronized void registerRootListener() {
		if (!listenerRegistered) {
			listenerRegistered = true;
			FileSystemRegistry.addFileSystemListener(instance);
		}
	}

	/**
	 * Builds the visible root list lazily; the result is shared and reused until a root change or
	 * reset nulls it.
	 */
	public static synchronized ObjectVector getRoots() {
		if (roots == null) {
			long[][] spaces;
			long[] sizes;

			registerRootListener();

			ObjectVector hidden = new ObjectVector();
			hidden.add("file:///system/");

			String privateDir = System.getProperty("fileconn.dir.private");
			if (privateDir != null) {
				hidden.add(privateDir);
			} else {
				hidden.add("file:///Private/");
			}

			// Extra roots to hide come from config as a ';'-separated list.
			String skipConfig = AppConfig.getInstance().getString("storage.ignore.fs.roots");
			if (skipConfig != null) {
				hidden.addAll(StringUtils.split(skipConfig, ';'));
			}

			// Hidden entries are normalized and lowercased so they can be matched against the
			// lowercased root below.
			for (int i = 0; i < hidden.count; i++) {
				hidden.set(i, normalizeUrl((String) hidden.get(i)).toLowerCase());
			}

			boolean hasDriveRoot = false;
			ObjectVector visible = new ObjectVector();
			Enumeration enumeration = FileSystemRegistry.listRoots();
			while (enumeration.hasMoreElements()) {
				String root = (String) enumeration.nextElement();
				root = normalizeUrl("file:///" + root);

				if (!hidden.contains(root.toLowerCase())) {
					if (isDriveRoot(root)) {
						hasDriveRoot = true;
					}
					visible.add(root);
				}
			}

			int count = visible.count;
			// When drive-letter roots exist, any other root whose volume matches a drive root
			// (same total size, free space within 256 KiB) is nulled out and removed below, so one
			// volume isn't listed twice.
			if (hasDriveRoot) {
				spaces = new long[count][];
				boolean[] isDrive = new boolean[count];
				for (int i = 0; i < count; i++) {
					String root = (String) visible.get(i);
					spaces[i] = getVolumeSizes(root);
					isDrive[i] = isDriveRoot(root);
				}
				for (int i = 0; i < spaces.length; i++) {
					sizes = spaces[i];
					// A non-drive root whose total size is unknown (0, or -1 on failure) is always
					// kept.
					if (!isDrive[i] && sizes[0] > 0) {
						for (int j = 0; j < spaces.length; j++) {
							if (j != i && isDrive[j] && isSameVolume(sizes, spaces[j])) {
								visible.set(i, null);
								count--;
								break;
							}
						}
					}
				}
			} else {
				spaces = null;
			}

			rootSpaces = new long[count];
			for (int i = 0; i < visible.count;) {
				String root = (String) visible.get(i);
				if (root == null) {
					visible.removeAt(i);
				} else {
					rootSpaces[i] = spaces != null ? spaces[i][0] : getTotalSize(root);
					i++;
				}
			}
			visible.trimToSize();
			roots = visible;
		}
		return roots;
	}

	private static String buildRootsKey() {
		getRoots();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < roots.count; i++) {
			if (i != 0) {
				buf.append('-');
			}
			buf.append(roots.get(i));
			buf.append('-');
			buf.append(rootSpaces[i]);
		}
		return buf.toString();
	}

	/**
	 * When the root set or their sizes change, the saved last drives are forgotten, so
	 * resolveDrive ranks the roots again.
	 */
	private static void storeRootConfiguration(AppConfig config) {
		String key = buildRootsKey();
		String stored = config.getString("storage.last.memory.configuration");
		if (stored != null && stored.equals(key)) {
			return;
		}
		config.putString("storage.last.memory.configuration", key);
		config.remove("storage.last.drive");
		config.remove("storage.last.drive.video");
	}

	/**
	 * Prefers the platform memory card property when it is an existing folder; otherwise takes the
	 * first listed root with a memory card suffix.
	 */
	private static String findMemoryCard() {
		registerRootListener();

		String url = normalizeUrl(System.getProperty("fileconn.dir.memorycard"));
		if (url != null && getFileKind(url) == 1) {
			return url;
		}
		ObjectVector roots = getRoots();
		for (int i = 0; i < roots.size(); i++) {
			String root = (String) roots.get(i);
			if (endsWithAny(root, memoryCardPrefixes) && getFileKind(root) == 1) {
				return root;
			}
		}
		return null;
	}

	/**
	 * Returns the saved last drive only if it still exists and either has at least 10485760 bytes
	 * (10 MiB) free or reports no size (0, which includes a failure). Specs without a last-drive
	 * key skip this step.
	 */
	private static String findSavedDrive(StorageSpec spec) {
		AppConfig config = AppConfig.getInstance();
		if (!spec.hasLastDriveKey()) {
			return null;
		}
		storeRootConfiguration(config);
		String url = normalizeUrl(config.getString(spec.lastDriveKey));
		if (url == null || getFileKind(url) != 1) {
			return null;
		}
		long space = getAvailableSize(url);
		if (space <= 0 || space >= 10485760L) {
			return url;
		}
		return null;
	}

	/**
	 * Tries the preferred drive from config, then the saved last drive, then every root ranked by
	 * free space and folder matches. Each step creates the folder if needed through
	 * pickPath(true), and the method returns null when no root yields a folder.
	 */
	private static String resolveDrive(StorageSpec spec) {
		registerRootListener();
		AppConfig config = AppConfig.getInstance();

		// 1. Try configured preference
		String drive = normalizeUrl(config.getString(spec.preferenceKey));
		if (drive != null) {
			RootCandidate candidate = new RootCandidate(spec, drive);
			String path = candidate.pickPath(true);
			if (path != null) {
				return path;
			}
		}

		// 2. Try last used drive
		drive = findSavedDrive(spec);
		if (drive != null) {
			RootCandidate candidate = new RootCandidate(spec, drive);
			String path = candidate.pickPath(true);
			if (path != null) {
				return path;
			}
		}

		// 3. Rank all roots by free space and folder matching
		RootCandidate[] candidates;
		ObjectVector roots = getRoots();
		candidates = new RootCandidate[roots.size()];
		for (int i = 0; i < roots.size(); i++) {
			candidates[i] = new RootCandidate(spec, (String) roots.get(i));
		}

		// While the flag is true, compare sorts by free space; after disable, it sorts by rank and
		// the preference tie-breaks. Both sorts share this one instance.
		final class CandidateComparator implements ObjectComparator {
			private boolean ascending = true;

			public final int compare(Object a, Object b) {
				RootCandidate ca = (RootCandidate) a;
				RootCandidate cb = (RootCandidate) b;
				if (this.ascending) {
					return ca.compareBySpace(cb);
				} else {
					return ca.compareByPreference(cb);
				}
			}

			public final void disable() {
				this.ascending = false;
			}
		}
		CandidateComparator comparator = new CandidateComparator();

		// Free space must be loaded before the first sort, which orders the candidates by it.
		for (int i = 0; i < roots.size(); i++) {
			candidates[i].loadFreeSpace();
		}

		Sorter.sortObjects(candidates, comparator);

		// Assign rank groups: roots with similar free space get same rank
		long prevSpace = Long.MAX_VALUE;
		int rank = 0;
		for (int i = 0; i < candidates.length; i++) {
			RootCandidate c = candidates[i];
			long space = c.freeSpace;
			if (space + 262144L < prevSpace) {
				rank++;
			}
			c.rank = rank;
			prevSpace = space;
		}

		// Unless strict ranking is requested, move every rank group
		// that contains an SD card behind all other groups
		if (!spec.strictRanking) {
			// Adding 1000 to every member of a group that contains an SD root puts the group
			// behind the groups still ranked below 1000, while demoted groups keep their order
			// among themselves. The r < 1000 check keeps a group from being shifted twice.
			for (int i = 0; i < candidates.length; i++) {
				RootCandidate c = candidates[i];
				int r = c.rank;
				if (r < 1000 && c.isSdCard) {
					for (int j = 0; j < candidates.length; j++) {
						RootCandidate other = candidates[j];
						if (other.rank == r) {
							other.rank = r + 1000;
						}
					}
				}
			}
		}

		comparator.disable();
		Sorter.sortObjects(candidates, comparator);

		for (int i = 0; i < candidates.length; i++) {
			RootCandidate candidate = candidates[i];
			String path = candidate.pickPath(true);
			if (path != null) {
				long space = candidate.freeSpace;
				// If the chosen root reports free space that is positive but under 204800 bytes
				// (200 KiB), the method aborts with error 70002 instead of trying the next root.
				if (space > 0 && space < 204800L) {
					throw new ErrorCodeException(70002);
				}
				return path;
			}
		}

		return null;
	}

	/**
	 * Collects the first existing ringtone folder under each root and places the resolved ringtone
	 * root first. When that root is missing from the list, it is put first and the previous first
	 * entry moves to the end.
	 */
	private static synchronized void initRingtoneDirs() {
		if (ringtoneDirList != null) {
			return;
		}
		ObjectVector roots = getRoots();
		ObjectVector dirs = new ObjectVector();
		boolean mainIncluded = false;
		String mainRoot = getRingtoneRoot();
		for (int i = 0; i < roots.size(); i++) {
			String root = (String) roots.get(i);
			root = findFolderWithSuffix(root, ringtoneDirs);
			if (StringUtils.isNotEmpty(root)) {
				dirs.add(root);
				if (root.equals(mainRoot)) {
					mainIncluded = true;
				}
			}
		}
		if (!mainIncluded) {
			if (dirs.isEmpty()) {
				dirs.add(mainRoot);
			} else {
				Object first = dirs.get(0);
				dirs.add(first);
				dirs.set(0, mainRoot);
			}
		}
		if (dirs.isEmpty()) {
			String musicRootUrl = getMusicRoot();
			String ringtoneUrl = musicRootUrl + "ringtones/";
			if (ensureFolder(ringtoneUrl, false)) {
				dirs.add(ringtoneUrl);
			}
		}
		dirs.trimToSize();
		ringtoneDirList = dirs;
	}

	private static String getPrivateRoot() {
		String url = normalizeUrl(System.getProperty("fileconn.dir.private"));
		if (url != null && getFileKind(url) == 1) {
			return url;
		}
		return null;
	}

	/**
	 * Decides whether the db folder goes to the private directory. The answer is no for a MIDlet
	 * scratch folder inside /private/ or /system/, unless the profile list is known and lacks
	 * MIDP-2.0, and no when storage.no.private.dir is set. When the music and private dirs are on
	 * different roots, it is yes only for the listed pairs that share one volume.
	 */
	private static boolean shouldUseSeparateDb() {
		if (privateRoot == null) {
			return false;
		}
		String priv = privateRoot.toLowerCase();
		if (priv.indexOf("/private/") >= 0 || priv.indexOf("/system/") >= 0) {
			if (priv.indexOf("/midlets/") >= 0 && priv.endsWith("/scratch/")) {
				// MIDlet scratch folder: no separate db unless the profile is known and not MIDP-2.0
				String profiles = System.getProperty("microedition.profiles");
				if (profiles == null || profiles.toUpperCase().indexOf("MIDP-2.0") >= 0) {
					return false;
				}
			}
		}
		AppConfig config = AppConfig.getInstance();
		if (config.getBoolean("storage.no.private.dir", false)) {
			return false;
		}
		if (musicRoot != null && !UrlUtil.rootUrl(musicRoot).equalsIgnoreCase(UrlUtil.rootUrl(privateRoot))) {
			String[][] rules = new String[][] { { "file:///Music/", "file:///filesystem/" }, { "file:///Sounds/", "file:///Private/" }, { "file:///Music/", "file:///Private/" },
					{ "file:///SDMusics/", "file:///Private/" } };
			for (int i = 0; i < rules.length; i++) {
				String[] rule = rules[i];
				if (rule[0].equalsIgnoreCase(musicRoot) && rule[1].equalsIgnoreCase(privateRoot)) {
					long[] musicSizes = getVolumeSizes(musicRoot);
					long[] privateSizes = getVolumeSizes(privateRoot);
					if (isSameVolume(musicSizes, privateSizes)) {
						return true;
					}
					return false;
				}
			}
			return false;
		}
		return true;
	}

	private static String resolveSubdir(boolean separateRoot, String folder) {
		AppConfig config = AppConfig.getInstance();

		// 1. Try database cache root from config
		String cachePath = config.getString("db.cache.root.path");
		if (cachePath != null && musicRoot != null) {
			String candidate = UrlUtil.rootUrl(musicRoot) + cachePath + folder;
			if (ensureFolder(candidate, true)) {
				return candidate;
			}
		}

		// 2. Try private root
		if (separateRoot && privateRoot != null) {
			String candidate = privateRoot + folder;
			if (ensureFolder(candidate, true)) {
				return candidate;
			}
		}

		// 3. Try music root with SE "system/" subdir
		if (musicRoot == null) {
			// Every later step needs the music root, so without it resolution fails with error
			// 70000.
			throw new ErrorCodeException(70000);
		}
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("SonyEricsson")) {
			String candidate = UrlUtil.rootUrl(musicRoot) + "system/" + folder;
			if (ensureFolder(candidate, true)) {
				return candidate;
			}
		}

		// 4. Try music root directly
		String candidate = musicRoot + folder;
		if (ensureFolder(candidate, true)) {
			return candidate;
		}

		// 5. Fallback: if SDMusics, try SDOthers
		if (musicRoot.equalsIgnoreCase("file:///SDMusics/")) {
			candidate = "file:///SDOthers/" + folder;
			if (ensureFolder(candidate, true)) {
				return candidate;
			}
		}

		return musicRoot;
	}

	/**
	 * Runs once per reset, guarded by dbRoot, which resolveSubdir always sets unless it throws, so
	 * a failed run is retried on the next call. privateRoot is needed only while resolving and is
	 * cleared afterwards.
	 */
	private static synchronized void initRoots() {
		if (dbRoot != null) {
			return;
		}
		registerRootListener();
		privateRoot = getPrivateRoot();
		getMusicRoot();
		cacheRoot = resolveSubdir(true, "cache/");
		promotionsRoot = resolveSubdir(true, "promotions/");
		themesRoot = resolveSubdir(true, "themes/");
		dbRoot = resolveSubdir(shouldUseSeparateDb(), "db/");
		// True when cache and db sit on different roots, which gives the free-space cache a second
		// slot.
		separateDbRoot = !UrlUtil.rootUrl(cacheRoot).equals(UrlUtil.rootUrl(dbRoot));
		privateRoot = null;
	}

	/**
	 * Returns {totalSize, availableSize}; the defaults -1 and 0 stay in place for any value that
	 * could not be read.
	 */
	public static long[] getVolumeSizes(String url) {
		long[] arr = new long[2];
		arr[0] = -1;
		arr[1] = 0;

		FileConnection fc = null;
		try {
			fc = FileUtil.openConnection(url, 1);
			arr[0] = fc.totalSize();
			arr[1] = fc.availableSize();
		} catch (Exception e) {
		} finally {
			FileUtil.closeConnection(fc);
		}
		return arr;
	}

	public static long getTotalSize(String url) {
		long size = -1;
		FileConnection fc = null;
		try {
			fc = FileUtil.openConnection(url, 1);
			size = fc.totalSize();
		} catch (Exception e) {
		} finally {
			FileUtil.closeConnection(fc);
		}
		return size;
	}

	/**
	 * 0 is the result both for a null URL and for any failure; resolveDrive and findSavedDrive
	 * treat values of 0 or less as an unknown size.
	 */
	public static long getAvailableSize(String url) {
		FileConnection fc = null;
		if (url == null) {
			return 0;
		}
		try {
			fc = FileUtil.openConnection(url, 1);
			return fc.availableSize();
		} catch (Exception e) {
			return 0;
		} finally {
			FileUtil.closeConnection(fc);
		}
	}

	/**
	 * Copies the array references under the class lock, so a concurrent invalidation doesn't swap
	 * them mid-read; with no cache or an out-of-range slot, it queries directly. Each slot
	 * refreshes at most once every 5000 ms under its own lock, and the zero initial time forces
	 * the first read.
	 */
	private static long cachedAvailableSize(int cacheIndex, String url) {
		long[] times;
		long[] spaces;
		Object[] locks;
		synchronized (StorageUtil.class) {
			times = cachedFreeSpaceTimes;
			spaces = cachedFreeSpace;
			locks = cachedFreeSpaceLocks;
		}
		if (times == null || cacheIndex >= times.length) {
			return getAvailableSize(url);
		}
		synchronized (locks[cacheIndex]) {
			long now = System.currentTimeMillis();
			if (now - times[cacheIndex] > 5000) {
				spaces[cacheIndex] = getAvailableSize(url);
				times[cacheIndex] = now;
			}
		}
		return spaces[cacheIndex];
	}

	/**
	 * Allocates one slot, or two when separateDbRoot is set, on the first call after startup,
	 * reset or invalidation.
	 */
	public static long getCachedAvailableSize(boolean forCache) {
		synchronized (StorageUtil.class) {
			if (cachedFreeSpaceTimes == null) {
				initRoots();
				getMusicRoot();
				int slots = separateDbRoot ? 2 : 1;
				cachedFreeSpaceTimes = new long[slots];
				cachedFreeSpace = new long[slots];
				cachedFreeSpaceLocks = new Object[slots];
				for (int i = 0; i < slots; i++) {
					cachedFreeSpaceTimes[i] = 0;
					cachedFreeSpaceLocks[i] = new Object();
				}
			}
		}

		// Slot 1 is used only for cache queries when the db root is separate; every other query
		// reads the music root's slot.
		if (forCache && separateDbRoot) {
			return cachedAvailableSize(1, cacheRoot);
		}
		return cachedAvailableSize(0, musicRoot);
	}

	public static void invalidateFreeSpaceCache() {
		synchronized (StorageUtil.class) {
			cachedFreeSpaceTimes = null;
		}
	}

	/**
	 * Probes the suffixes in array order and returns the first one under root that exists as a
	 * folder, or null if none does.
	 */
	private static String findFolderWithSuffix(String root, String[] suffixes) {
		for (int i = 0; i < suffixes.length; i++) {
			String candidate = root + suffixes[i];
			if (getFileKind(candidate) == 1) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Sets musicResolved before resolving, so a null result isn't retried until reset. A found
	 * root's drive is saved as the last drive, and its casing is recorded for toKnownRoot.
	 */
	private static synchronized void initMusicRoot() {
		if (musicResolved) {
			return;
		}
		musicResolved = true;
		StorageSpec spec = new StorageSpec("fileconn.dir.music", "storage.last.drive", "storage.drive", musicFolders, musicDirs, true);
		musicRoot = resolveDrive(spec);
		if (musicRoot == null) {
			return;
		}
		AppConfig config = AppConfig.getInstance();
		config.putString("storage.last.drive", UrlUtil.rootUrl(musicRoot));
		knownRoots.add(musicRoot);
	}

	public static String getMusicRoot() {
		initMusicRoot();
		return musicRoot;
	}

	public static synchronized String getVideoRoot() {
		if (!videoResolved) {
			videoResolved = true;
			StorageSpec spec = new StorageSpec("fileconn.dir.videos", "storage.last.drive.video", "storage.drive.video", videoFolders, videoDirs, true);
			videoRoot = resolveDrive(spec);
			if (videoRoot != null) {
				AppConfig config = AppConfig.getInstance();
				config.putString("storage.last.drive.video", UrlUtil.rootUrl(videoRoot));
				knownRoots.add(videoRoot);
			}
		}
		return videoRoot;
	}

	public static synchronized String getRingtoneRoot() {
		if (!ringtoneResolved) {
			ringtoneResolved = true;
			// The ringtone and graphics specs have no last-drive key and allow SD demotion.
			StorageSpec spec = new StorageSpec("fileconn.dir.tones", null, "storage.drive.ringtone", ringtoneFolders, ringtoneDirs, false);
			ringtoneRoot = resolveDrive(spec);
			if (ringtoneRoot != null) {
				knownRoots.add(ringtoneRoot);
			}
		}
		return ringtoneRoot;
	}

	public static synchronized String getGraphicsRoot() {
		if (!graphicsResolved) {
			graphicsResolved = true;
			StorageSpec spec = new StorageSpec("fileconn.dir.graphics", null, "storage.drive.wallpaper", pictureFolders, wallpaperDirs, false);
			graphicsRoot = resolveDrive(spec);
			if (graphicsRoot != null) {
				knownRoots.add(graphicsRoot);
			}
		}
		return graphicsRoot;
	}

	public static ObjectVector getRingtoneDirs() {
		initRingtoneDirs();
		return ringtoneDirList;
	}

	/**
	 * Caches the lookup, including a null result, until a root change or reset clears
	 * memoryCardResolved.
	 */
	public static synchronized String getMemoryCardRoot() {
		String url;
		if (memoryCardResolved) {
			url = memoryCardUrl;
		} else {
			url = findMemoryCard();
			new StringBuffer().append("Memory Card URL: ").append(url);
			memoryCardUrl = url;
			memoryCardResolved = true;
		}
		return url;
	}

	public static String getDbRoot() {
		initRoots();
		return dbRoot;
	}

	public static String getThemesRoot() {
		initRoots();
		return themesRoot;
	}

	public static String getPromotionsRoot() {
		initRoots();
		return promotionsRoot;
	}

	public static String getCacheRoot() {
		initRoots();
		return cacheRoot;
	}

	public static synchronized String toKnownRoot(String path) {
		if (!isCaseSensitive()) {
			for (int i = 0; i < knownRoots.count; i++) {
				String root = (String) knownRoots.get(i);
				if (StringUtils.startsWithIgnoreCase(path, root)) {
					return root + path.substring(root.length());
				}
			}
		}
		return path;
	}

	private static boolean endsWithAny(String url, String[] suffixes) {
		int len = url.length();
		for (int i = 0; i < suffixes.length; i++) {
			String suffix = suffixes[i];
			int slen = suffix.length();
			if (len >= slen && url.substring(len - slen, len).equalsIgnoreCase(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recurses on the parent directory first, then creates the folder. It fails when any step
	 * finds a non-folder entry (kind -1) or an error (kind -2), or throws.
	 */
	public static boolean ensureFolder(String url, boolean hidden) {
		try {
			int kind = getFileKind(url);
			if (kind == 1) {
				return true;
			} else if (kind != 0) {
				return false;
			} else {
				String parent = UrlUtil.parentDirectory(url);
				if (!ensureFolder(parent, hidden)) {
					return false;
				} else {
					createDirectory(url, hidden);
					return true;
				}
			}
		} catch (IllegalArgumentException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Appends a trailing slash when missing before canonicalizing; null stays null.
	 */
	private static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		if (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
			return UrlUtil.canonicalize(url);
		}
		return UrlUtil.canonicalize(new StringBuffer().append(url).append('/').toString());
	}

	/**
	 * Returns 1 for a folder, 0 when the entry is missing or access is denied, -1 for another
	 * existing entry, and -2 when opening or a query fails.
	 */
	private static int getFileKind(String url) {
		FileConnection fc;
		try {
			fc = FileUtil.openConnection(url, 1);
		} catch (Exception e) {
			return -2;
		}

		int kind;
		try {
			if (!fc.exists()) {
				kind = 0;
			} else if (fc.isDirectory()) {
				kind = 1;
			} else {
				// a non-directory entry still counts as a folder when it is a listed root
				kind = -1;
				ObjectVector roots = getRoots();
				for (int i = 0; i < roots.size(); i++) {
					Object root = roots.get(i);
					if (root.equals(url)) {
						kind = 1;
						break;
					}
				}
			}
		} catch (SecurityException se) {
			kind = 0;
		} catch (Exception e) {
			kind = -2;
		} finally {
			FileUtil.closeConnection(fc);
		}
		return kind;
	}

	/**
	 * mkdir runs only when the entry is still absent, and only a newly made folder is hidden.
	 */
	private static void createDirectory(String url, boolean hidden) throws IOException {
		FileConnection fc = FileUtil.openReadWrite(url);
		try {
			if (!fc.exists()) {
				fc.mkdir();
				if (hidden) {
					FileUtil.hide(fc);
				}
			}
		} finally {
			FileUtil.closeConnection(fc);
		}
	}

	/**
	 * Keeps everything after path's root and prefixes newRoot, so the result has the same
	 * subfolders on the new root.
	 */
	public static String rebaseUrl(String path, String newRoot) {
		String oldRoot = UrlUtil.rootUrl(path);
		return newRoot + path.substring(oldRoot.length());
	}

	public static String toNormalizedUrl(String path) {
		return normalizeUrl(path);
	}

	public static int fileKindOf(String url) {
		return getFileKind(url);
	}

	public static boolean hasAnySuffix(String url, String[] suffixes) {
		return endsWithAny(url, suffixes);
	}

	public static String findExistingFolder(String root, String[] suffixes) {
		return findFolderWithSuffix(root, suffixes);
	}

	public static String[] getMemoryCardPrefixes() {
		return memoryCardPrefixes;
	}
}
