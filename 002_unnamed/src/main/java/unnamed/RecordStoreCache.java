/*
 * Manages a group of PersistentStore objects under the database root. Slot 0 holds the serialized
 * indexes, and every other slot is described by the ItemSpec registered at its length. Each index
 * maps an int value to an ascending IntList of record ids and lives in memory. Edits set dirty,
 * saveIndexes writes each loaded index as a record of store 0, and openAll reads them back through
 * loadIndexes. Stores open lazily through openStore, which requires the open flag, and the
 * volatile closing flag lets closeIfNeeded notice a close request without taking the lock.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *  Wrapper for PersistentStore with in-memory indexing.
 * 
 *  A record id already listed for an index value is not added again.
 */
public final class RecordStoreCache implements Toggle {
	
    /**
     * file format version
     */
	private static int formatVersion = 1;
	
	/**
	 * Slot specification array.
	 * Each described PersistentStore has index matching its ItemSpec
	 * entry at this array. Index 0 is reserved for the index store.
	 */
	private ItemSpec[] entries = new ItemSpec[1];
	/** Open state flag */
	private boolean open = false;
	/** Opened stores, by entry index */
	private PersistentStore[] stores = new PersistentStore[1];
	/** 
	 * In-memory indexes, by index id.
	 * Null entries are indexes that are not loaded.
	 */
	private IntHashMap[] indexes = new IntHashMap[0];
	/** Store name */
	private final String storeName;
	/** pending changes state */
	private boolean dirty = false;
	/** Maximum database size in bytes (default = 2 MB) */
	private long maxSpace;

    /**
     * Set at the start of closeStores, before the lock is taken, so code polling closeIfNeeded
     * sees the request even while another thread holds the lock; openAll clears it.
     */
    private volatile boolean closing;
	/**
	 * Makes closeIfNeeded save and flush only once per close request; openAll resets it.
	 */
	private volatile boolean finalized;
    /**
     * Chooses the index store type: 0 gives type 1, and any other value gives type 0.
     */
    private int storeMode;

    /**
	 * Opens record store handle.
	 * 
	 * @param autoOpen	flag specifying whether to open stores immediately
	 */
    public RecordStoreCache(final boolean autoOpen, final int storeMode) {
        this.storeMode = storeMode;
    	// Read from the max.space.db setting, 2000000 bytes when unset, and used only by
    	// getFreeSpace.
    	maxSpace = AppConfig.getInstance().getInt("max.space.db", 2000000);
        storeName = StorageUtil.getDbRoot();
        // Without a database root no store can open, so construction fails with error 60000.
        if (storeName == null) {
            throw new ErrorCodeException(60000);
        }
        if (autoOpen) {
        	openAll();
        }
    }

    public synchronized final void clearIndexes(final IntList indexIds) {
    	// Flushing first writes any pending index edits before indexes are dropped.
    	flushStores();
    	// For each listed spec id, every position j whose isVisible holds has its index set to
    	// null. saveIndexes then skips that index, and getIndex rejects it until addEntry or
    	// resetEntry creates it again.
    	for (int i = 0; i < indexIds.size; i++) {
            final int itemSpecId = indexIds.get(i);
            final ItemSpec entry = entries[itemSpecId];
            final int[] starts = entry.starts;
            if (starts != null) {
                for (int j = 0; j < starts.length; j++) {
                    final int index = entry.getAdvance(j);
                    if (entry.isVisible(j)) {
                        indexes[index] = null;
                    }
                }
            }
        }
    	saveIndexes();
    }

