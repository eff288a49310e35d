/*
 * Caches HTTP response bodies as numbered ".tmp" files under a cache directory, with an index of
 * entries keyed by URL kept in one of two alternating record stores; a third store,
 * "HttpCacheMain", names the active one. The constructor reads the size limits, loads the index,
 * and then deletes files the index does not reference. store() works out an expiry from the
 * Expires, Date and Cache-Control headers, writes 200 bodies, serves cached bodies for 304, and
 * may start a low-priority cleanup thread; get() returns either the data or revalidation headers.
 * The instance monitor guards the entries table, each entry's monitor guards that entry's fields,
 * and a separate lock guards the running byte total. setChecked persists the index.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Provides a cache for HTTP content with an explicit timeout.
 */
public final class HttpResponseCache implements ReadyListener, Toggle, Committable {

	/**
	 * Cleanup starts when the cached bytes exceed maxSpace or free disk drops below minFreeDisk,
	 * and it then removes entries until the bytes are within maxSpaceCleanup and free disk reaches
	 * minFreeDiskCleanup.
	 */
	private long maxSpace;
	private long maxSpaceCleanup;
	private int minFreeDisk;
	private int minFreeDiskCleanup;
	private Hashtable entries;
	/**
	 * Guards only currentSize, so size updates never need the instance monitor.
	 */
	private Object lock = new Object();
	private Thread cleanupThread;
	private String cacheDir;
	/**
	 * Highest file number handed out; nextId pre-increments it, so the first new entry after an
	 * empty load gets file "1.tmp".
	 */
	private int lastId = 0;
	/**
	 * Sum of every entry's expires field, which store() sets to the body length written.
	 */
	private long currentSize;
	private String activeStoreName;
	/**
	 * Locale the loaded index belongs to; a mismatch with the current locale empties the cache.
	 */
	private String locale;

	private ObjectVector storedHeaderNames;

	/**
	 * Creates the cache and loads its index.
	 */
	public HttpResponseCache() {
		loadSettings();
		entries = new Hashtable();
		cacheDir = StorageUtil.getCacheRoot();
		storedHeaderNames = new ObjectVector();
		loadIndex();

		EventBus.getInstance().addListener(this, "resourceutil.localeChanged");
		// Must follow loadIndex so that the table holds the loaded entries; any numbered file
		// outside it is deleted.
		removeOrphanFiles();
	}

	private void loadSettings() {
		AppConfig config = AppConfig.getInstance();
		maxSpace = config.getInt("max.space.cache", 200*1024);
		maxSpaceCleanup = config.getInt("max.space.cache.cleanup", 150*1024);
		minFreeDisk = config.getInt("min.free.disk", 50*1024);
		minFreeDiskCleanup = config.getInt("min.free.disk.cleanup", 70*1024);
	}

	private void removeOrphanFiles() {
		IntHashSet numbers = new IntHashSet(entries.size(), -1);
		for (Enumeration en = entries.elements(); en.hasMoreElements(); ) {
			HttpCacheEntry entry = (HttpCacheEntry) en.nextElement();
			numbers.add(entry.code);
		}

		FileConnection fc = null;

		try {
			fc = FileUtil.openConnection(cacheDir, Connector.READ);

			// Remove files that can't be assigned to a record.
			for (Enumeration en = fc.list();en.hasMoreElements(); ) {
				String fileNameBox = (String) en.nextElement();

				if (!fileNameBox.endsWith(".tmp")) {
					// Ignore files that we don't recognize.
					continue;
				}

				// For "12.tmp" this yields "12"; if 12 is not an indexed file number the file is
				// deleted, while "abc.tmp" fails to parse and is kept.
				String digits = fileNameBox.substring(0, fileNameBox.length() - ".tmp".length());

				boolean orphan = false;

				try {
					int id = Integer.parseInt(digits);
					if (!numbers.contains(id)) {
						orphan = true;
					}
				} catch (NumberFormatException nfx) {
					// Ignore files that don't look like expected cache entries.
				}

				if (orphan) {
					try {
						FileUtil.deleteFile(cacheDir + fileNameBox);
					} catch (IOException e) {
						// Ignore exception.
					}
				}
			}
		} catch (Exception x) {
			// A failure while opening or listing the directory abandons the sweep without error.
			return;
		} finally {
			FileUtil.closeConnection(fc);
		}
	}

