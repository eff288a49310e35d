package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Drives one download item through its states, fetching each missing file, reporting per-file
 * status to the status URLs and storing the result by item type. Network callbacks arrive on
 * another thread; the downloading thread blocks on the semaphore until clearTask releases it.
 */
public final class DownloadTask implements ResponseListener {
/**
 * Download cancelled state.
 */
	private static final int STATE_CANCELLED = 7;
/**
 * Downloading state.
 */
	private static final int STATE_DOWNLOADING = 1;
/**
 * Failed state.
 */
	private static final int STATE_FAILED = 6;
/**
 * Request processed state.
 */
	private static final int STATE_FINISHED = 5;
/**
 * Idle state.
 */
	private static final int STATE_IDLE = 0;
/**
 * Paused state.
 */
	private static final int STATE_PAUSED = 4;
/**
 * Waiting state.
 */
	private static final int STATE_WAITING = 3;
/**
 * Waiting for download state.
 */
	private static final int STATE_WAITING_DOWNLOAD = 2;

	/**
 * Whether the task was stopped by a cancel or a pause.
 */
	private volatile boolean aborted = false;
/**
 * Whether the stop was a cancel rather than a pause.
 */
	private volatile boolean cancelled = false;
/**
 * Current HTTP task.
 */
	private volatile HttpTask currentTransfer;
/**
 * Current download size.
 */
	private long bytesDone = 0L;
/**
 * Current lock.
 */
	private CountingSemaphore lock = new CountingSemaphore();
	/**
	 * Cleared when a server answers a ranged request with 416, so later attempts request the whole
	 * file instead of resuming.
	 */
	private boolean rangeSupported = true;
/**
 * URL of the file being downloaded.
 */
	private String fileName = null;
	/**
	 * Set when a WBXML response was already handled, so downloadItem does not report a failure
	 * status for that item.
	 */
	private boolean handled = false;
/**
 * Whether a task is resumed.
 */
	private boolean resumed = false;
/**
 * Current URLs to download.
 */
	private String[] urls;
/**
 * Maximum retry count.
 */
	private int maxRetries = 3;
/**
 * Downloaded item descriptor.
 */
	public DownloadItem descriptor;
/**
 * Task listener. The task notifies listener on various events.
 */
	public DownloadManager listener;
/**
 * Owning download manager.
 */
	public DownloadManager manager;
/**
 * Current status of a task.
 */
	public int state = STATE_IDLE;
	/**
	 * Counts attempts; shouldRetry returns true only while it stays below maxRetries, and terminal
	 * states set it to maxRetries to end retries.
	 */
	private int retryCount = 0;

	// bit i is set once the status of item i has been reported
	private int doneMask;
	/**
	 * Last mask written to the store; commitMask compares against it to skip redundant writes.
	 */
	private int syncedMask;

	/* Whether the current request only reports a status and its response is discarded */
	private boolean direct = false;