    /**
     * Adds data entry identifier.
     * @param entry entry to be added
     */
    public synchronized final void addEntry(final ItemSpec entry) {
    	// The spec's length field is its slot number. Flags 0 and 1 pick slot types 1 and 0
    	// through setSlot; other flags leave the slot as set.
    	final int slotId = entry.length;
    	switch (entry.flags) {
    	case 0:
			entry.setSlot(1);
			break;

		case 1:
			entry.setSlot(0);
			break;

		default:
			break;
    	}
    	// Grows both arrays to slotId + 1, copying existing specs and open stores. Registering
    	// slot 5 while the arrays hold 2 gives length 6, with slots 2 to 4 empty.
    	if (entries.length < slotId + 1) {
    		// expand array
    		final ItemSpec[] newArray = new ItemSpec[slotId + 1];
    		final PersistentStore[] newStores = new PersistentStore[slotId + 1];
    		for (int i = 0; i < entries.length; i++) {
    			newArray[i] = entries[i];
    			newStores[i] = stores[i];
    		}
    		entries = newArray;
    		newStores[0] = stores[0];
    		stores = newStores;
    	}
    	entries[slotId] = entry;
        // Creates empty indexes only where none exist, so already loaded data survives
        // re-registration.
        allocIndexes(entry);
    }

    private void allocIndexes(final ItemSpec entry) {
    	if (entry == null) {
    		return;
    	}
        final int[] starts = entry.starts;
        if (starts != null) {
            for (int j = 0; j < starts.length; j++) {
                final int index = entry.getAdvance(j);
                ensureIndex(index, false);
            }
        }
    }

	/**
	 * Checks whether store is in closing state and has to be closed.
	 * 
	 * @return state of store closing request
	 */
	public final boolean closeIfNeeded() {
		// Only the first call after a close request saves and flushes; the return value tells the
		// caller whether closing was requested.
		if (closing && !finalized) {
			finalized = true;
			saveIndexes();
			flushStores();
		}
		return closing;
	}

	public final String getStoreName() {
		return storeName;
	}

	public final int getRecordCount(final int storeIndex) {
    	try {
    		final PersistentStore store = openStore(storeIndex);
			final int count = store.getNumRecords();
			store.onOpen();
			return count;
		} catch (final RecordStoreException exc) {
			// A RecordStoreException from counting becomes error 60005.
			throw new ErrorCodeException(60005);
		}
    }

    public final synchronized void addIndexEntry(final int index, final int value, final int recordId) {
    	// Value -1 is recorded only when isRecordWritable, given the index id, returns true.
    	if (value == -1) {
            if (!isRecordWritable(index)) {
            	return;
            }
    	}
        synchronized (this) {
            dirty = true;
        }
        final IntHashMap rs = getIndex(index);
        // Ids stay ascending: the scan stops at an equal id and returns without change, or stops
        // at the first larger id and inserts the new one there. With [3, 7, 9], id 8 gives [3, 7,
        // 8, 9], and id 7 leaves the list as is.
        final IntList records = (IntList) rs.getValue2(value);
        if (records != null) {
            int j = 0;
            for (; j < records.size; ++j) {
                final int recordId2 = records.get(j);
                if (recordId2 == recordId) {
                	return;
                }
                if (recordId2 > recordId) {
                    break;
                }
            }
            records.insert(j, recordId);
        } else {
        	// A value seen for the first time gets a one-element list.
        	final IntList adds = new IntList();
            adds.add(recordId);
            rs.put(value, adds);
        }
    }

    /**
	 * Removes all stores data and reopens the stores.
	 */
    public final void reset() {
    	synchronized (this) {
    		// Both steps run under one lock, so no other synchronized call sees the stores deleted
    		// but not yet reopened.
    		removeStores();
    		openAll();
    	}
    }

	private void closeAll() {
		closeStores(true);
	}

	private void closeStores(final boolean save) {
    	// Set outside the lock so closeIfNeeded, which takes no lock, sees it at once; it stays
    	// set even when the cache was not open.
    	closing = true;
		synchronized (this) {
			if (!open) {
				return;
			}
			// removeStores passes false, since the stores are deleted right afterwards.
			if (save) {
				saveIndexes();
			}
			// Each slot is closed and cleared, so later openStore calls reopen stores from scratch
			// after openAll.
			for (int i = 0; i < stores.length; i++) {
				closeStore(stores[i]);
				stores[i] = null;
			}
            open = false;
		}
	}

	private static void closeStore(final PersistentStore store) {
		if (store != null) {
			try {
				// Close errors are dropped so one failing store does not stop the rest from
				// closing.
				store.closeRecordStore();
			} catch (final RecordStoreException exc) {
			}
		}
	}