	/**
	 * Rebuilds entries, lastId and currentSize from one store, whose first record holds the locale
	 * in field 0, a blob in field 1 and an entry count in field 2; the blob repeats an int length
	 * followed by that many entry bytes.
	 */
	private boolean loadFromStore(String storeName) {
		if (storeName == null) {
			return false;
		}

		synchronized (lock) {
			currentSize = 0L;
		}

		lastId = 0;
		entries = new Hashtable();

		RecordStore storage = null;
		String storedLocale = null;

		try {
			storage = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration en = storage.enumerateRecords(null, null, false);

			if (en.hasNextElement()) {
				byte[] datagramBox = en.nextRecord();
				ValueCodec codec = new ByteRecordStream(datagramBox);
				storedLocale = codec.readString(0, null);

				byte[] indexData = codec.readBytes(1, (byte[])null);
				int entryCount = codec.readInt(2, 0);

				if (indexData != null) {
					ByteStream indexInput = new ByteStream(indexData);

					for (int i = 0; i < entryCount; ++i) {
						int entryLen = indexInput.readInt();

						// A length not smaller than the whole record is treated as corrupt; the
						// exception lands in the catch below, which empties the table and reports
						// failure.
						if (entryLen >= datagramBox.length) {
							throw new IllegalArgumentException();
						}

						byte[] data = new byte[entryLen];
						indexInput.read(data, 0, data.length);

						HttpCacheEntry entry = new HttpCacheEntry();
						entry.readFrom(data);

						// Tracking the largest stored number keeps nextId from reusing a file that
						// is still indexed.
						if (entry.code > lastId) {
							lastId = entry.code;
						}

						entries.put(entry.url, entry);
						adjustSize(entry.expires);
					}
				}
			}
		} catch (Exception x) {
			entries = new Hashtable();
			return false;
		} finally {
			FileUtil.closeRecordStore(storage);
		}

		// Reached only on success, so a failed load leaves locale as it was.
		locale = storedLocale;

		return true;
	}

	private boolean isLocaleChanged() {
		String localeNow = LocaleManager.getLocale();
		boolean localeChanged;

		// Compares null-safely: both null counts as unchanged, and exactly one null counts as
		// changed.
		if (localeNow != null && locale != null) {
			localeChanged = !localeNow.equals(locale);
		} else {
			localeChanged = localeNow != locale;
		}

		return localeChanged;
	}

	private void loadIndex() {
		RecordStore mainStore = null;

		try {

			// Open the main index store.
			mainStore = RecordStore.openRecordStore("HttpCacheMain", false);
			RecordEnumeration en = mainStore.enumerateRecords(null, null, false);

			if (en.hasNextElement()) {
				byte[] datagram = en.nextRecord();

				ValueCodec codec = new ByteRecordStream(datagram);
				// If the main store is missing, activeStoreName stays null, and the fallback below
				// turns that into "HttpCacheB".
				activeStoreName = codec.readString(0, "HttpCacheA");
			}
		} catch (Exception x) {

			// Ignore exception.

		} finally {
			FileUtil.closeRecordStore(mainStore);
		}

		boolean loadSuccessful = false;

		if (activeStoreName != null) {
			// Load active record.
			loadSuccessful = loadFromStore(activeStoreName);
		}

		if (loadSuccessful == false) {
			// Fall back to the other store.
			activeStoreName = otherStoreName(activeStoreName);
			loadSuccessful = loadFromStore(activeStoreName);
		}

		// A locale mismatch also discards a good load; the files it referenced then become orphans
		// that removeOrphanFiles deletes.
		if (loadSuccessful == false || isLocaleChanged()) {
			// Start with an empty cache.
			lastId = 0;
			synchronized (lock) {
				currentSize = 0L;
			}

			entries = new Hashtable();
			locale = LocaleManager.getLocale();
		}
	}