	/**
	 * Error handed over from the network callback thread and rethrown by startTask after the lock
	 * is acquired.
	 */
	private volatile Exception pendingError;
/**
 * Constructs DownloadTask from item descriptor.
 * @param	descriptor	DownloadItem the task created from.
 */
	public DownloadTask(DownloadItem descriptor) {
		this.descriptor = descriptor;
		this.urls = descriptor.getResolvedUrls();
		// Bit i set means the status of item i was already reported, so a resumed task does not
		// report it twice.
		this.doneMask = descriptor.flags;
		this.syncedMask = this.doneMask;
	}

/**
 * Performs download or installs content.
 * @return	<code>true</code> if download failed and may be retried;
 *          <code>false</code>  otherwise
 */
	public final boolean shouldRetry() {
		// -1 means no error; a value above -1 selects the failure branch below.
		int errorCode = -1;
		int status = -1;
		boolean wasResumed = resumed;
		try {
			switch (state) {
			case STATE_IDLE:
			case STATE_FAILED:
			resumed = false;
			performDownload(wasResumed);
			break;
			default:
			throw new ErrorCodeException(70001, "Wrong download start state");
			}
		} catch (DownloadException de) {
			errorCode = de.errorCode;
			status = de.httpStatus;
			// An unaccepted content type is not retried and is reported with the generic code.
			if (errorCode == 100002) errorCode = 70001;
		} catch (ConnectionNotFoundException se) {
			errorCode = 1;
		} catch (IOException e) {
			errorCode = 100001;
		} catch (Exception e) {
			errorCode = 70001;
		}

		// Aborts win over errors: a cancelled or paused task ends in that state even if the
		// interrupted request also raised an error.
		try {
			if (aborted) {
				if (cancelled) {
					setStatus(STATE_CANCELLED);
				} else {
					setStatus(STATE_PAUSED);
				}
			} else if (errorCode > -1) {
				// 100001 is the retryable I/O code; once retries are used up it turns into the
				// generic failure and is reported.
				if (errorCode == 100001) {
					if (retryCount >= maxRetries) errorCode = 70001;
				}
				if (errorCode != 100001) {
					// Any non-retryable error ends retries so shouldRetry returns false.
					retryCount = maxRetries;
					reportError(errorCode, status);
				}
				setStatus(STATE_FAILED);
			} else setStatus(STATE_FINISHED);
		} catch (Exception e) {
			retryCount = maxRetries;
			reportError(70001, -1);
		}

		if (retryCount < maxRetries) return true;
		return false;
	}

/**
 * Deletes the files of a cancelled download.
 */
	private void cleanupFiles() {
		for (int i = 0; i < urls.length; i++) {
			try {
				String cacheName = urls[i];
				// A file may exist under its final name or its partial-download name; only one of
				// the two is deleted.
				String reliableName = DownloadRequest.partNameOf(cacheName);
				if (FileUtil.exists2(cacheName)) {
					FileUtil.deleteFile(cacheName);
				} else if (FileUtil.exists2(reliableName)) {
					FileUtil.deleteFile(reliableName);
				}
			} catch (Exception e) {}
		}
	}

/**
 * Clears DownloadItem.
 */
	private void removeFromStore() {
		DownloadItem match = this.manager.findMatch(descriptor);
		if (match != null) {
			// Writes the record only if the manager still knows the item.
			manager.writeRecord(descriptor);
		}
	}

/**
 * Stores the downloaded item according to its type.
 */
	private void dispatchAction() throws Exception {
		switch (descriptor.type) {
		case 3:
			installOma();
			break;
		case 2:
			reportStatus();
			break;
		case 0:
			storeDescriptor();
			// Only items that belong to a segment are inserted into the stored range.
			if (descriptor.segmentIndex != -1) updateRecordOrder();
			break;
		default:
			break;
		}
	}

/**
 * Sets the flags and the DRM kind of a track.
 */
	private void configureRequest(MemberInfo record) {
		String mimeType = descriptor.downloadType;
		record.setInterface(descriptor.offlineOnly);
		record.setProtectedFlag(descriptor.preview);

		// The download type string selects the DRM kind; unknown types fall back to WMA DRM or no
		// DRM.
		if ("mradea".equals(mimeType))
		record.setMemberKind(1);
		else if ("omadrm1".equals(mimeType))
		record.setMemberKind(2);
		else if ("omadrm2".equals(mimeType) || "omadrm21".equals(mimeType))
		record.setMemberKind(3);
		else {
			if (descriptor.isWmaDrm())
			record.setMemberKind(4);
			else
			record.setMemberKind(0);
		}
		record.setAccessKind(10);
	}

/**
 * Creates/updates Track for the downloaded item.
 */
	private void storeDescriptor() {
		RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);
		long timeNow = System.currentTimeMillis();

		int serviceId = descriptor.serviceId;
		MemberInfo controlledItem = cache.findTrackById(serviceId);