	/**
     * Ensures that specified index is allocated.
     * @param idx index id
     * @param overwrite whether an existing index is replaced by an empty one
     */
    private void ensureIndex(final int idx, final boolean overwrite) {
        // Grows the array to idx + 1 when needed. With length 2 and idx 4, the new length is 5 and
        // slots 2 and 3 stay null.
        if (indexes.length < idx + 1) {
        	final IntHashMap[] newArray = new IntHashMap[idx + 1];
            System.arraycopy(indexes, 0, newArray, 0, indexes.length);
            indexes = newArray;
        }
        // Replacing an existing index with an empty one marks the cache dirty; filling a null slot
        // does not.
        if (overwrite || indexes[idx] == null) {
            if (indexes[idx] != null) {
            	dirty = true;
            }
            indexes[idx] = new IntHashMap();
        }
    }

	private void removeStores() {
		synchronized (this) {
			closeStores(false);
			for (int i = 0; i < entries.length; i++) {
				// Slot 0, the index store, is deleted even though no spec is registered there.
				if (entries[i] != null || i == 0) {
					deleteStore(i);
				}
			}
		}
	}

	private void deleteStore(final int i) {
    	try {
    		final String name;
    		final int type;
    		if (i == 0) {
    			name = "Index";
    			type = getStoreType();
    		} else {
    			final ItemSpec entry = entries[i];
    			if (entry == null) {
    				return;
    			}
    			name = entry.name;
    			type = entry.slot;
    		}
			// A store that does not exist is ignored; other failures become error 60007.
			PersistentStore.deleteStore(storeName, name, type);
		} catch (RecordStoreNotFoundException exc) {
		} catch (RecordStoreException exc) {
			throw new ErrorCodeException(60007);
		}
	}

	/**
     * Saves pending index changes and flushes the opened stores.
     */
	public final void flushStores() {
    	synchronized (this) {
    		saveIndexes();
			for (int i = 0; i < stores.length; i++) {
    			final PersistentStore store = stores[i];
                 // Flush IOExceptions are dropped so the remaining stores still get flushed.
                 try {
    				if (store != null) {
						store.flush();
					}
                } catch (IOException e) {
                	// ignored
                }
            }
		}
    }

    public final synchronized long getTotalSize() {
    	long size = 0;
		for (int i = 0; i < stores.length; i++) {
	        // Stores that were closed are opened just for the sum and then closed again, leaving
	        // the set of open stores unchanged. Unregistered slots give null and are skipped; the
	        // sum adds what getLastModified returns for each store.
	        final boolean opened = stores[i] != null;
			final PersistentStore store = openStore(i);
			if (store != null) {
	            size += store.getLastModified();
	            if (!opened) {
	            	closeStore(store);
	            	stores[i] = null;
	            }
	        }
		}
		return size;
    }

	public final long getFreeSpace() {
		synchronized (this) {
			long total = 0;
			total = getTotalSize();
			long freeSpace = maxSpace - total;
			// Clamped at zero: with maxSpace 2000000 and a total of 2100000, the result is 0
			// rather than -100000.
			if (freeSpace < 0) {
				freeSpace = 0;
			}
			return freeSpace;
		}
	}

	/**
     * Gets specified data index.
     * @param idx index id
     * @return data index
     */
    public synchronized final IntHashMap getIndex(final int idx) {
    	final IntHashMap index = indexes[idx];
        // An index that was dropped or never loaded raises a RuntimeException instead of returning
        // null; an idx past the array end throws ArrayIndexOutOfBoundsException.
        if (index == null) {
            throw new RuntimeException();
        }
        return index;
    }

    private int getStoreType() {
    	return storeMode == 0 ? 1 : 0;
	}

