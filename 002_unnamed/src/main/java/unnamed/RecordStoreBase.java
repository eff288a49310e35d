/*
 * Supplies the shared logic of a track library store, covering playlists, recency lists, deletion,
 * saving and sorting, and leaves storage access to the abstract methods a subclass implements.
 * Most mutating methods synchronize on the public lock field, which this class never assigns, so
 * it must be set before they run. Listeners added through addListener receive numbered events (300
 * to 306) from fireEvent as tracks change. Recency lists of types 10510, 10511 and 10512 keep
 * parallel id and time vectors in descending time order and are capped by a limit. Deletion flows
 * from deleteTracks through deleteRecords and removeTrackFromRecords, which strip ids from every
 * playlist and then rewrite the playlists marked pending.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public abstract class RecordStoreBase implements RecordSource {
	/**
	 * Shared instances of each entity type, built with their no-argument constructors.
	 */
	public static final CopyableNode defaultSerializer = new CopyableNode();
	public static final CellFactory defaultQuery = new CellFactory();
	public static final TrackContainer defaultFilter = new TrackContainer();
	public static final MemberInfo defaultSorter = new MemberInfo();
	public static final PersistentRecord defaultRange = new PersistentRecord();
	public final String storeName;
	/**
	 * Maps an Integer track id to a Boolean holding that track's isAbstract result;
	 * cacheRecordState fills it, isRecordSet reads it, and this class never removes entries.
	 */
	public final Hashtable booleanCache = new Hashtable();
	public Object lock;
	/**
	 * Starts at -1, so createNewRecord counts new playlists only after something sets this to zero
	 * or more.
	 */
	public int newCount;
	/**
	 * Incremented by touchRecord and once for each id removed from a type 10510 list in
	 * removeTrackFromRecords.
	 */
	public int changeCount;
	private final ListenerList dispatcher;
	/**
	 * Ids of tracks not yet claimed since markDirty; null before markDirty runs and again after
	 * flushPending.
	 */
	private IntHashSet pendingIds;

	public RecordStoreBase() {
		this.dispatcher = new ListenerList();
		this.newCount = -1;
		this.changeCount = 0;
		// Cache root used as the prefix of every name built by keyName.
		this.storeName = StorageUtil.getCacheRoot();
	}

	public abstract void savePlaylist(PersistentRecord record,
			boolean verify);

	public abstract void removeTrack(MemberInfo track, boolean verify)
			throws RecordStoreException;

	public abstract void beginChange();

	public abstract boolean hasNext();

	public abstract int countEntriesFor(int type);

	public abstract PersistentRecord findPlaylist(int index, String key);

	public abstract ObjectVector listPlaylists(int index);

	public abstract TrackContainer getOrCreateAlbum(String key, int index);

	public abstract CellFactory getArtistByName(String key, boolean create);

	public abstract CopyableNode getGenreByName(String key, boolean create);

	public abstract void removeRecord(int index);

	public abstract void storeTrack(MemberInfo track,
			boolean isModify);

	public abstract ObjectVector getTracksForGenreId(int index);

	public final void addListener(EventListener listener) {
		this.dispatcher.add(listener);
	}

	public final void removeListener(EventListener listener) {
		this.dispatcher.remove(listener);
	}

	/**
	 * Hands the flag, the source, this store and the constant 29 to the listener list.
	 */
	public final void fireEvent(int eventType, Object source, Flag connected) {
		this.dispatcher.dispatch(eventType, connected, source, this, 29);
	}

	/**
	 * For example, a storeName of "/c/" and an id of 7 give "/c/a7".
	 */
	public final String keyName(int id) {
		return this.storeName + "a" + id;
	}

	/**
	 * Reads the number between the last underscore of the file name and the first dot after it, so
	 * "song_12.mp3" yields 12. A missing underscore, a missing dot, or a non-numeric part such as
	 * in "a_.mp3" yields -1.
	 */
	public final int parseIndex(String url) {
		String name = UrlUtil.fileName(url);
		int pos = name.lastIndexOf('_');
		if (pos < 0) {
			return -1;
		}
		// The substring keeps the underscore, which is why the number is taken from index 1.
		name = name.substring(pos);
		int end = name.indexOf('.');
		if (end < 0) {
			return -1;
		}
		String part = name.substring(1, end);
		try {
			return Integer.parseInt(part);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * When resolve is true, rebuilds ids from the current items and, for the recency types,
	 * rebuilds times from the matching timestamp of each member. It then saves the record under
	 * the lock and clears its pending flag.
	 */
	public final void storeRecord(PersistentRecord record, boolean verify,
			boolean resolve) {
		if (resolve) {
			ObjectVector ids = new ObjectVector();
			ObjectVector times = new ObjectVector();
			int i = 0;
			while (true) {
				if (i >= record.size()) {
					break;
				}
				MemberInfo member = record.elementAt(i);
				ids.add(new Integer(member.id));
				// Type 10510 uses access time, 10512 uses creation time and 10511 uses
				// modification time; any other type adds no times.
				switch (record.type) {
				case 10510:
					times.add(new Long(member.accessTime));
					break;
				case 10511:
					times.add(new Long(member.modifiedTime));
					break;
				case 10512:
					times.add(new Long(member.createdTime));
					break;
				default:
					break;
				}
				i++;
			}
			record.ids = ids;
			// Times are replaced only when isSecureType is true; otherwise the previous times
			// vector stays.
			if (record.isSecureType()) {
				record.times = times;
			}
		}
		synchronized (this.lock) {
			savePlaylist(record, verify);
			record.pending = false;
		}
	}

	public final boolean isSupportedName(String url) {
		if (FileUtil.exists2(UrlUtil.canonicalize(url))) {
			return true;
		}
		return false;
	}

	/**
	 * Items are loaded once: state 0 means not loaded, 1 means loading and 3 means loaded. Tracks
	 * are fetched in ascending id order into a map and then added in the record's own order, so
	 * ids [9, 2, 9] are fetched as 2, 9, 9 and added as 9, 2, 9.
	 */
	public final PersistentRecord ensureRecordLoaded(PersistentRecord record) {
		if (record == null) {
			return null;
		}
		if (record.state == 0) {
			synchronized (this.lock) {
				record.state = 1;
				ObjectVector ids = record.ids;
				// Items are reset first, so addItem below builds the list from scratch while ids
				// still holds the saved order.
				record.setItems(new ObjectVector());
				int total = ids.count;
				IntList order = new IntList(total);
				for (int i = 0; i < total; i++) {
					order.add(((Integer) ids.get(i)).intValue());
				}
				Sorter.sortIntList(order);
				IntHashMap system = new IntHashMap(order.size);
				for (int i = 0; i < order.size; i++) {
					// Called once before each fetch, and its result is ignored.
					hasNext();
					int id = order.get(i);
					system.put(id, getTrack(id, false));
				}
				for (int i = 0; i < total; i++) {
					int id = ((Integer) ids.get(i)).intValue();
					MemberInfo member = (MemberInfo) system.getValue2(id);
					record.addItem(member);
				}
			}
			// Set after the lock is released.
			record.state = 3;
		}
		return record;
	}

	/**
	 * A stamp of zero or more is taken as the cached file size. Otherwise the size is read from
	 * the label path and written into the stored copy of the track; the member passed in keeps its
	 * stamp. If the size cannot be read (a negative result), 0 is returned and nothing is stored.
	 */
	public final long cacheFileSize(MemberInfo member) {
		long size = member.stamp;
		if (size >= 0) {
			return size;
		}
		String path = member.getLabel();
		long fileSize = FileUtil.getFileSize(path);
		if (fileSize >= 0) {
			synchronized (this.lock) {
				MemberInfo stored = getTrack(member.id, true);
				stored.stamp = fileSize;
				storeTrack(stored, true);
			}
			return fileSize;
		}
		return 0L;
	}

	/**
	 * Sorts in place. Every element must be a RecordEntry2, and each is wrapped so the lowercased
	 * key is computed once per element rather than once per comparison.
	 */
	public final void sortByName(ObjectVector records) {
		if (records == null) {
			return;
		}
		NameEntry[] arr = new NameEntry[records.count];
		int i = 0;
		while (i < arr.length) {
			arr[i] = new NameEntry(this, (RecordEntry2) records.get(i));
			i++;
		}
		Sorter.sortObjects(arr, new ObjectComparator() {
			public final int compare(Object left, Object right) {
				NameEntry e1 = (NameEntry) left;
				NameEntry e2 = (NameEntry) right;
				String k1 = e1.key;
				String k2 = e2.key;
				// Despite the name, undef1 is true when the key is present. Records with no key
				// sort after those with one, and two such records compare equal.
				boolean undef1 = k1 != null;
				boolean undef2 = k2 != null;
				if (!undef1 && !undef2) {
					return 0;
				}
				if (!undef1) {
					return 1;
				}
				if (!undef2) {
					return -1;
				}
				// String.compareTo orders by UTF-16 code units, so this is not a locale order.
				return k1.compareTo(k2);
			}
		});
		i = 0;
		while (i < arr.length) {
			records.set(i, arr[i].record);
			i++;
		}
	}

	/**
	 * Sorts containers in place, first by lowercased key and then by lowercased URL, with an empty
	 * value after any non-empty one. Keys "b", "a" and "" come out as "a", "b", "". Two containers
	 * keyed "x" with URLs "u2" and "u1" come out as u1, then u2.
	 */
	public final void sortByKey(ObjectVector records) {
		if (records == null) {
			return;
		}
		ContainerEntry[] arr = new ContainerEntry[records.count];
		int i = 0;
		while (i < arr.length) {
			arr[i] = new ContainerEntry(this, (TrackContainer) records.get(i));
			i++;
		}
		Sorter.sortObjects(arr, new ObjectComparator() {
			public final int compare(Object left, Object right) {
				ContainerEntry e1 = (ContainerEntry) left;
				ContainerEntry e2 = (ContainerEntry) right;
				int res = 0;
				String k1 = e1.titleKey;
				String k2 = e2.titleKey;
				boolean undef1 = k1 != null;
				boolean undef2 = k2 != null;
				if (undef1 || undef2) {
					if (!undef1) {
						res = 1;
					} else if (!undef2) {
						res = -1;
					} else {
						res = k1.compareTo(k2);
					}
				}
				// The URL is compared only when the keys tie.
				if (res == 0) {
					String id1 = e1.urlKey;
					String id2 = e2.urlKey;
					boolean def1 = id1 != null;
					boolean def2 = id2 != null;
					if (def1 || def2) {
						if (!def1) {
							res = 1;
						} else if (!def2) {
							res = -1;
						} else {
							res = id1.compareTo(id2);
						}
					}
				}
				return res;
			}
		});
		i = 0;
		while (i < arr.length) {
			records.set(i, arr[i].container);
			i++;
		}
	}

	/**
	 * Members for which isPrivate is true are read through the StateStepLoader reader. Any other
	 * member is read whole into a byte array and decoded with Image.createImage. Any exception, an
	 * empty path, or a zero-length file leaves the result null.
	 */
	public final Image loadImage(MemberInfo member) {
		Image image = null;
		String path = member.getQualifiedName();
		if (member.isPrivate()) {
			RandomAccessReader file = null;
			try {
				file = StateStepLoader.open(path, true);
				if (file != null) {
					file.loadSafely();
					image = file.getImage();
				}
			} catch (Throwable e) {
				image = null;
			} finally {
				// Errors from closing are ignored, so a failed close does not discard an image
				// that was already decoded.
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
					}
				}
			}
		} else if (path.length() > 0) {
			FileStore file2 = null;
			try {
				file2 = new FileStore(path, 1, false);
				int total = file2.size;
				if (total != 0) {
					byte[] data = new byte[total];
					file2.read(data);
					image = Image.createImage(data, 0, data.length);
				}
			} catch (Exception e2) {
			} finally {
				try {
					if (file2 != null) {
						file2.close();
					}
				} catch (IOException e3) {
				}
			}
		}
		return image;
	}

	/**
	 * Deletes each member's file and adds up the bytes freed, then removes the members' entries in
	 * one locked pass. With fail set, members for which isInterface is true are updated instead of
	 * removed. With expire set, members whose file deletion failed keep their entries, and the
	 * first failure raises ErrorCodeException 60007 after all members are processed. Without
	 * expire, those entries are removed and no error is raised.
	 */
	public final long deleteTracks(ObjectVector members, boolean fail,
			boolean expire) {
		Exception ex = null;
		long total = 0;
		IntList ids = new IntList(members.count);
		int i = 0;
		while (i < members.count) {
			MemberInfo member = (MemberInfo) members.get(i);
			boolean iface = fail && member.isInterface();
			boolean ok = true;
			try {
				total += deleteTrackFile(member);
				ids.add(member.id);
			} catch (Exception e) {
				if (!expire) {
					ids.add(member.id);
				}
				if (ex == null) {
					ex = e;
				}
				ok = false;
			}
			int count = countEntriesFor(member.slot);
			// The descriptor file is deleted only when the file deletion succeeded,
			// countEntriesFor returns exactly 1 for the member's slot, and the member is not kept
			// as an interface member.
			if (ok && count == 1 && !iface) {
				String tag = member.getDescriptor();
				if (StringUtils.isNotEmpty(tag)) {
					try {
						total += FileUtil.deleteFile(tag);
					} catch (Exception e2) {
					}
				}
			}
			// Event 301 is fired only for members whose file deletion succeeded.
			if (ok) {
				fireEvent(301, member, Flag.ON);
			}
			i++;
		}
		try {
			synchronized (this.lock) {
				int i2 = 0;
				while (i2 < members.count) {
					MemberInfo member2 = (MemberInfo) members.get(i2);
					if (fail && member2.isInterface()) {
						updateTrack(member2, true);
						// Kept members are taken out of the id list so deleteRecords leaves them
						// in place.
						ids.remove2(member2.id);
					}
					i2++;
				}
				deleteRecords(ids);
			}
		} catch (RecordStoreException e3) {
		}
		if (expire && ex != null) {
			throw new ErrorCodeException(60007);
		}
		return total;
	}

	public final ObjectVector listAllRecords() {
		// Type 10001 is the type createNewRecord gives to user playlists.
		return listPlaylists(10001);
	}

	public final PersistentRecord getRecordByName(String key) {
		return findPlaylist(-1, key);
	}

	/**
	 * Linear scan returning the first playlist whose expiry field equals id, or null if none does.
	 */
	public final PersistentRecord findRecordById(int id) {
		ObjectVector list = listPlaylists(10001);
		int i = 0;
		while (i < list.count) {
			PersistentRecord record = (PersistentRecord) list.get(i);
			int stored = record.expiry;
			if (stored == id) {
				return record;
			}
			i++;
		}
		return null;
	}

	/**
	 * As findRecordById, but both the expiry field and the timestamp must match.
	 */
	public final PersistentRecord findByOwnerAndTime(int owner, long time) {
		ObjectVector records = listPlaylists(10001);
		int i = 0;
		while (i < records.count) {
			PersistentRecord record = (PersistentRecord) records.get(i);
			int stored = record.expiry;
			long rel = record.timestamp;
			if (stored == owner && rel == time) {
				return record;
			}
			i++;
		}
		return null;
	}

	/**
	 * Creates and saves an empty type 10001 playlist. It is marked loaded with an empty item list,
	 * so ensureRecordLoaded does not try to reload it.
	 */
	public final PersistentRecord createNewRecord(String key) {
		PersistentRecord record = createRecord(10001, key);
		if (this.newCount >= 0) {
			this.newCount++;
		}
		record.setItems(new ObjectVector());
		record.state = 3;
		return record;
	}

	/**
	 * Saves the record with empty ids and verify set before returning it.
	 */
	private PersistentRecord createRecord(int type, String key) {
		PersistentRecord record;
		synchronized (this.lock) {
			record = new PersistentRecord(type, key);
			record.ids = new ObjectVector();
			savePlaylist(record, true);
			record.state = 3;
		}
		return record;
	}

	/**
	 * Returns the first record of the given type, or null for a null list or when no record
	 * matches.
	 */
	private static PersistentRecord findByType(ObjectVector records, int type) {
		if (records != null) {
			int i = 0;
			while (i < records.count) {
				PersistentRecord record = (PersistentRecord) records.get(i);
				if (record.type == type) {
					return record;
				}
				i++;
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the first listed record of the type, or a new unsaved one with empty items and
	 * times. Either way, it throws ErrorCodeException 60005 unless ids and times both exist and
	 * have the same length. A new record is first saved by updateRecencyList.
	 */
	public final PersistentRecord getOrCreateRecord(int type) {
		PersistentRecord record;
		synchronized (this.lock) {
			ObjectVector list = listPlaylists(type);
			PersistentRecord record2 = findByType(list, type);
			if (record2 == null) {
				record2 = new PersistentRecord(type);
				record2.setItems(new ObjectVector());
				record2.times = new ObjectVector();
			}
			ObjectVector vector = record2.ids;
			ObjectVector second = record2.times;
			if (vector == null && second != null || second == null
					|| vector.count != second.count) {
				throw new ErrorCodeException(60005);
			}
			record = record2;
		}
		return record;
	}

	public final void commitRecord(PersistentRecord record) {
		// Rebuilds ids and times from the items, then saves without verify.
		storeRecord(record, false, true);
	}

	public final PersistentRecord getRecordSetA() {
		// Access-time list: storeRecord fills its times from accessTime.
		return getOrCreateRecord(10510);
	}

	public final PersistentRecord getRecordSetB() {
		// Creation-time list: storeRecord fills its times from createdTime.
		return getOrCreateRecord(10512);
	}

	public final PersistentRecord getRecordSetC() {
		// Modification-time list: storeRecord fills its times from modifiedTime.
		return getOrCreateRecord(10511);
	}

	/**
	 * Removes every occurrence of the item's id. When add is set, it then inserts the id at its
	 * place in descending time order and trims the list to the limit. The record is saved only if
	 * something changed.
	 */
	public final void updateRecencyList(MemberInfo item, int type,
			long timestamp, int limit, boolean add) {
		PersistentRecord record = getOrCreateRecord(type);
		ObjectVector ids = record.ids;
		ObjectVector times = record.times;
		boolean modified = false;
		// The scan runs backwards so removeAt does not shift entries that have not been checked
		// yet.
		int i = ids.count - 1;
		while (i >= 0) {
			int id = ((Integer) ids.get(i)).intValue();
			if (id == item.id) {
				ids.removeAt(i);
				times.removeAt(i);
				modified = true;
			}
			i--;
		}
		if (add) {
			modified = true;
			if (ids.isEmpty()) {
				ids.add(new Integer(item.id));
				times.add(new Long(timestamp));
			} else {
				// entries are kept ordered by descending timestamp
				int pos = 0;
				int total = ids.count;
				// New entries go after larger times and before equal ones: with times [50, 30,
				// 10], a timestamp of 30 lands at position 1, giving [50, 30, 30, 10].
				while (pos < total && timestamp < ((Long) times.get(pos)).longValue()) {
					pos++;
				}
				ids.insert(pos, new Integer(item.id));
				times.insert(pos, new Long(timestamp));
			}
			// Only one entry is dropped. That is enough because the id was removed first, so the
			// list holds at most limit + 1 entries here.
			if (ids.count > limit) {
				ids.removeAt(ids.count - 1);
				times.removeAt(times.count - 1);
			}
		}
		if (modified) {
			boolean resolve;
			// When RecordStoreCache.getVersion() returns 0, the edits stay on the in-memory record
			// and are not saved.
			if (RecordStoreCache.getVersion() == 0) {
				return;
			}
			// The value named resolve goes to storeRecord's verify parameter and is true only for
			// a record whose id is still negative. Rebuilding is off, so the edited ids and times
			// are stored as they are.
			if (record.id < 0) {
				resolve = true;
			} else {
				resolve = false;
			}
			storeRecord(record, resolve, false);
		}
	}

	/**
	 * Returns the size reported by FileUtil.deleteFile, or 0 when the label is null; an
	 * IOException from the deletion reaches the caller. Afterwards, when the parent folder lies
	 * under the music root, folders are deleted up to that root, and any error in this step is
	 * ignored.
	 */
	public final long deleteTrackFile(MemberInfo member) throws IOException {
		String path = member.getLabel();
		if (path == null) {
			return 0L;
		}
		long size = FileUtil.deleteFile(path);
		if (size > 0) {
			CacheManager.getOrCreateCache(16);
		}
		try {
			String parent = StorageUtil.toKnownRoot(UrlUtil
					.parentDirectory(path));
			String empty = StorageUtil.getMusicRoot();
			if (empty != null
					&& UrlUtil.startsWithIgnoreCase(parent, empty)) {
				FileUtil.deleteUntil(parent, empty);
			}
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * For an existing track, returns its label without the extension and its descriptor (or
	 * keyName(locationId) when there is no descriptor), after making sure both parent folders
	 * exist. It returns null when the label has no dot after index 0. For a new track, it builds
	 * root + name folder + artist folder + suffix, together with keyName(locationId).
	 */
	public final String[] buildFileNames(int trackId, int locationId,
			String name, String artist, String suffix) {
		MemberInfo member = findTrackById(trackId);
		if (member != null) {
			String primary = member.getLabel();
			String secondary = member.getDescriptor();
			int dot = primary.lastIndexOf('.');
			if (dot > 0) {
				String primary2 = primary.substring(0, dot);
				String secondary2;
				if (StringUtils.isNotEmpty(secondary)) {
					secondary2 = UrlUtil.resolveRelative(secondary, "");
				} else {
					secondary2 = keyName(locationId);
				}
				String[] result = { primary2, secondary2 };
				StorageUtil.ensureFolder(
						UrlUtil.parentDirectory(result[0]), false);
				StorageUtil.ensureFolder(
						UrlUtil.parentDirectory(result[1]), false);
				return result;
			}
			return null;
		}
		String artist2 = "";
		if (StringUtils.isNotEmpty(name)) {
			String reversed = StringUtils.toSafeFileName(name);
			if (reversed.length() > 0) {
				artist2 = reversed + '/';
			}
		}
		String name2;
		if (StringUtils.isNotEmpty(artist)) {
			String reversed = StringUtils.toSafeFileName(artist);
			name2 = reversed.length() > 0
					? (reversed + '/')
					: "";
		} else {
			name2 = "";
		}
		String root = StorageUtil.getMusicRoot();
		// A missing or non-positive configured length means no limit.
		int maxLen = AppConfig.getInstance().getInt("player.max.filename.length",
				Integer.MAX_VALUE);
		if (maxLen <= 0) {
			maxLen = Integer.MAX_VALUE;
		}
		String suffix2 = UrlUtil.resolveRelative(suffix, ".xxx");
		// For example, a limit of 40, a 20-character root and a 6-character resolved suffix leave
		// 14. A 4-character name folder fits, but adding an 11-character artist folder (15 in
		// total) does not, so the artist folder is left out.
		int remaining = maxLen - root.length() - suffix2.length();
		StringBuffer sb = new StringBuffer(root);
		if (artist2.length() <= remaining) {
			sb.append(artist2);
			if (artist2.length() + name2.length() <= remaining) {
				sb.append(name2);
			}
		}
		// If the folders cannot be created, the file is placed directly under the root.
		if (!StorageUtil.ensureFolder(sb.toString(), false)) {
			sb = new StringBuffer(root);
		}
		String primary = sb.append(suffix).toString();
		String secondary = keyName(locationId);
		String[] result = { primary, secondary };
		return result;
	}

	public abstract void beginBatch();

	public abstract void endBatch();

	/**
	 * Sorts the caller's id list in place. It clears every playlist's pending flag so that only
	 * playlists touched by this call are rewritten, then removes each track and fires event 302
	 * for it. The batch is closed even when a removal throws, but an exception skips the rewrite
	 * of the pending playlists.
	 */
	public final void deleteRecords(IntList ids) throws RecordStoreException {
		synchronized (this.lock) {
			Sorter.sortIntList(ids);
			ObjectVector records = listPlaylists(-1);
			int i = 0;
			while (i < records.count) {
				PersistentRecord record = (PersistentRecord) records.get(i);
				record.pending = false;
				i++;
			}
			beginBatch();
			try {
				int i2 = 0;
				while (i2 < ids.size) {
					int id = ids.get(i2);
					MemberInfo member = getTrack(id, true);
					removeTrackFromRecords(records, member, true);
					fireEvent(302, member, Flag.ON);
					i2++;
				}
			} finally {
				endBatch();
			}
			int j = 0;
			while (j < records.count) {
				PersistentRecord record2 = (PersistentRecord) records.get(j);
				if (record2.pending) {
					storeRecord(record2, false, false);
				}
				j++;
			}
		}
	}

	public final MemberInfo saveRecord(MemberInfo member) {
		// Same as saveRecordCopy, but without the cache step for non-native members.
		return saveInternal(member, false);
	}

	public final MemberInfo saveRecordCopy(MemberInfo member) {
		return saveInternal(member, true);
	}

	/**
	 * Trims the artist, album and genre strings and looks each one up, creating it if missing; the
	 * album is looked up under the artist's id. It fills an empty key from the label's file name
	 * without its extension, canonicalizes the descriptor and the label, and stores the track. A
	 * negative id means a new track, which is also added to the modification-time list (limit 40).
	 */
	private final MemberInfo saveInternal(MemberInfo member, boolean copy) {
		String prefix = member.prefixA.trim();
		String suffix = member.prefixB.trim();
		String ext = member.extraData.trim();
		synchronized (this.lock) {
			try {
				CellFactory cell = getArtistByName(prefix, true);
				TrackContainer container = getOrCreateAlbum(suffix, cell.id);
				CopyableNode copyable = getGenreByName(ext, true);
				member.key = member.key.trim();
				if (member.key.length() == 0) {
					String base = member.getLabel();
					// A slash at index 0 is kept, so "/x.mp3" gives the key "/x", while
					// "/music/a/song.mp3" gives "song".
					int slash = base.lastIndexOf('/');
					if (slash > 0) {
						base = base.substring(slash + 1);
					}
					int dot = base.lastIndexOf('.');
					if (dot >= 0) {
						base = base.substring(0, dot);
					}
					member.key = base;
				}
				String name = member.getDescriptor();
				if (name == null) {
					name = "";
				}
				if (name.length() > 0) {
					name = UrlUtil.canonicalize(name);
				}
				member.setDescriptor(name);
				String label = member.getLabel();
				String key2 = label;
				if (label.length() > 0) {
					key2 = UrlUtil.canonicalize(key2);
				}
				member.setName(key2);
				member.ownerIndex = cell.id;
				member.typeIndex = container.id;
				member.extraIndex = copyable.id;
				member.prefixA = prefix;
				member.prefixB = suffix;
				member.setName(key2);
				member.extraData = ext;
				int oldPos = member.position;
				// A position other than -1 is removed before storing.
				if (oldPos != -1) {
					removeRecord(oldPos);
				}
				long timestamp = System.currentTimeMillis();
				member.modifiedTime = timestamp;
				int id = member.id;
				boolean isNew = id < 0;
				storeTrack(member, !isNew);
				if (isNew) {
					try {
						updateRecencyList(member, 10511, timestamp, 40, true);
					} catch (ErrorCodeException e) {
					}
				}
				if (copy
						&& !member.isNative()) {
					CacheManager.getOrCreateCache(16);
				}
				fireEvent(304, member, Flag.ON);
				return member;
			} catch (ErrorCodeException e2) {
				throw e2;
			}
		}
	}

	/**
	 * Fills the pending set with the id of every track whose isAbstract is false. Later calls to
	 * markPending or releasePending remove the tracks that are still present, and flushPending
	 * deletes whatever remains.
	 */
	public final void markDirty() {
		synchronized (this.lock) {
			int[] ids = getIds();
			this.pendingIds = new IntHashSet();
			int i = 0;
			while (true) {
				if (i >= ids.length) {
					break;
				}
				int id = ids[i];
				MemberInfo member = getTrack(id, true);
				if (!member.isAbstract()) {
					this.pendingIds.add(id);
				}
				i++;
			}
		}
	}

	/**
	 * Requires a prior markDirty call, since it uses the set without a null check.
	 */
	public final void markPending(MemberInfo member) {
		member.getLabel();
		synchronized (this.lock) {
			this.pendingIds.remove3(member.id);
		}
	}

	/**
	 * Does nothing when no pending set exists, and does not take the lock.
	 */
	public final void releasePending(MemberInfo member) {
		if (this.pendingIds != null) {
			this.pendingIds.remove3(member.id);
		}
	}

	/**
	 * Unless removeAll is set, deletes every track still pending and returns how many there were;
	 * with removeAll it deletes nothing and returns 0. In both cases it closes the store, drops
	 * the set and fires event 306.
	 */
	public final int flushPending(boolean removeAll) throws RecordStoreException {
		synchronized (this.lock) {
			int count = 0;
			if (!removeAll && this.pendingIds.count > 0) {
				IntList list = new IntList();
				IntEnumeration iter = this.pendingIds.elements();
				while (iter.hasMoreElements()) {
					list.add(iter.nextIndex());
				}
				count = list.size;
				deleteRecords(list);
			}
			closeStore();
			this.pendingIds = null;
			notifyReset();
			return count;
		}
	}

	/**
	 * Replaces the stored track that has the same id. The old version is removed from storage
	 * without touching any playlist, its access and creation times are carried over, and the
	 * replacement is saved with removeOld as the copy flag. A RecordStoreException becomes
	 * ErrorCodeException 60006.
	 */
	public final MemberInfo replaceRecord(MemberInfo replacement,
			boolean removeOld) {
		MemberInfo current = null;
		MemberInfo result;
		boolean flag2, flag3;
		synchronized (this.lock) {
			try {
				current = getTrack(replacement.id, true);
				flag2 = current.isAbstract();
				endBatch();
				// With removeRecords false the playlist loop is skipped, which is why a null list
				// is allowed here.
				removeTrackFromRecords(null, current, false);
				long createdTime = current.createdTime;
				replacement.accessTime = current.accessTime;
				replacement.createdTime = createdTime;
				result = saveInternal(replacement, removeOld);
				beginChange();
			} catch (RecordStoreException e) {
				throw new ErrorCodeException(60006);
			}
		}
		flag3 = result.isAbstract();
		// Event 300 fires only when isAbstract changed between the old and new versions; event 303
		// always fires, and both fire after the lock is released.
		if (flag3 != flag2) {
			fireEvent(300, result, Flag.ON);
		}
		fireEvent(303, result, Flag.ON);
		return result;
	}

	/**
	 * Sets the access time of both the stored copy and the passed member to the current time,
	 * saves the stored copy, and moves the track to the front of the access-time list (limit 40).
	 */
	public final void touchRecord(MemberInfo member) {
		synchronized (this.lock) {
			long currentTime = System.currentTimeMillis();
			MemberInfo attached = getTrack(member.id, true);
			attached.accessTime = currentTime;
			storeTrack(attached, true);
			member.accessTime = currentTime;
			updateRecencyList(member, 10510, currentTime, 40, true);
			this.changeCount++;
		}
	}

	public final ObjectVector getRecordsForQuery(CellFactory cell) {
		return getTracksForGenreId(cell.id);
	}

	/**
	 * Returns the first non-null value of the field among the elements, which must be an Integer,
	 * or -1 when no element has one.
	 */
	private static int findFirstField(ElementProvider set, int fieldId) {
		int count = set.size();
		int i = 0;
		while (i < count) {
			MemberInfo member = set.elementAt(i);
			Integer value = (Integer) member.getField(fieldId);
			if (value != null) {
				return value.intValue();
			}
			i++;
		}
		return -1;
	}

	/**
	 * With copyKey set, sets the container's url to the key of the artist found through field 2 of
	 * its first element that has one. With copyUrl set, looks up the genre through field 4, and
	 * the result is not used. The container must be an ElementProvider.
	 */
	public final void applyContainerDefaults(TrackContainer container,
			boolean copyKey, boolean copyUrl) {
		synchronized (this.lock) {
			if (copyKey) {
				int idx = findFirstField((ElementProvider) container, 2);
				if (idx != -1) {
					CellFactory cell = getArtist(idx);
					container.url = cell.key;
				}
			}
			if (copyUrl) {
				int idx2 = findFirstField((ElementProvider) container, 4);
				if (idx2 != -1) {
					getGenre(idx2);
				}
			}
		}
	}

	/**
	 * Re-adds the children in two groups: first those with a non-negative order, sorted with
	 * FieldComparator(10, false), then the rest sorted by name. sortByName requires those members
	 * to be RecordEntry2 instances.
	 */
	public final void rebuildContainer(TrackContainer container) {
		ObjectVector ordered = new ObjectVector();
		ObjectVector unordered = new ObjectVector();
		Enumeration iter = container.elements();
		while (iter.hasMoreElements()) {
			MemberInfo member = (MemberInfo) iter.nextElement();
			if (member.order >= 0) {
				ordered.add(member);
			} else {
				unordered.add(member);
			}
		}
		container.setChildren((ObjectVector) null);
		Sorter.sortList(ordered, new FieldComparator(10, false));
		int i = 0;
		while (i < ordered.count) {
			container.addChild((MemberInfo) ordered.get(i));
			i++;
		}
		sortByName(unordered);
		int j = 0;
		while (j < unordered.count) {
			container.addChild((MemberInfo) unordered.get(j));
			j++;
		}
	}

	public final void cacheRecordState(MemberInfo member) {
		// Overwrites any earlier cached value for the same id.
		Boolean res = StringUtils.boxBoolean(member.isAbstract());
		Integer key = new Integer(member.id);
		this.booleanCache.put(key, res);
	}

	/**
	 * When removeRecords is set, removes every occurrence of the id from each record's ids and
	 * times and marks that record pending. Removals from type 10510 lists also increase
	 * changeCount. removeTrack is always called, receiving removeRecords as its verify flag.
	 */
	public final void removeTrackFromRecords(ObjectVector records,
			MemberInfo member, boolean removeRecords) throws RecordStoreException {
		synchronized (this.lock) {
			int id = member.id;
			if (removeRecords) {
				int i = 0;
				while (i < records.count) {
					PersistentRecord record = (PersistentRecord) records
							.get(i);
					ObjectVector ids = record.ids;
					ObjectVector times = record.times;
					// The scan runs backwards so removeAt does not skip entries; times may be null
					// and is then left alone.
					int j = ids.count - 1;
					while (j >= 0) {
						int currentId = ((Integer) ids.get(j)).intValue();
						if (currentId == id) {
							ids.removeAt(j);
							if (times != null) {
								times.removeAt(j);
							}
							if (record.type == 10510) {
								this.changeCount++;
							}
							record.pending = true;
						}
						j--;
					}
					i++;
				}
			}
			removeTrack(member, removeRecords);
		}
	}

	/**
	 * Synchronizes on the store itself rather than on lock. On a cache miss it loads the track,
	 * caches its isAbstract value and returns that value.
	 */
	public final synchronized boolean isRecordSet(int id) {
		Integer key = new Integer(id);
		Boolean cached = (Boolean) this.booleanCache.get(key);
		if (cached != null) {
			return cached.booleanValue();
		}
		MemberInfo member = getTrack(id, true);
		cacheRecordState(member);
		return member.isAbstract();
	}

	public final void notifyReset() {
		// Event 306 carries no source.
		fireEvent(306, null, Flag.ON);
	}

	public abstract void resolveNames(MemberInfo member, boolean abstractFlag,
			boolean pendingFlag, boolean markDirtyFlag);

	public abstract ObjectVector loadTracksWithNames(IntList ids);

	public abstract StringIdTable getLibrary();

	public abstract int countAlbumEntries(TrackContainer container);

	public abstract ObjectVector listAllIds();

	/**
	 * Called by flushPending before the pending set is dropped.
	 */
	public abstract void closeStore();

	public abstract void clear();

	/**
	 * markDirty walks these ids to build the pending set.
	 */
	public abstract int[] getIds();

	public abstract int[] getAllIdsSorted();

	public abstract int getFirstTrackIdForArtist(CellFactory cell);

	public abstract ObjectVector listAlbumsByGenre(CopyableNode copyable);

	public abstract ObjectVector getTracksOfGenre(CopyableNode copyable);

	public abstract ObjectVector listTracksByArtist(CellFactory cell);

	public abstract void touchAlbum(TrackContainer container, long time);

	public abstract void touchTrack(MemberInfo member, long time);

	public abstract int getFirstTrackIdForGenre(CopyableNode copyable);

	public abstract TrackContainer getAlbumOfTrack(MemberInfo member);

	public abstract ObjectVector getArtistsOfGenre(CopyableNode copyable);

	public abstract ObjectVector listPending();

	public abstract ObjectVector listDeleted();

	/**
	 * deleteTracks calls this with true for the interface members it keeps.
	 */
	public abstract void updateTrack(MemberInfo member, boolean flag);

	public abstract MemberInfo findTrackByTitle(String name);

	public abstract boolean hasTrack(String name);

	public abstract String getGenreLabel(CopyableNode copyable);

	public abstract ObjectVector listNames();

	public abstract void fetchAlbumTracks(TrackContainer container);

	public abstract int getTrackIndex(int id);

	/**
	 * buildFileNames treats a null result as a new track.
	 */
	public abstract MemberInfo findTrackById(int index);

	/**
	 * Called with strict true wherever the result is changed and stored; ensureRecordLoaded passes
	 * false.
	 */
	public abstract MemberInfo getTrack(int id, boolean strict);

	public abstract CopyableNode getGenre(int index);

	public abstract CellFactory getArtist(int index);

	public abstract int countAllTracks();

	public abstract int countAlbumTracks();

	public abstract int countArtistTracks();

	public abstract int countGenreTracks();

	public abstract TrackContainer getTrackForPlaylistPosition(int index);

	public abstract TrackContainer getAlbumById(int index);

	public abstract TrackContainer getAlbum(String key,
			boolean isGlobal);

	public abstract void deletePlaylist(PersistentRecord record);

	public abstract PersistentRecord getPlaylist(int index);

	public abstract void setChecked(boolean flag);
}