		String name = descriptor.key;
		String name2 = descriptor.rightsId;
		String name3 = descriptor.licenseId;
		byte priority = descriptor.keyType;
		byte prio2 = descriptor.keyFlag;

		// No cached record for this service id yet: create one, otherwise overwrite the existing
		// record in place, keeping its id.
		if (controlledItem == null) {
			long value = bytesDone;
			// create new record
			MemberInfo record = MemberInfo.create(name, name2, name3, descriptor.token,
															  descriptor.getResolvedUrl(),
															  descriptor.getAltUrl(),
															  serviceId,
															  descriptor.mediaId,
															  descriptor.versionId,
															  descriptor.bitrate, value);

			configureRequest(record);

			record = cache.saveRecordCopy(record);
			// Zero priority or flag means there is nothing to store for that control record.
			if (priority != 0) {
				// update control record
				record.rank = priority;
				cache.touchTrack(record, timeNow);
			}
			if (prio2 != 0) {
				// update control record
				TrackContainer container = cache.getAlbumOfTrack(record);
				container.flags = prio2;
				cache.touchAlbum(container, timeNow);
			}
		} else {
			int recordId = controlledItem.id;
			MemberInfo record = new MemberInfo();
			record.id = recordId;
			record.key = name;
			record.prefixA = name2;
			record.prefixB = name3;
			record.extraData = descriptor.token;
			record.setName(descriptor.getResolvedUrl());
			record.setDescriptor(descriptor.getAltUrl());
			record.position = serviceId;
			record.slot = descriptor.mediaId;
			record.sourceIndex = descriptor.versionId;
			record.order = descriptor.bitrate;
			record.stamp = bytesDone;

			configureRequest(record);

			if ((record.isNative() && record.isResolvable()))
				cache.cacheFileSize(record);
			cache.replaceRecord(record, true);

			int mediaId = descriptor.mediaId;
			// control record already exists in the cache
			record.rank = priority;
			cache.touchTrack(record, timeNow);
			TrackContainer container = cache.getTrackForPlaylistPosition(mediaId);
			container.flags = prio2;
			cache.touchAlbum(container, timeNow);
		}
	}

	private void updateRecordOrder() {
		RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);

		// get records from the storage
		PersistentRecord records = cache.findByOwnerAndTime(descriptor.segmentIndex, descriptor.byteOffset);
		if (records == null) return;

		int serviceId = descriptor.serviceId;

		Hashtable marks = new Hashtable(records.size());
		for (int i = 0; i < records.size(); i++) {
			MemberInfo record = records.elementAt(i);
			int recordId = record.position;
			marks.put(new Integer(recordId), record);
			// The item is already in the range, so the order is left unchanged.
			if (recordId == serviceId) return;
		}

		// get downloads record
		MemberInfo newsItem = cache.findTrackById(serviceId);
		int[] ids = descriptor.segmentBounds;
		if (ids == null) {
			records.addItem(newsItem);
		} else {
			Vector vector = new Vector(ids.length);
			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				Integer id2 = new Integer(id);
				// Keeps only ids present in the range plus this item, so the index found below is
				// a position among the stored records. For bounds {4,7,9} with 4 and 9 stored and
				// service id 7, the item goes at index 1.
				if (marks.get(id2) != null || id == serviceId) vector.addElement(id2);
			}

			// insert at the position given by the segment bounds
			records.insertItem(newsItem, vector.indexOf(new Integer(serviceId)));
		}
		cache.commitRecord(records);
	}

/**
 * Installs the downloaded theme.
 */
	private void installOma() throws Exception {
		String[] urls = this.descriptor.getResolvedUrls();
		ThemeManager tm = ThemeManager.getInstance();
		ThemeRef refs = ThemeRef.open(urls[0]);
		tm.saveTheme(refs);
	}