	/**
     * Gets store instance specified by its index and the configuration.
     * 
     * @param idx	the store entry index
     * @return instance of PersistentStore instance that matches the spec
     */
    private synchronized PersistentStore openStore(final int idx) {
		// Requires openAll to have run; a closed cache fails with error 60000.
		if (!open) {
			throw new ErrorCodeException(60000);
		}
		PersistentStore store = null;
		// Opened stores are cached per slot, so each opens once until it is closed. Slot 0 uses
		// the name Index and the type from storeMode; other slots take name, type and group from
		// their spec, and an empty slot yields null.
		if ((store = stores[idx]) == null) {
			try {
		    	final String name;
		    	final int mode;
		    	int group = -1;
				if (idx == 0) {
					name = "Index";
					mode = getStoreType();
				} else {
					final ItemSpec entry = entries[idx];
					if (entry != null) {
						name = entry.name;
						mode = entry.slot;
						group = entry.index;
					} else {
						return null;
					}
				}
            	store = PersistentStore.open(storeName, name, true, group, mode);
            	
				try {
					// A store that fails validation gives error 60005 and is not cached; open
					// failures give 60000.
					store.validate();
				} catch (RecordStoreException e) {
					throw new ErrorCodeException(60005);
				}
                stores[idx] = store;
			} catch (RecordStoreException exc) {
				throw new ErrorCodeException(60000);
			}
		}
        return stores[idx];
	}

	private void openAll() {
		synchronized (this) {
			if (open) {
				return;
			}
			closing = false;
			finalized = false;
			try {
				// open is set before loading because loadIndexes opens store 0 through openStore,
				// which rejects a closed cache.
				open = true;
				loadIndexes();
			} catch (final Exception exc) {
				// On failure the stores are closed again; a RuntimeFault passes through unchanged,
				// and anything else becomes error 60005.
				closeAll();
				if (exc instanceof RuntimeFault) {
					throw (RuntimeFault) exc;
				}
				throw new ErrorCodeException(60005);
			}
		}
	}

    /**
     * Loads stored indexing data from the index store.
     * @throws RecordStoreException
     */
    private void loadIndexes() throws RecordStoreException {
        // Starts from an empty array and allocates an empty index for every registered spec, so
        // indexes without a saved record still exist.
        indexes = new IntHashMap[0];
        for (int j = 0; j < entries.length; j++) {
            allocIndexes(entries[j]); // prepare array
        }
        final PersistentStore store = openStore(0);
        final RecordEnumerator iterator = store.enumerate(null, null, false);
        while (iterator.hasNextElement()) {
            final byte[] data = store.getRecord(iterator.nextRecordId());
             final IntHashMap index = new IntHashMap();
            try {
                // Record layout, as written by saveIndexes: index id, entry count, then for each
                // entry the value, the number of ids and the ids themselves. Entries with zero ids
                // are not kept.
                final ByteStream istream = new ByteStream(data);
                final int indexId = istream.readInt();
                final int size = istream.readInt();
                for (int j = 0; j < size; j++) {
                    final int value = istream.readInt();
                    final int recordsSize = istream.readInt();
                    if (recordsSize > 0) {
                        final IntList records = new IntList(recordsSize);
                        for (int k = 0; k < recordsSize; k++) {
                            records.add(istream.readInt());
                        }
                        index.put(value, records);
                    }
                }
                // ensureIndex grows the array for an index id that no spec announced; the decoded
                // map then replaces the placeholder.
                ensureIndex(indexId, true);
                indexes[indexId] = index;
            } catch (final Exception e) {
                // Any decode failure, such as a truncated record, becomes a RecordStoreException,
                // which openAll turns into error 60005.
                throw new RecordStoreException();
            }
        }
    }

    public final void markRecordChanged(final int indexId, final int value, final int recordId) {
    	synchronized (this) {
    		final IntHashMap map = getIndex(indexId);
    		final IntList records = (IntList) map.getValue2(value);
    		if (records != null) {
    			// dirty is set only when the id was actually in the list.
    			if (records.remove2(recordId)) {
    				dirty = true;
    			}
    		}
		}
    }

    public final void setChecked(final boolean selected) {
    	// Any call closes and saves the cache, whatever the argument.
    	closeAll();
    }
	