	private boolean saveToStore(String storeName) {
		RecordStore storage = null;

		boolean success = false;

		try {
			storage = RecordStore.openRecordStore(storeName, true);

			ValueCodec codec = new ByteRecordStream();

			// With no locale, field 0 is left out, so loadFromStore reads it back as null.
			if (locale != null) {
				codec.writeString(0, locale);
			}

			ByteStream indexOutput = new ByteStream();

			int counter = 0;
			for (Enumeration en = entries.elements(); en.hasMoreElements(); ) {
				HttpCacheEntry entry = (HttpCacheEntry) en.nextElement();
				byte[] datagram;
				// Locks each entry while serializing so that store() or removeEntry cannot change
				// its fields halfway.
				synchronized (entry) {
					datagram = entry.toBytes();
				}

				indexOutput.writeInt(datagram.length);
				indexOutput.write(datagram);
				counter++;
			}

			codec.writeBytes(1, indexOutput.toByteArray());
			codec.writeInt(2, counter);

			byte[] record = codec.toByteArray();

			// Update or create the index stores.
			if (storage.getNumRecords() > 0) {
				// One existing index store record: over-write it.
				storage.setRecord(1, record, 0, record.length);
			} else {
				// No existing index store records: create one.
				storage.addRecord(record, 0, record.length);
			}

			success = true;
		} catch (Exception x) {
			// Ignore exception.
		} finally {
			FileUtil.closeRecordStore(storage);
		}

		return success;
	}

	/**
	 * Any name other than "HttpCacheB", including null, maps to "HttpCacheB".
	 */
	private static String otherStoreName(String name) {
		if ("HttpCacheB".equals(name)) {
			return "HttpCacheA";
		}

		return "HttpCacheB";
	}

	/**
	 * Writes the inactive store first, so a failure part-way leaves the active store intact; only
	 * after that write succeeds does the main store point to it. Holding the instance monitor
	 * keeps store() and removeEntry from changing the table during enumeration.
	 */
	private synchronized void swapStores() {

		// Save this URL cache to the record NOT in use.
		// We only switch between two records so we try first with the
		// record that is NOT in use.

		// Save this URL cache.
		String otherStore = otherStoreName(activeStoreName);
		boolean success = saveToStore(otherStore);

		if (success) {
			success = false;
			RecordStore mainStore = null;

			try {
				// Write the name of the store that was just written.
				mainStore = RecordStore.openRecordStore("HttpCacheMain", true);

				ValueCodec out = new ByteRecordStream();
				out.writeString(0, otherStore);
				byte[] datagram = out.toByteArray();

				if (mainStore.getNumRecords() <= 0) {
					mainStore.addRecord(datagram, 0, datagram.length);
				} else {
					mainStore.setRecord(1, datagram, 0, datagram.length);
				}

				// The previously active store is now stale.
				// The newly saved store is now active.
				activeStoreName = otherStore;
				success = true;

			} catch (Exception x) {
				// Ignore the exception.
			} finally {
				FileUtil.closeRecordStore(mainStore);
			}
		}

		if (success) {
			// Delete the 'old' stale store.
			try {
				// activeStoreName has just been switched, so this is the store that was active
				// before.
				RecordStore.deleteRecordStore(otherStoreName(activeStoreName));
			} catch (Exception x) {
				// Ignore exception.
			}
		}
	}

	/**
	 * The argument is not read; every call persists the index, and any error is swallowed.
	 */
	public final void setChecked(boolean value) {
		try {
			swapStores();
		} catch (Throwable t) {
			// Ignore errors.
		}
	}

	public final long getCurrentSize() {
		synchronized (lock) {
			return currentSize;
		}
	}

	public final long getAvailableSpace() {
		synchronized (this) {
			long current = getCurrentSize();
			// With maxSpace 204800 and 210000 bytes cached, this is -5200, which is clamped to 0.
			current = maxSpace - current;
			if (current < 0) {
				current = 0;
			}
			return current;
		}
	}

