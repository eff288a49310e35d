/*
 * Runs a record store on two files, prefix+name+"_store" and prefix+name+"_lookup". The store file
 * holds record bytes back to back. The lookup file holds one 12-byte entry (id, data offset, data
 * length) per record, in storage order. Reads go through a cached PairedRecordEnumerator (cursor)
 * or the one enumerate returns (filterCursor), and changes that move data drop the cached cursor.
 * setRecord resizes a record in place by shifting later bytes and rewriting later lookup offsets.
 * Deletes run at once as a rewrite of both files, or after onClose they are collected until
 * compact.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class PairedRecordStore extends PersistentStore {

	private String name;
	private String prefix;
	private FileStore storeFile = null;
	private FileStore lookupFile = null;
	/**
	 * Stays -1 until ensureNextId scans the lookup file. After that it is the last id handed out
	 * and only goes up.
	 */
	private int nextId = -1;
	private PairedRecordEnumerator filterCursor = null;
	private PairedRecordEnumerator cursor = null;
	/**
	 * Non-null from onClose until compact; while it is set, delete calls only collect ids.
	 */
	private IntHashSet deferredDeletes = null;

	public PairedRecordStore(String prefix, String name, boolean exclusive, int bufferSize) throws RecordStoreException {
		this.name = name;
		this.prefix = prefix;
		if (this.prefix == null) this.prefix = "";
		int storeBufferSize = bufferSize;
		// A negative bufferSize picks 300 for the store file; the lookup file always uses 300.
		if (bufferSize < 0) storeBufferSize = 300;
		try {
			storeFile = new FileStore(new StringBuffer().append(this.prefix).append(this.name).append("_store").toString(), 3, exclusive);
			storeFile.releaseHandle();
			storeFile.bufferSize = storeBufferSize;
			storeFile.setMode(2);
			lookupFile = new FileStore(new StringBuffer().append(this.prefix).append(this.name).append("_lookup").toString(), 3, exclusive);
			lookupFile.releaseHandle();
			lookupFile.bufferSize = 300;
			lookupFile.setMode(2);
		} catch (Exception e) {
			if (storeFile != null) {
				try {
					storeFile.close();
				} catch (Exception ignored) {
				}
			}
			if (lookupFile != null) {
				try {
					lookupFile.close();
				} catch (Exception ignored) {
				}
			}
			throw new RecordStoreException();
		}
	}

	/**
	 * An empty lookup file requires an empty store file. Otherwise the last entry's offset plus
	 * length must equal the store size: offset 120 with length 30 needs a 150-byte store. Any
	 * failure closes the store before throwing.
	 */
	public final void validate() throws RecordStoreException {
		try {
			int numRecords;
			if ((numRecords = getNumRecords()) == 0) {
				if (storeFile.size != 0) {
					throw new RecordStoreException();
				}
			} else {
				// the last lookup entry must end exactly at the end of the data file
				byte[] tail = new byte[12];
				lookupFile.seek(lookupFile.size - 12);
				lookupFile.read(tail);
				ByteStream stream;
				(stream = new ByteStream(tail)).readInt();
				int expected;
				if ((expected = stream.readInt() + stream.readInt()) != storeFile.size) {
					throw new RecordStoreException();
				}
			}
		} catch (RecordStoreException e) {
			closeRecordStore();
			throw new RecordStoreException();
		} catch (Exception e) {
			closeRecordStore();
			throw new RecordStoreException();
		}
	}

	public final void onOpen() {
		filterCursor = null;
		cursor = null;
	}

	public final long getLastModified() {
		long lastModified;
		// Returns the sum of both file sizes, so the value changes whenever either file grows or
		// shrinks.
		return lastModified = lookupFile.size + storeFile.size;
	}

	/**
	 * Attempts both deletes even if the first fails, then throws once if either failed.
	 */
	public static void deleteRecordStore(String recordStoreName) throws RecordStoreException {
		String base = UrlUtil.toFileUrl(recordStoreName);
		int failures = 0;
		try {
			FileUtil.deleteFile(new StringBuffer().append(base).append("_store").toString());
		} catch (Exception e) {
			failures = 1;
		}
		try {
			FileUtil.deleteFile(new StringBuffer().append(base).append("_lookup").toString());
		} catch (Exception e) {
			failures = 1;
		}
		if (failures != 0) {
			throw new RecordStoreException();
		}
	}

	/**
	 * Flush errors are ignored. Both closes are attempted, and a file field is nulled only when
	 * its close succeeds.
	 */
	public final void closeRecordStore() throws RecordStoreException {
		try {
			flush();
		} catch (IOException ignored) {
		}
		int failed = 0;
		try {
			lookupFile.close();
			lookupFile = null;
		} catch (IOException e) {
			failed = 1;
		}
		try {
			storeFile.close();
			storeFile = null;
		} catch (IOException e) {
			failed = 1;
		}
		if (failed != 0) {
			throw new RecordStoreException();
		}
	}

	public final byte[] readBytes(int offset, int length) throws IOException {
		storeFile.seek(offset);
		byte[] data = new byte[length];
		storeFile.read(data);
		return data;
	}

	public final void flush() throws IOException {
		storeFile.flush();
		lookupFile.flush();
	}

	/**
	 * Returns the cached cursor's data if the cursor already sits on recordId. Otherwise it resets
	 * the cursor to look for recordId and returns the next record. It throws when there is no next
	 * record or its data is null.
	 */
	private byte[] fetchRecord(int recordId, boolean writable, RecordFilter filter) throws RecordStoreException {
		try {
			if (cursor == null) {
				cursor = new PairedRecordEnumerator(lookupFile, this, false, recordId, filter);
			}
			if (cursor.recordId == recordId) {
				return cursor.currentData;
			}
			cursor.reset(recordId, false);
			if (cursor.hasNextElement()) {
				byte[] data;
				if ((data = cursor.nextRecord()) == null) {
					throw new RecordStoreException();
				}
				return data;
			}
		} catch (IOException e) {
			throw new RecordStoreException();
		}
		throw new RecordStoreException();
	}

	/**
	 * Uses filterCursor's current data when that cursor sits on recordId. An empty record comes
	 * back as null.
	 */
	public final byte[] getRecord(int recordId) throws RecordStoreException {
		byte[] data = null;
		if (filterCursor != null && filterCursor.recordId == recordId) {
			data = filterCursor.currentData;
		}
		if (data == null) {
			data = fetchRecord(recordId, false, null);
		}
		if (data != null && data.length == 0) {
			return null;
		}
		return data;
	}

	/**
	 * Each entry is 12 bytes, so the count is size / 12. A size that is not a multiple of 12, such
	 * as 30, raises ErrorCodeException 60005.
	 */
	public final int getNumRecords() {
		int size;
		int count;
		if ((count = (size = lookupFile.size) / 12) * 12 != size) {
			throw new ErrorCodeException(60005);
		}
		return count;
	}

	private void writeRecordData(int offset, byte[] data) throws IOException {
		storeFile.seek(offset);
		storeFile.write(data);
		// Keeps the cached cursor's data in step with what was written.
		if (cursor != null) {
			cursor.currentData = data;
		}
	}

	/**
	 * Rewrites the entry at the cursor's current offset with the new offset and length. It then
	 * sets wantedId to -2, rewinds the cursor and rewrites each entry it yields with its data
	 * offset moved by delta. This relies on fetchRecord having left the cursor on recordId.
	 */
	private void updateLookupRange(int delta, int recordId, int dataOffset, int dataLength) throws IOException {
		writeLookupEntry(cursor.currentOffset, recordId, dataOffset, dataLength);
		cursor.wantedId = -2;
		cursor.rewind();
		while (cursor.hasNextElement()) {
			int currentOffset = cursor.currentOffset;
			int recordDataOffset = cursor.dataOffset;
			writeLookupEntry(currentOffset, cursor.nextRecordId(), recordDataOffset + delta, cursor.dataLength);
		}
	}

	// writes data at offset and shifts the rest of the file back by length bytes
	private void moveBlock(FileStore file, int offset, int length, byte[] data, int dataOffset, int minSize) throws IOException {
		// Both buffers are at least minSize bytes. Take a record at 100 growing from 20 to 30
		// bytes: reading starts at 120 and writing at 130, until writePos reaches the old file
		// size plus 10.
		int bufferSize = length;
		if (length < minSize) {
			bufferSize = minSize;
		}
		byte[] buf1 = new byte[bufferSize];
		byte[] buf2 = new byte[bufferSize];
		int writePos;
		int readPos = (writePos = offset + dataOffset) - length;
		int fileSize;
		int endPos = (fileSize = file.size) + length;
		boolean hasTail = readPos < fileSize;
		int spare = 0;
		int carried = 0;
		int chunk = Math.min(buf1.length, fileSize - readPos);
		// The first tail chunk is read before data overwrites that area. Each loop pass reads the
		// next chunk ahead, then writes the carried one length bytes further on, swapping the two
		// buffers.
		if (hasTail) {
			file.seek(readPos);
			int read = file.read(buf1, 0, chunk);
			readPos += read;
			carried = read;
		}
		// Store writes go through writeRecordData so the cursor's cached data is updated too.
		if (file == storeFile) {
			writeRecordData(offset, data);
		} else if (file == lookupFile) {
			lookupFile.seek(offset);
			lookupFile.write(data);
		}
		if (hasTail) {
			while (writePos < endPos) {
				int read;
				if (readPos < fileSize) {
					file.seek(readPos);
					read = file.read(buf2, 0, Math.min(buf2.length, fileSize - readPos));
				} else {
					read = 0;
				}
				readPos += read;
				file.seek(writePos);
				file.write(buf1, carried);
				writePos += carried;
				carried = read;
				byte[] tmp = buf1;
				buf1 = buf2;
				buf2 = tmp;
			}
		}
	}

	/**
	 * Returns the array itself when it is null or when the range covers it exactly; otherwise
	 * copies out the range.
	 */
	private static byte[] slice(byte[] data, int offset, int length) {
		if (data == null || (offset == 0 && length == data.length)) {
			return data;
		}
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		return copy;
	}

	/**
	 * delta is the old length minus the new length. Shrinking writes the new bytes, copies the
	 * tail back over the freed gap in 300-byte chunks, moves later offsets by -delta and truncates
	 * the file. Growing moves the tail with moveBlock; equal lengths just overwrite. For example,
	 * shrinking a 50-byte record to 30 moves every later record 20 bytes down.
	 */
	public final void setRecord(int recordId, byte[] data, int offset, int newLength) throws RecordStoreException {
		data = slice(data, offset, newLength);
		try {
			byte[] oldData;
			int oldLength;
			int delta = (oldLength = (oldData = fetchRecord(recordId, true, null)).length) - newLength;
			int dataOffset = cursor.dataOffset;
			if (delta > 0) {
				writeRecordData(dataOffset, data);
				int readPos = dataOffset + oldLength;
				int writePos = dataOffset + newLength;
				byte[] buf = new byte[300];
				while (readPos < storeFile.size) {
					storeFile.seek(readPos);
					int read = storeFile.read(buf);
					readPos += read;
					storeFile.seek(writePos);
					storeFile.write(buf, read);
					writePos += read;
				}
				// Must run before cursor is cleared, because updateLookupRange works from the
				// cursor's position.
				updateLookupRange(-delta, recordId, dataOffset, newLength);
				storeFile.setLength(storeFile.size - delta);
				cursor = null;
			} else if (delta < 0) {
				moveBlock(storeFile, dataOffset, -delta, data, newLength, 300);
				updateLookupRange(-delta, recordId, dataOffset, newLength);
			} else {
				writeRecordData(dataOffset, data);
			}
			// Any size change clears both cursors, since their cached offsets and data no longer
			// match the files.
			if (delta != 0) {
				onOpen();
			}
		} catch (IOException e) {
			throw new RecordStoreException();
		}
	}

	/**
	 * An entry is three ints, 12 bytes in all: record id, data offset, data length.
	 */
	private static ByteStream createLookupEntry(int recordId, int offset, int length) {
		ByteStream stream;
		(stream = new ByteStream(12)).writeInt(recordId);
		stream.writeInt(offset);
		stream.writeInt(length);
		return stream;
	}

	private void writeLookupEntry(int position, int recordId, int offset, int length) throws IOException {
		ByteStream entry = createLookupEntry(recordId, offset, length);
		lookupFile.seek(position);
		entry.sendTo(lookupFile, true);
	}

	/**
	 * On first use, sets nextId to the id of the last entry the enumerator yields, plus 1; an
	 * empty store gives 1. Later calls only add 1.
	 */
	private void ensureNextId() throws IOException {
		if (nextId < 0) {
			nextId = 0;
			PairedRecordEnumerator enumerator = new PairedRecordEnumerator(lookupFile, this, true, -2, null);
			while (enumerator.hasNextElement()) {
				nextId = enumerator.nextRecordId();
			}
			nextId++;
		} else {
			nextId++;
		}
	}

	/**
	 * Appends the bytes at the end of the store file and a matching entry at the end of the lookup
	 * file, then returns the new nextId.
	 */
	public final int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		cursor = null;
		try {
			ensureNextId();
			int size = storeFile.size;
			int lookupSize = lookupFile.size;
			storeFile.seek(size);
			storeFile.write(slice(data, offset, length));
			writeLookupEntry(lookupSize, nextId, size, length);
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		return nextId;
	}

	/**
	 * Accepts only a null key. The new enumerator replaces filterCursor, which getRecord also
	 * checks.
	 */
	public final RecordEnumerator enumerate(RecordFilter filter, Object key, boolean flag) throws RecordStoreException {
		if (key != null) {
			throw new RecordStoreException();
		}
		filterCursor = null;
		try {
			filterCursor = new PairedRecordEnumerator(lookupFile, this, false, -1, filter);
		} catch (IOException e) {
			throw new RecordStoreException();
		}
		return filterCursor;
	}

	/**
	 * Truncates both files and resets nextId, so the next addRecord rescans, finds no entries and
	 * hands out id 1.
	 */
	public final void syncStore() throws RecordStoreException {
		try {
			lookupFile.setLength(0);
			storeFile.setLength(0);
			nextId = -1;
		} catch (IOException e) {
			throw new RecordStoreException(new StringBuffer().append("could not delete all records, store: ").append(name).toString());
		}
	}

	/**
	 * While deferring, only records the id; otherwise deletes it at once as a one-element batch.
	 */
	public final void deleteRecord(int recordId) throws RecordStoreException {
		if (deferredDeletes != null) {
			deferredDeletes.add(recordId);
		} else {
			IntList ids;
			(ids = new IntList(1)).add(recordId);
			setRecordListener(ids);
		}
	}

	public final void setRecordListener(IntList ids) throws RecordStoreException {
		if (deferredDeletes != null) {
			for (int i = 0; i < ids.size; ++i) {
				int id = ids.get(i);
				deferredDeletes.add(id);
			}
		} else {
			deleteBatch(ids);
		}
	}

	/**
	 * Writes buf at position only once it holds at least 32768 bytes or force is set. Returns the
	 * position after the written bytes, so 40000 buffered bytes written at 0 return 40000.
	 */
	private static int flushBuffer(FileStore file, ByteStream buf, boolean force, int position) throws IOException {
		int size;
		if ((size = buf.count) < 32768 && !force) {
			return position;
		}
		file.seek(position);
		buf.sendTo(file, false);
		buf.setSize(0);
		return position + size;
	}

	/**
	 * Sorts a copy of the ids, switches both files to mode 1 for the rewrite, and restores their
	 * earlier modes before truncating.
	 */
	private void deleteBatch(IntList ids) throws RecordStoreException {
		if (ids.size <= 0) {
			return;
		}
		IntList remaining = ids.copy();
		cursor = null;
		int storeMode = storeFile.mode;
		int lookupMode = lookupFile.mode;
		try {
			ensureNextId();
			storeFile.setMode(1);
			lookupFile.setMode(1);
			Sorter.sortIntList(remaining);
			byte[] bs = new byte[12];
			int lookupWritePos = 0;
			int lookupSize = lookupFile.size;
			int dataWritePos = 0;
			ByteStream newData = new ByteStream();
			int newDataPos = 0;
			ByteStream newLookup = new ByteStream();
			int newLookupPos = 0;
			int read;
			// rewrite both files keeping only the records that are not deleted
			for (int readPos = 0; readPos < lookupSize; readPos += read) {
				lookupFile.seek(readPos);
				read = lookupFile.read(bs);
				ByteStream entry;
				int recordId = (entry = new ByteStream(bs)).readInt();
				int dataOffset = entry.readInt();
				int dataLength = entry.readInt();
				boolean removed;
				if (!(removed = remaining.remove2(recordId))) {
					ByteStream lookupEntry = createLookupEntry(recordId, dataWritePos, dataLength);
					storeFile.seek(dataOffset);
					byte[] record = new byte[dataLength];
					newData.write(record, 0, storeFile.read(record));
					newDataPos = flushBuffer(storeFile, newData, false, newDataPos);
					dataWritePos += dataLength;
					lookupFile.seek(lookupWritePos);
					newLookup.append(lookupEntry);
					newLookupPos = flushBuffer(lookupFile, newLookup, false, newLookupPos);
					lookupWritePos += read;
				}
			}
			int storeLength = flushBuffer(storeFile, newData, true, newDataPos);
			flushBuffer(lookupFile, newLookup, true, newLookupPos);
			storeFile.flush();
			lookupFile.flush();
			storeFile.setMode(storeMode);
			lookupFile.setMode(lookupMode);
			storeFile.setLength(storeLength);
			lookupFile.setLength(lookupWritePos);
		} catch (IOException e) {
			throw new RecordStoreException();
		}
		// Any id still left was never found; InvalidRecordIDException is thrown after the files
		// have already been rewritten.
		if (!remaining.isEmpty()) {
			throw new InvalidRecordIDException("not all records deleted");
		}
	}

	/**
	 * Switches to deferred mode, collecting deletes until compact.
	 */
	public final void onClose() {
		if (deferredDeletes == null) {
			deferredDeletes = new IntHashSet();
		}
	}

	/**
	 * Runs all deferred deletes as one batch. deferredDeletes is cleared even if the batch throws,
	 * so later deletes run at once again.
	 */
	public final void compact() throws RecordStoreException {
		if (deferredDeletes != null) {
			try {
				IntList ids;
				(ids = new IntList()).addAll(deferredDeletes.elements());
				deleteBatch(ids);
			} finally {
				deferredDeletes = null;
			}
		}
	}

	/**
	 * Reads the first 4 bytes, the id, of each 12-byte entry, in file order.
	 */
	public final int[] getRecordIds() throws RecordStoreException {
		int[] ids = new int[getNumRecords()];
		byte[] bs = new byte[4];
		int i = 0;
		int offset = 0;
		try {
			for (; i < ids.length; ++i) {
				lookupFile.seek(offset);
				lookupFile.read(bs);
				ByteStream stream;
				ids[i] = (stream = new ByteStream(bs)).readInt();
				offset += 12;
			}
		} catch (IOException e) {
			throw new RecordStoreException();
		}
		return ids;
	}
}