/**
 * Saves the downloaded ringtone.
 */
	private void reportStatus() throws Exception {
		RingtoneStore cache = (RingtoneStore) CacheManager.getOrCreateCache(14);

		String[] urls = descriptor.getResolvedUrls();
		ItemRecord ringtone = new ItemRecord();
		ringtone.subtitle = descriptor.rightsId;
		ringtone.title = descriptor.key;
		ringtone.index = descriptor.serviceId;
		ringtone.uri = urls[0];
		ringtone.timestamp = descriptor.totalSize();
		cache.saveRingtone(ringtone);
	}

/**
 * Updates DownloadItem.flags standing on the data stored in doneMask.
 */
	private void commitMask() {
		if (doneMask == syncedMask) return;
		DownloadItem match = manager.findMatch(descriptor);
		if (match != null) {
			match.flags = doneMask;
			manager.storeRecord(match, true);
		}
		syncedMask = doneMask;
	}

/**
 * Downloads files. Performs single downloads for all
 * items from download list.
 */
	private void performDownload(boolean wasResumed) throws Exception {
		String[] sources = descriptor.getUrls();
		boolean[] flags = new boolean[sources.length];
		String[] xurls = descriptor.getNextUrls();
		int type = descriptor.type;
		boolean hasAltDownload = false;
		boolean checkResources = false;

		// A resumed task keeps its retry count unless no attempt has been counted yet.
		if (!wasResumed || retryCount == 0) retryCount++;
		setStatus(STATE_DOWNLOADING);
		if (aborted) return;

		// Recomputed from the files on disk, so progress stays correct after a resume.
		this.bytesDone = 0L;

		if (type == 0) {
			// count the companion file if it is already stored
			String reference = descriptor.getFileKey();
			String mediaReference = descriptor.getAltUrl();
			if (StringUtils.isNotEmpty(reference) && StringUtils.isNotEmpty(mediaReference)) {
				long fileSize = FileUtil.getFileSize(mediaReference);
				if (fileSize >= 0) {
				this.bytesDone += fileSize;
				} else hasAltDownload = true;
			}
		}

		for (int i = 0; i < flags.length; i++) {
			// A negative size means the file is missing and must be downloaded.
			long fileSize = FileUtil.getFileSize(urls[i]);
			boolean hasFile = (fileSize >= 0);
			flags[i] = hasFile;
			if (hasFile) this.bytesDone += fileSize;
			else checkResources = true;
		}

		for (int i = 0; i < flags.length; i++) {
			boolean downloaded = (this.doneMask & (1 << i)) != 0;
			// Files already on disk whose status was never reported get status 899 now.
			if (flags[i] && !downloaded) fetchSegment(i, xurls[i], 899);
		}

		// Download the missing companion file.
		if (hasAltDownload) {
		try {
		String reference = descriptor.getFileKey();
		descriptor.getAltUrl();
		downloadSingle(reference);
		} catch (Exception e) {}
		}

		if (aborted) return;

		if (checkResources) {
			// Only the bytes still missing need space; for a total of 1000 with 300 present, 700
			// are checked.
			long freeSize = this.descriptor.totalSize() - this.bytesDone;
			boolean passed = hasEnoughSpace(freeSize);
			if (!passed) {
				// Offline-only items pause the whole manager and report low memory instead of
				// failing.
				if (this.descriptor.offlineOnly) {
					if (!manager.isPaused()) manager.pause(false);
					if (listener != null) listener.notifyError(this, null, 79999, -1);
					return;
				}
				throw new DownloadException(79999, "insufficient memory");
			}

			for (int i = 0; i < sources.length; i++) {
				if (!flags[i]) {
					downloadItem(i, sources[i], urls[i], xurls[i], wasResumed);
					if (aborted) return;
				}
			}
			// report completed progress
			notifyProgress(this.bytesDone, this.bytesDone);
		}

		// A pause here lets rights objects arrive before the item is stored.
		if (checkResources || descriptor.isWmaDrm()) waitRoDelay();
	}