	public final void flush() {
		ObjectVector tempHolder = new ObjectVector();

		synchronized (this) {

			// Copies the entries first because removeEntry deletes from the table, which would
			// disturb a live enumeration.
			tempHolder.ensureCapacity(entries.size());
			tempHolder.addEnumeration(entries.elements());

			for (int i = 0; i < tempHolder.count; ++i) {
				HttpCacheEntry entry = (HttpCacheEntry) tempHolder.get(i);
				removeEntry(entry);
			}
		}
	}

	/**
	 * When lastModModified is true, data is returned whatever the expiry; otherwise an expired
	 * entry yields a ContentSource with modified set, no data and only revalidation headers.
	 */
	public final ContentSource get(String url, boolean lastModModified) {
		HttpCacheEntry entry = null;

		synchronized (this) {
			entry = (HttpCacheEntry) entries.get(url);
		}

		if (entry == null) {
			return null;
		}

		synchronized (entry) {
			try {
				// removeEntry sets code to -1, so this entry was already dropped.
				if (entry.code == -1) {
					return null;
				}

				ContentSource box;

				long remaining = -1;
				boolean expired = false;

				if (lastModModified == false) {
					// A timestamp 5000 ms in the future gives remaining 5000, so the data is read
					// and returned; a timestamp in the past sets expired.
					remaining = entry.timestamp - System.currentTimeMillis();
					expired = remaining < 0;
				}

				box = new ContentSource(url);
				box.modified = expired;

				if (lastModModified == true || expired == false) {
					byte[] data = readEntryData(entry);
					box.contentType = entry.contentType;
					box.data = data;
					box.expiresAt = entry.timestamp;
					box.responseCode = 200;
					box.lastModified = entry.lastModified;

					return box;
				}

				box.headers = entry.getRevalidationHeaders();

				return box;
			} catch (Exception x) {
				// Ignore exception, the entry is removed below.
			}
		}

		// Reached only after an exception, such as a failed file read, so the unreadable entry is
		// dropped.
		removeEntry(entry);

		return null;
	}

	private synchronized int nextId() {
		return ++lastId;
	}

	private boolean needsCleanup() {
		long memFree = StorageUtil.getCachedAvailableSize(true);
		long spaceUsed = getCurrentSize();

		// With the defaults this triggers above 200 KB cached or below 50 KB free.
		if (spaceUsed > maxSpace || minFreeDisk > memFree) {
			return true;
		}

		return false;
	}