	/**
     * Checks whether record is marked as deleted.
     * @param recordId
     * @return true if the record is deleted
     */
    private synchronized boolean isRecordDeleted(final int recordId) {
    	// Returns isVisible for the first spec position whose getAdvance equals the given id, or
    	// false when no spec lists it; saveIndexes uses this to skip indexes.
    	for (int i = 0; i < entries.length; i++) {
			final ItemSpec entry = entries[i];
			if (entry != null && entry.starts != null) {
				for (int j = 0; j < entry.starts.length; j++) {
		            if (entry.getAdvance(j) == recordId) {
	                    return entry.isVisible(j);
	                }
	            }
			}
		}
        return false;
    }

    /**
     * Checks whether current record should be preserved.
     * @param recordId
     * @return true if the record contents should be preserved on modification or detection
     */
    private boolean isRecordWritable(final int recordId) {
    	// Same search as isRecordDeleted, but it answers with isEnabled, and unknown ids count as
    	// writable.
    	for (int i = 0; i < entries.length; i++) {
			final ItemSpec entry = entries[i];
			if (entry != null && entry.starts != null) {
				for (int j = 0; j < entry.starts.length; j++) {
		            if (entry.getAdvance(j) == recordId) {
		            	return entry.isEnabled(j);
		            }
				}
			}
		}
    	return true;
    }

    private synchronized void saveIndexes() {
    	try {
    		// Nothing is written unless an index changed since the last save.
    		if (!dirty) {
    			return;
    		}
	        final PersistentStore store = openStore(0);
	        store.syncStore();
	        for (int i = 0; i < indexes.length; ++i) {
	        	IntHashMap index = indexes[i];
	            // Dropped indexes and those that isRecordDeleted reports are not written.
	            if (index == null || isRecordDeleted(i)) {
	                continue;
	            }
	            final ByteStream ostream = new ByteStream();
	            // For index 2 holding value 5 with ids 1 and 4, the record holds the ints 2, 1, 5,
	            // 2, 1, 4.
	            ostream.writeInt(i); //index id
	            ostream.writeInt(index.count); //number of elements
	            final IntEnumeration cursor = index.newCursor();
	            while (cursor.hasMoreElements()) {
	            	int idx = cursor.nextIndex();
	            	final IntList records = (IntList) index.getValue2(idx);
	                final int size = records.size;
	                ostream.writeInt(idx);
	                ostream.writeInt(size);
	                for (int j = 0; j < size; j++) {
	                    ostream.writeInt(records.get(j));
	                }
	            } 
	            final byte[] data = ostream.toByteArray();
	            store.addRecord(data, 0, data.length);
	        }
	        // dirty is cleared only after every record is written, so a failure, reported as error
	        // 60006, leaves the edits pending.
	        dirty = false;
    	} catch (RecordStoreException exc) {
    		throw new ErrorCodeException(60006);
    	}
    }

    private void writeRecord(int index, RecordEntry2 record, boolean put) {
    	byte[] data;
    	try {
    		// An ErrorCodeException from serialization passes through; other runtime failures
    		// become error 60006.
    		data = record.toBytes();
    	} catch (ErrorCodeException exc) {
			throw exc;
		} catch (RuntimeException exc) {
			throw new ErrorCodeException(60006);
    	}
    	try {
    		PersistentStore store = openStore(index);
    		// Updates overwrite the record at record.id. Inserts store the id that the store
    		// assigns back into the record, and null data is not inserted.
    		if (put) {
    			store.setRecord(record.id, data, 0, data.length);
    		} else if (data != null) {
    			record.id = store.addRecord(data, 0, data.length);
    		}
    	} catch (RecordStoreException exc) {
    		throw new ErrorCodeException(60006);
    	}
    }

    public final RecordEntry2 addRecord(int index, RecordEntry2 element) {
    	writeRecord(index, element, false);
    	return element;
	}
    
    public final void writeIndex(int storeIndex, IntList list) throws RecordStoreException {
    	final PersistentStore store = openStore(storeIndex);
    	store.setRecordListener(list);
	}
    
	public final void updateRecord(int index, RecordEntry2 element) {
		writeRecord(index, element, true);
	}