/**
 * Checks available memory before download start, trying a cleanup
 * when it is enabled.
 * @return	<code>True</code> if there is enough space to store data;
 *          <code>false</code> otherwise
 */
	private static boolean hasEnoughSpace(long freeSize) {
		// Despite its name, the value from timeSinceStart is compared with the needed size as
		// available space; a non-positive difference means a shortfall.
		long shortfall = StringUtils.timeSinceStart() - freeSize;
		if (shortfall <= 0L) {
			boolean enableCleanup = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
			boolean enableGuess = AppConfig.getInstance().getBoolean("ayce.support", false);
			boolean fsMode = AppConfig.getInstance().getBoolean("mode.store", true);
			// Cleanup is tried only when both cleanup options are on and the store mode is off.
			if (!enableCleanup || !enableGuess || fsMode) return false;
			RetentionEstimator dasModule = RetentionEstimator.getInstance();
			long needed = Math.abs(shortfall);
			long cleanSize;
			cleanSize = dasModule.computeFor(needed);
			// Succeeds only if the cleanup can free at least the missing amount.
			if (cleanSize < needed) return false;
		}
		return true;
	}

/**
 * Downloads the companion file of the item.
 * @param mainUrl	URL to download.
 */
	private void downloadSingle(String mainUrl) throws Exception {
		NetRequest request = new NetRequest (mainUrl, this, true, 8);
		request.setMode(1);
		request.setCacheable(true);
		request.setAllowTempDownload(false);
		// The response must be saved, not discarded as a status report.
		this.direct = false;
		this.transferred = 0L;
			startTask(request, true);
		this.bytesDone += this.transferred;
		this.transferred = 0L;
	}

	private void saveStream(NetRequest request, InputStream instream) {
		long contentLength = request.contentLength;
		// Cleared before writing so getProgress does not add the request's own counter to
		// transferred bytes.
		currentTransfer = null;
			try {
				this.transferred = FileUtil.writeStream(this.descriptor.getAltUrl(), instream, contentLength, false);
			} catch (IOException e) {}
	}

/**
 * Downloads an item and reports its status.
 * @param index Index of requested resource.
 * @param cachedUrl	URL to download.
 * @param mediaUrl	Name to download file as.
 * @param logUrl	URL the status is reported to.
 * @param resumed <code>True</code> if download is resumed;
 *                <code>false</code> otherwise.
 */
	private void downloadItem(int index, String cachedUrl, String mediaUrl, String logUrl, boolean resumed) throws Exception {
	Exception pendingE = null;
	String url = mediaUrl;
	// A range request is used only for resumes while the server still accepts ranges.
	DownloadRequest request = new DownloadRequest(cachedUrl, this, url, (resumed && rangeSupported));

	boolean cleanupMode = AppConfig.getInstance().getBoolean("drm.delete", true);
	if (descriptor.isOmaDrm() && !cleanupMode) request.appendTrailer = true;

	try {
		this.transferred = 0L;
		this.fileName = cachedUrl;
		this.handled = false;
		startTask(request, true);
	} catch (Exception e) {
		pendingE = e;
	}

	// Bytes from a failed request still count, since the partial file remains for a later resume.
	this.bytesDone += this.transferred;
	this.transferred = 0;
	// An aborted download reports no status; cancel and pause take care of that.
	if (aborted) return;

	if (pendingE != null) {
		if (!this.handled) {
		int errors = errorCode(pendingE);
		fetchSegment(index, logUrl, errors);
		}
		// The wrapper carries a status code for the report; the caller sees the underlying cause.
		if (pendingE instanceof ChainedDownloadException)
		pendingE = ((ChainedDownloadException) pendingE).cause;
		throw pendingE;
	}

	// 900 reports a successful download of this item.
	fetchSegment(index, logUrl, 900);
	}

	private boolean startTask(HttpTask task, boolean wait) throws Exception {
		// Waiting state is set before submitting so a pause or cancel that arrives first skips the
		// request. A status report is not waited for and leaves the task's state alone.
		if (wait) {
		setStatus(STATE_WAITING_DOWNLOAD);
		if (this.aborted) return true;
		}
		this.pendingError = null;
		this.currentTransfer = task;
		ConnectionManager connectionManager = (ConnectionManager) CacheManager.getOrCreateCache(1);
		connectionManager.submit(task);

		// Without waiting, the request runs on its own and any error it raises is not rethrown
		// here.
		if (!wait) return false;

		this.lock.acquire();
		if (this.pendingError != null) {
		Exception pendingE = this.pendingError;
		this.pendingError = null;
		throw pendingE;
		}
		return false;
	}