	private void startCleanup() {

		if (needsCleanup()) {
			synchronized (this) {
				// At most one cleanup thread runs; the field is tested and set under the instance
				// monitor and cleared by the thread itself when it finishes.
				if (cleanupThread == null) {
					cleanupThread = new Thread(new Runnable() {

						private ObjectVector snapshot = new ObjectVector();
						private HttpResponseCache cache = HttpResponseCache.this;

						{
							cache = HttpResponseCache.this;
							snapshot = new ObjectVector();
							// Runs in the caller's thread while it holds the instance monitor, so
							// the snapshot is a consistent copy of the table.
							snapshot.addEnumeration(getEntries(cache).elements());
						}

						// Uses the lower cleanup thresholds (defaults 150 KB and 70 KB free), so a
						// pass frees more than the trigger needs.
						private boolean needsCleanupNow() {
							long memFree = StorageUtil.getCachedAvailableSize(true);
							long spaceUsed = HttpResponseCache.this.getCurrentSize();

							if (spaceUsed > getMaxSpaceCleanup(HttpResponseCache.this) ||
									getMinFreeDiskCleanup(HttpResponseCache.this) > memFree) {
								return true;
							}

							return false;
						}

						public final void run() {
							try {
								boolean needsCleanup = false;
								ObjectVector entries = new ObjectVector();

								// First pass, from the end of the snapshot: expired live entries
								// are removed at once, while unexpired or already removed ones are
								// collected for ordering. It stops as soon as the limits are met.
								for (int i = snapshot.count - 1; i >= 0; --i) {
									if ((needsCleanup = needsCleanupNow()) == false) {
										break;
									}

									HttpCacheEntry entry = (HttpCacheEntry) snapshot.get(i);

									long millis = System.currentTimeMillis();
									long lastModified = 0;
									boolean delete = false;
									synchronized (entry) {
										if (entry.code < 0 || entry.timestamp >= millis) {
											lastModified = entry.lastModified;
										} else {
											delete = true;
										}
									}

									if (delete == true) {
										snapshot.removeAt(i);
										removeEntryOf(HttpResponseCache.this, entry);
									} else {
										entries.add(new SortEntry(lastModified, entry));
									}
								}

								// Still true only if the first pass ended without meeting the
								// limits; an empty snapshot leaves it false.
								if (needsCleanup) {
									// Remove the oldest entries first.
									Sorter.sortList(entries, new ObjectComparator() {
										public final int compare(Object o1, Object o2) {
											long l1 = ((SortEntry)o1).lastModified;
											long l2 = ((SortEntry)o2).lastModified;
											if (l1 < l2) {
												return -1;
											} else if (l1 > l2) {
												return 1;
											} else {
												return 0;
											}
										}
									});

									for (int i = 0; i < entries.count; ++i) {
										if ((needsCleanup = needsCleanupNow()) == false) {
											break;
										}

										HttpCacheEntry entry = ((SortEntry)entries.get(i)).entry;
										removeEntryOf(HttpResponseCache.this, entry);
									}
								}
							} catch (Throwable t) {
								// Ignore errors.
							}

							// Clears the field even after an error so that a later store() can
							// start a new thread.
							synchronized (cache) {
								setCleanupThread(HttpResponseCache.this,null);
							}
						}
					});

					cleanupThread.setPriority(Thread.MIN_PRIORITY);
					cleanupThread.start();
				}
			}
		}
	}