	private RecordEntry2 findRecord(final int indexOfIndex, final PersistentStore store, RecordFilter filter, final int value, RecordEntry2 element) {
		// Walks the ids listed under value in ascending order and decodes the first record the
		// filter accepts into a copy of the template. It returns null when the value is unknown or
		// nothing matches.
		final IntHashMap map = getIndex(indexOfIndex);
		final IntList list = (IntList) map.getValue2(value);
		if (list != null) {
			for (int i = 0; i < list.size; i++) {
		        int recordId = list.get(i);
				try {
					final byte[] data = store.getRecord(recordId);
			        if (filter.matches(data)) {
			            final RecordEntry2 result = element.copy();
			            
			            result.fromBytes(data, recordId);
			            return result;
			        }
			    } catch (RecordStoreException exc) {
			    	// Read failures become error 60005.
			    	throw new ErrorCodeException(60005);
			    }
			}
		}
        return null;
	}
	
    public final RecordEntry2 findRecordIn(int indexOFIndex, int index, RecordFilter filter, int value, RecordEntry2 entry) {
    	// The index id and the store slot are separate arguments, so an index is searched against
    	// whichever store the caller names.
    	final PersistentStore store = openStore(index);
    	return findRecord(indexOFIndex, store, filter, value, entry);
	}
    
    public final ObjectVector getAllRecords(int index, RecordEntry2 element) {
    	final ObjectVector list = new ObjectVector();
        try {
        	PersistentStore store = openStore(index);
        	RecordEnumerator recordEnum = store.enumerate(null, null, false);
            while (recordEnum.hasNextElement()) {
            	// Lets a pending close request save indexes and flush stores once during a long
            	// walk.
            	closeIfNeeded();
                final int recordId = recordEnum.nextRecordId();
                final byte[] data = store.getRecord(recordId);
                // A null record counts as a store failure and is reported as error 60005.
                if (data == null) {
                    throw new RecordStoreException();
                }
                final RecordEntry2 result = element.copy();
                result.fromBytes(data, recordId);
                list.add(result);
            }
        } catch (RecordStoreException exc) {
        	throw new ErrorCodeException(60005);
        }
    	return list;
	}

	public final int[] getRecordIds(int index) {
		try {
			PersistentStore store = openStore(index);
			return store.getRecordIds();
		} catch (RecordStoreException exc) {
	    	throw new ErrorCodeException(60005);
		}
	}

    public final RecordEntry2 getRecord(int index, int recordId, RecordEntry2 entry) {
    	final PersistentStore store = openStore(index);
		return readRecord(store, recordId, entry);
	}

	private static RecordEntry2 readRecord(PersistentStore store, int recordId, RecordEntry2 entry) {
		try {
            final byte[] data = store.getRecord(recordId);
            // Missing data or a read failure is reported as error 60004.
            if (data == null) {
                throw new RecordStoreException();
            }
            final RecordEntry2 result = entry.copy();
            result.fromBytes(data, recordId);
            return result;
        } catch (RecordStoreException exc) {
        	throw new ErrorCodeException(60004);
        }
	}

    public final void clearStore(int i) {
    	PersistentStore store = openStore(i);
    	store.onClose();
	}

	public final void compactStore(int i) {
		try {
			PersistentStore store = openStore(i);
			// Compaction is followed by a flush that also saves pending indexes; a compaction
			// failure is ignored.
			store.compact();
			flushStores();
		} catch (RecordStoreException exc) {
			// ignored
		}
	}

	public final synchronized void resetEntry(ItemSpec def) {
		// Closes and deletes the spec's store and empties its cached slot, so the next openStore
		// recreates it. Each of the spec's indexes is then replaced with an empty map and marked
		// for saving. The spec must already have been added, since the arrays are indexed
		// directly.
		final int index = def.length;
		PersistentStore store = stores[index];
		closeStore(store);
		stores[index] = null;
		deleteStore(def.length);
		
		final int[] starts = def.starts;
		if (starts != null) {
	        for (int j = 0; j < starts.length; j++) {
	            final int ii = def.getAdvance(j);
	            indexes[ii] = new IntHashMap();
	            dirty = true;
	        } 
		}
	}

	public static int getVersion() {
		return formatVersion;
	}


	
}