/**
 * Clears transfer task.
 */
	private void clearTask() { 
		currentTransfer = null;
		// Wakes the downloading thread blocked in startTask.
		lock.release();
	}

/**
 * Cancels current download.
 */
	private void cancelCurrent() {
		HttpTask task = currentTransfer;
		if (task == null) return;
		task.cancel();
	}

/**
 * Cancels current download and deletes loaded file.
 */
	private void cancelCurrentForced() {
		HttpTask task = currentTransfer;
		if (task == null) return;
			if (task instanceof DownloadRequest) {
				DownloadRequest downloadRequest = (DownloadRequest) task;
				// A paused download deletes its partial file on error; a cancel only stops the
				// transfer.
				downloadRequest.setDeleteOnError(true);
			}
		task.cancel();
	}

	private void fetchSegment(int index, String log, int status) throws Exception {
		// Items without a status URL report nothing and are not marked as reported.
		if (!StringUtils.isNotEmpty(log)) return;
		try {
			// The status code is appended to the URL, for example "...status=" with 900 gives
			// "...status=900".
			String url = new StringBuffer().append(log).append(Integer.toString(status)).toString();
		NetRequest request = new NetRequest(url, null, false, 9);
		request.setCacheable(true);
		request.setAllowTempDownload(false);
		this.direct = true;
			this.startTask(request, false);
			// Set once the report is submitted, not when the server answers.
			this.doneMask |= 1 << index;
		} catch (Exception e) {}
	}

/**
 * Reports the specified status for all items.
 * @param status	Status to report.
 */
	private void downloadAllWith(int status) throws Exception {
		Exception pendingE = null;
		String[] urls = this.descriptor.getNextUrls();
		for (int i = 0; i < urls.length; i++) {
		try {
			fetchSegment(i, urls[i], status);
		} catch (Exception e) {
			// Every item is still reported; only the first error is rethrown.
			if (pendingE == null) pendingE = e;
		}
		}
		if (pendingE != null) throw pendingE;
	}

/**
 * Calculates final download status code.
 * @return	Download status code depends on possible exception.
 */
	private static int errorCode(Exception e) {
		if (e instanceof DownloadException) {
			DownloadException httpException = (DownloadException) e;
			int code = httpException.errorCode;
			// An HTTP failure maps to 1000 plus its status, such as 1404 for 404; a missing status
			// gives 1000.
			int status = Math.max(httpException.httpStatus, 0);
			if (code == 100002) return 953;
			return 1000 + status;
		} else if (e instanceof ChainedDownloadException) {
			ChainedDownloadException e2 = (ChainedDownloadException) e;
			return e2.errorCode;
		} else {
			return 954;
		}
	}

/**
 * Waits for the configured "download.ro.delay" after an OMA DRM
 * download, stopping early when the task is aborted.
 */
	private void waitRoDelay() {
		int type = this.descriptor.type;

		if ((type == 0 && this.descriptor.isOmaDrm()) || this.descriptor.isWmaDrm()) {
			// WMA DRM items return without waiting; the delay applies only to OMA DRM items of
			// type 0.
			if (this.descriptor.isWmaDrm()) return;

			int roDelay = AppConfig.getInstance().getInt("download.ro.delay", 0);

			setStatus(STATE_WAITING);
			if (this.aborted) return;

			long finishTime = System.currentTimeMillis() + roDelay;
			while (System.currentTimeMillis() < finishTime) {
				if (this.aborted) return;
				StringUtils.sleep(500L);
			}
			return;
		}
	}

