/*
 * Assigns short numeric ids to strings and persists the mapping in a record store named after the
 * given name plus "Pre". idFor hands out the next id the first time it sees a string and marks the
 * table dirty. When dirty, save writes nextId and every pair as one record. load replays every
 * stored record in order, so later records overwrite the counter and entries. nameFor is a linear
 * reverse lookup.
 */
package unnamed;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public final class StringIdTable {
	private String storeName;
	private int storeMode;
	private Hashtable idMap;
	private short nextId;
	private boolean dirty;

	public StringIdTable(String name, int mode) {
		this.idMap = new Hashtable();

		this.nextId = 1;

		this.storeName = (name + "Pre");
		// Mode 0 maps to store mode 1 and every other mode to 0; the result is passed unchanged to
		// each open and delete.
		switch (mode) {
		case 0:
			this.storeMode = 1;
			break;
		default:
			this.storeMode = 0;
			break;
		}

	}

	public final void clear() {
		String root = StorageUtil.getDbRoot();
		// The map is cleared before the delete, so it ends up empty even when the delete fails and
		// its exception is swallowed.
		this.idMap.clear();
		try {
			PersistentStore.deleteStore(root, this.storeName, this.storeMode);
		} catch (RecordStoreException e) {
		}
	}

	private PersistentStore openStore() {
		String str = StorageUtil.getDbRoot();
		try {
			return PersistentStore.open(str, this.storeName, true, 300, this.storeMode);
		}

		catch (RecordStoreException e) {
			throw new ErrorCodeException(60000);
		}
	}

	public final void load() {
		PersistentStore store = openStore();
		try {
			// Each record holds a short next id, a short pair count, then that many UTF string and
			// short pairs. A truncated record ends the whole load through the EOFException catch
			// and keeps the pairs already read.
			RecordEnumerator records = store.enumerate(null, null, false);

			while (records.hasNextElement()) {
				byte[] record = store.getRecord(records.nextRecordId());

				ByteStream stream = new ByteStream(record);

				this.nextId = stream.readShort();
				short count = stream.readShort();

				for (int j = 0; j < count; j++) {
					String str = stream.readUTF();
					short value = stream.readShort();

					this.idMap.put(str, new Short(value));
				}
			}
		} catch (RecordStoreException e) {
		} catch (EOFException e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Appends a new record rather than replacing earlier ones, and clears the dirty flag only when
	 * writing succeeds.
	 */
	public final void save() {
		if (!this.dirty) {
			return;
		}
		PersistentStore store = openStore();
		try {
			store.syncStore();

			ByteStream stream = new ByteStream();
			stream.writeShort(this.nextId);
			stream.writeShort(this.idMap.size());

			Enumeration keys = this.idMap.keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys
					.nextElement();
				Short id = (Short) this.idMap.get(key);

				stream.writeUTF(key);
				stream.writeShort(id.shortValue());
			}

			byte[] data = stream.toByteArray();

			store.addRecord(data, 0,
				data.length);
			this.dirty = false;
		} catch (RecordStoreException e) {
			throw new ErrorCodeException(60000);
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	public final short idFor(String name) {
		Short id = (Short) this.idMap.get(name);

		if (id == null) {
			id = new Short(this.nextId);
			this.idMap.put(name, id);
			this.dirty = true;
			this.nextId = (short) (this.nextId + 1);
		}

		return id;
	}

	public final String nameFor(short id) {
		// Scans every entry, so the cost grows with the table size; returns null when no name has
		// that id.
		Enumeration keys = this.idMap.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Short value = (Short) this.idMap.get(key);
			if (value.shortValue() != id) {
				continue;
			}

			return key;
		}

		return null;
	}
}