	/**
	 * Returns false instead of throwing so that store() can drop an entry whose file was not
	 * written.
	 */
	private boolean writeEntryData(HttpCacheEntry entry, byte[] data) {
		String path = entryFilePath(entry.code);
		try {
			FileUtil.writeBytes(path, data, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String entryFilePath(int id) {
		// Removed entries carry code -1, and this rejects them; id 7 maps to cacheDir + "7.tmp".
		if (id < 0) {
			throw new IllegalArgumentException();
		}

		return cacheDir + id + ".tmp";
	}

	private byte[] readEntryData(HttpCacheEntry entry) throws IOException {
		String path = entryFilePath(entry.code);
		return FileUtil.readAllBytes(path);
	}

	private void adjustSize(long delta) {
		synchronized (lock) {
			currentSize += delta;
		}
	}

	private void removeEntry(HttpCacheEntry entry) {
		synchronized (this) {
			String url = entry.url;

			// Removes the mapping only if it still points at this object, so a newer entry stored
			// under the same URL survives.
			if (entries.get(url) == entry) {
				entries.remove(url);
			}
		}

		synchronized (entry) {
			try {
				// Setting code to -1 under the entry lock makes concurrent get and store calls
				// skip this entry, and prevents a second removal from subtracting its size again.
				if (entry.code != -1) {
					String path = entryFilePath(entry.code);
					entry.code = -1;
					FileUtil.deleteFile(path);
					adjustSize(-entry.expires);
				}
			} catch (Exception x) {
				// Ignore exception.
			}
		}
	}

	private Hashtable readHeaders(HttpConnection conn) throws IOException {

		Hashtable headers = null;

		if (storedHeaderNames != null) {
			for (int i = 0; i < storedHeaderNames.count; ++i) {
				String key = (String) storedHeaderNames.get(i);
				String value = conn.getHeaderField(key);

				if (value == null) {
					continue;
				}

				// Returns null when none of the listed headers is present.
				if (headers == null) {
					headers = new Hashtable();
				}

				headers.put(key, value);
			}
		}

		return headers;
	}

	private static long applyDefaultExpiry(int responseCode, long expires) {

		AppConfig conf = AppConfig.getInstance();
		boolean useCacheForImages = conf.getBoolean("cache.images", true);

		// When the first argument is 1, "cache.images" is on and the value is 0, returns 604800000
		// ms; otherwise the value passes through unchanged.
		if (responseCode == 1 && useCacheForImages &&
				expires == 0) {
			// Use seven-day expiry for image resources without expiry headers.
			expires = 604800000L;
		}

		return expires;
	}

	private static long parseMaxAge(Hashtable cacheControl) {
		String maxAge = (String) cacheControl.get("max-age");
		int seconds = StringUtils.parseIntOr(maxAge, -1);

		// "max-age" "60" becomes 60000 ms; a missing value falls back to -1, which is returned as
		// is.
		if (seconds != -1) {
			return seconds * 1000L;
		}

		return seconds;
	}

	private static Hashtable parseCacheControl(String str) {
		Hashtable cacheControl = new Hashtable();

		if (StringUtils.isNotEmpty(str) == false) {
			return cacheControl;
		}

		// For "no-cache, max-age=60" the table gets no-cache→no-cache and max-age→60; a bare
		// directive maps to itself.
		ObjectVector splitPairs = StringUtils.split(str, ',');

		for (int i = 0; i < splitPairs.count; ++i) {
			String pair = (String)splitPairs.get(i);
			ObjectVector tupleParts = StringUtils.split(pair, '=');

			String key = ((String)tupleParts.get(0)).trim();
			String value;

			if (tupleParts.count > 1) {
				value = ((String)tupleParts.get(1)).trim();
			} else {
				value = key;
			}

			cacheControl.put(key, value);
		}

		return cacheControl;
	}

	public final ContentSource store(String url, int responseCode, HttpConnection conn,
									 byte[] data, String contentType, int type) throws IOException {
		boolean expires_set = conn.getHeaderField("Expires") != null;
		long expires = conn.getExpiration();
		long date = conn.getDate();
		long millis = System.currentTimeMillis();

		// Without a usable Expires value, both times become now, giving a time to live of zero
		// unless Cache-Control or the image default supplies one.
		if (expires <= 0) {
			expires = millis;
			date = millis;
		}

		// Compute offset of expiration.
		if (date <= 0) {
			date = millis;
		}

		// Time to live of the response.
		boolean canCache = true;
		// Date 1000 and Expires 61000 give 60000 ms.
		long responseLength = expires - date;

		String cacheControlHeader = conn.getHeaderField("Cache-Control");
		Hashtable cacheControl = parseCacheControl(cacheControlHeader);

		long maxAge = -1L;

		// Hashtable.contains tests values, and a bare directive is stored as its own value, so a
		// bare "no-cache" matches; expiryTime then stays 0 and no new entry is created.
		if (cacheControl.contains("no-cache")) {
			canCache = false;
			responseLength = 0;
			expires_set = true;
		} else if ((maxAge = parseMaxAge(cacheControl)) > 0) {
			responseLength = maxAge;
			expires_set = true;
		}

		// Apply the default expiry for images.
		responseLength = applyDefaultExpiry(type, responseLength);

		long expiryTime = 0L;
		if (canCache) {
			expiryTime = millis + responseLength;
		}

		HttpCacheEntry entry;
		int entryNum = -1;
		boolean hasUpdates = false;

		// Only cache responses that are not already expired.
		boolean defaultCache = (expiryTime > millis);

		// A 304 response is returned as 200.
		int resultCode = responseCode;
		if (responseCode == 304) {
			resultCode = 200;
		}

		contentType = ((ContentConnection)conn).getType();

		long knownExpires = expiryTime;

		synchronized (this) {

			entry = (HttpCacheEntry) entries.get(url);

			// A new entry is created only for a 200 with a future expiry and no existing entry for
			// the URL.
			if (entry == null && defaultCache == true && responseCode == 200) {

				entry = new HttpCacheEntry();
				entries.put(url, entry);

				// It's important to do nextID() inside
				// this synchronized block.
				entryNum = nextId();

			} else if (expires_set == false) {
				long size;
				// For a 304 without explicit expiry, the max-age saved earlier in entry.size sets
				// a fresh expiry.
				if (entry != null && responseCode == 304 && (size = entry.size) > 0) {
					expiryTime = millis + size;
				}
			}
		}

		boolean success = true;

		if (entry != null) {
			int entryCode;
			synchronized (entry) {
				entry.url = url;
				// entryNum stays -1 when the entry already existed, which keeps its file number.
				if (entryNum != -1) {
					entry.code = entryNum;
				}
				entryCode = entry.code;
				if (maxAge > 0) {
					entry.size = maxAge;
				}
				switch (responseCode) {
					case 200 : {
						// code -1 means the entry was removed while this response was being
						// processed, so nothing is written.
						if (entryCode != -1) {
							// Only save data if the entry was NOT freed
							// during processing.
							entry.headers = readHeaders(conn);
							entry.timestamp = expiryTime;
							entry.lastModifiedHeader = conn.getHeaderField("Last-Modified");
							entry.etag = conn.getHeaderField("ETag");

							contentType = ((ContentConnection)conn).getType();
							entry.contentType = contentType;
							entry.lastModified = millis;
							hasUpdates = true;

							long oldExpires = entry.expires;
							long newExpires = data.length;
							entry.expires = data.length;
							success = writeEntryData(entry,data);
							// Adjusts by the difference: replacing a 3000-byte body with 5000
							// bytes adds 2000.
							adjustSize(newExpires - oldExpires);
						}
						break;
					}
					case 304 : {
						// Serve the cached data.
						contentType = entry.contentType;

						// A 304 reports the stored expiry unless the new one lies in the future.
						knownExpires = entry.timestamp;

						// Update the expiration date if it is still in the future.
						if (expiryTime > millis) {
							entry.timestamp = expiryTime;
							knownExpires = expiryTime;
						}

						try {
							// Read the cache entry's data
							data = readEntryData(entry);
						} catch (Exception x) {
							data = null;
							success = false;
						}
						break;
					}
					default : {
					}
				}
			}
		}

		if (success == false) {
			// success only turns false inside the entry block above, so entry is non-null here.
			removeEntry(entry);
		}

		if (hasUpdates) {
			// Only a 200 that wrote data can start cleanup.
			startCleanup();
		}

		// A 304 whose cached file could not be read returns null.
		if (data == null) {
			return null;
		}

		ContentSource box = new ContentSource(url,data,resultCode);
		box.contentType = contentType;
		box.expiresAt = knownExpires;

		return box;
	}

	public final void onNotification(String type, Object value1, Object value2) {
		// Flushes under the instance monitor and records the new locale, so the next save stamps
		// the index with it.
		if (type == "resourceutil.localeChanged") {
			synchronized (this) {
				if (isLocaleChanged() == false) {
					return;
				}

				flush();
				locale = LocaleManager.getLocale();
			}
		}
	}

	/**
	 * Pairs an entry with the lastModified value read under its lock, so sorting needs no further
	 * locking.
	 */
	private static final class SortEntry {
		public long lastModified;
		public HttpCacheEntry entry;

		SortEntry(long lastModified,HttpCacheEntry entry) {
			this.lastModified = lastModified;
			this.entry = entry;
		}
	}

	// Accessors used by the cleanup thread.

	public static Hashtable getEntries(HttpResponseCache cache) {
		// Returns the live table, not a copy; the cleanup initializer reads it while holding the
		// instance monitor.
		return cache.entries;
	}

	public static long getMaxSpaceCleanup(HttpResponseCache cache) {
		return cache.maxSpaceCleanup;
	}

	public static int getMinFreeDiskCleanup(HttpResponseCache cache) {
		return cache.minFreeDiskCleanup;
	}

	public static void removeEntryOf(HttpResponseCache cache, HttpCacheEntry entry) {
		cache.removeEntry(entry);
	}

	/**
	 * The cleanup thread calls this while holding the cache's monitor, which matches the monitor
	 * that startCleanup uses to test the field.
	 */
	public static Thread setCleanupThread(HttpResponseCache cache, Thread thread) {
		cache.cleanupThread = thread;
		return thread;
	}
}