/**
 * Cancels the given download task.
 */
	public final void cancel() {
		switch (this.state) {
		case STATE_IDLE:
		case STATE_PAUSED:
			this.setStatus(STATE_CANCELLED);
			break;
		case STATE_FAILED:
		case STATE_FINISHED:
		case STATE_CANCELLED:
			break;
		// A running task is only flagged and its request cancelled; the downloading thread sets
		// the final state when it returns.
		default:
			this.cancelled = true;
			this.aborted = true;
			this.cancelCurrent();
			break;
		}
	}

/**
 * Pauses the given download task.
 */
	public final void pause() {
		switch (this.state) {
		case STATE_IDLE:
			this.setStatus(STATE_PAUSED);
			break;
		case STATE_CANCELLED:
		case STATE_FAILED:
		case STATE_FINISHED:
		case STATE_PAUSED:
			break;
		default:
			this.cancelled = false;
			this.aborted = true;
			this.cancelCurrentForced();
			break;
		}
	}

/**
 * Resumes the given download task.
 */
	public final void resume() {
		switch (this.state) {
		case STATE_IDLE:
		case STATE_PAUSED:
			this.resumed = true;
			this.cancelled = false;
			this.aborted = false;
			this.state = STATE_IDLE;
			break;
		}
	}

/**
 * Resets the given failed download task.
 */
	public final void reset() {
		if (state != STATE_FAILED) return;
		resumed = false;
		cancelled = false;
		aborted = false;
		state = STATE_IDLE;
		retryCount = 0;
	}

	public final boolean isPaused() {
		return state == STATE_PAUSED;
	}

	private void setStatus(int newStatus) {
		Exception error = null;

		// Repeated states are ignored so the actions below run at most once per change.
		if (state == newStatus) return;

		state = newStatus;
		switch (state) {
			case STATE_FINISHED:
			retryCount = maxRetries;
			try {
			// A finished item is stored, and removed from the pending store only if storing
			// worked.
			dispatchAction();
			} catch (Exception e) {
			error = e;
			}
			if (error == null) try {
			removeFromStore();
			} catch (Exception e) {
			error = e;
			}
			break;
			case STATE_PAUSED:
			case STATE_FAILED:
			try {
			commitMask();
			} catch (Exception e) {}
			break;
			case STATE_CANCELLED:
			retryCount = maxRetries;
			// A terminating manager leaves files and records alone.
			if (manager.isTerminated()) break;
			cleanupFiles();
			try {
			removeFromStore();
			} catch (Exception e) {
			error = e;
			}
			try {
			// 902 reports the cancel for every item.
			downloadAllWith(902);
			} catch (Exception e) {}
			break;
		}

		// Listeners always hear the final state before an error is thrown to the caller.
		if (error != null) state = STATE_FAILED;
		if (listener != null) listener.notifyState(this, state, (maxRetries - retryCount));
		if (error != null)
		if (error instanceof ErrorCodeException) throw (ErrorCodeException) error;
		else throw new ErrorCodeException(70001);
	}

/**
 * Returns the download id that its descriptor holds.
 */
	public final long getDownloadId() {
		return this.descriptor.downloadId;
	}

/**
 * Estimates number of bytes already transfered.
 * @return	Number of bytes already transfered.
 */
	public final long getProgress() {
		long bytes = this.bytesDone;
		HttpTask task = currentTransfer;
		if (task instanceof DownloadRequest) {
			bytes += ((DownloadRequest) task).bytesDone;
		}
		return bytes;
	}

	private void notifyProgress(long value, long limit) {
		if (listener != null) listener.notifyProgress(this, value, limit);
	}

	private long transferred;

/**
 * Updates the number of bytes transferred by the current request.
 * @param newBytesDone	Current number of bytes.
 */
	public final void reportBytes(long newBytesDone) {
		transferred = newBytesDone;
		notifyProgress(bytesDone + transferred, descriptor.totalSize());
	}

	public final void setError(Exception e) {
		this.pendingError = e;
		if (e instanceof DownloadException) {
			DownloadException de = (DownloadException) e;
			if (de.errorCode == 100001 && de.httpStatus == 416) {
				// A 416 answer to a ranged request does not use up an attempt; the next one
				// downloads the whole file.
				--retryCount;
				this.rangeSupported = false;
			}
		}
	}

/**
 * Handles stream events of the current request.
 * @param event	Event constant from HttpTask.
 */
	public final void onStreamEvent(int event) {
		switch (event) {
		// Events 4 and 5 only release the waiting thread; 6 and 8 also record a retryable error
		// unless the task was aborted.
		case 4:
		case 5:
			this.clearTask();
			break;
		case 6:
		case 8:
			if (!this.aborted) {
				Exception e = new DownloadException(100001);
				if (event == 6) this.pendingError = new ChainedDownloadException(2020, e);
				else this.pendingError = e;
			}
			this.clearTask();
			break;
		}
	}

/**
 * Identifies if content specified is proper.
 * @param contentType	Content type for tested item.
 * @param in			InputStream containing data requested.
 * @return	<code>True</code> if the stream should be saved;
 *          <code>false</code> if it was handled as WBXML.
 */
	public final boolean acceptContent(String contentType, InputStream in) {
		ConnectionManager connectionManager = (ConnectionManager) CacheManager.getOrCreateCache(1);
		// Only these content types are accepted; any other, or a missing type, is rejected as
		// unaccepted content.
		if (StringUtils.isNotEmpty(contentType) && (contentType.startsWith("application/vnd.wap.wbxml") || contentType.startsWith("application/vnd.oma") || contentType.startsWith("application/x-binary") || contentType.startsWith("audio") || contentType.startsWith("image") || contentType.startsWith("text/plain"))) {
			if(contentType.startsWith("application/vnd.wap.wbxml")) {
				// try to decode WBXML
				if (listener == null) throw new DownloadException(100002);
				Flag decoded = listener.decode(this, in, this.fileName, contentType);
				if (decoded == Flag.OFF) throw new DownloadException(100002);
				// Decoded WBXML with the connection manager in state 3 does not count as an
				// attempt.
				if (connectionManager.getState() == 3) {
					--retryCount;
					this.handled = true;
				}
				return false;
			}
			connectionManager.handleStall();
			return true;
		}
		throw new DownloadException(100002);
	}

/**
 * Saves the response body unless the request only reported a status.
 * @param request	Request descriptor.
 * @param instream	Network response data.
 */
	public final void onResponse(NetRequest request, InputStream instream) {
		if (this.direct) {
			this.clearTask();
		} else {
			saveStream(request, instream);
			this.clearTask();
		}
	}

/**
 * Records an HTTP error of the current request.
 * @param request NetRequest
 */
	public final void onError(NetRequest request, Exception error) {
		// Status reports and aborted requests keep the original error; a download error becomes
		// the retryable code.
		if (this.aborted || this.direct) this.pendingError = error;
		else this.pendingError = new DownloadException(100001);
		this.clearTask();
	}

/**
 * Stores the error code and notifies the listener.
 * @param errorCode		Error or exception code.
 * @param status		HTTP status code which could be <code>-1</code>
 *                      within a meaning there is no HTTP status.
 */
	private void reportError(int errorCode, int status) {
		try {
		DownloadItem match = manager.findMatch(descriptor);
		if (match != null) {
			// The error code is stored in the record's maxRetries field.
			match.maxRetries = errorCode;
			manager.storeRecord(match, true);
		}
		} catch (Exception e) {}
		if (listener != null) listener.notifyError(this, this.fileName, errorCode, status);
	}
}
