package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Object cache of the library tables in front of the RecordStoreCache. Each registered table keeps
 * up to ItemSpec.frames records, placed by record id modulo the frame count, so the same record id
 * gives back the same shared object while it stays cached. Inserting a record also files it in the
 * indexes its ItemSpec declares (field starts[j] into index getAdvance(j)).
 */
public final class RecordCache {
    private final RecordStoreCache store;
    /** Registered table specs, by table id (ItemSpec.length). */
    private ItemSpec[] specs = new ItemSpec[0];

    public RecordCache(RecordStoreCache store) {
        this.store = store;
    }

    /**
     * Registers a table with the store. Without load, the table's old data and indexes are dropped
     * so that it starts empty.
     */
    public final synchronized void registerSlot(ItemSpec spec, boolean load) {
        this.store.addEntry(spec);
        if (!load) {
            this.store.resetEntry(spec);
        }

        int table = spec.length;
        // Grown to exactly table + 1 so that the table id indexes specs directly; registering
        // table 5 on an empty array gives 6 entries.
        if (this.specs.length < table + 1) {
            ItemSpec[] grown = new ItemSpec[table + 1];
            System.arraycopy(this.specs, 0, grown, 0, this.specs.length);
            this.specs = grown;
        }

        // Fresh frames, so objects cached under an earlier registration of the table are no longer
        // handed out.
        spec.allocateFrames();
        this.specs[table] = spec;
    }

    private ItemSpec getSpec(int table) {
        return table >= 0 && table < this.specs.length ? this.specs[table] : null;
    }

    /**
     * A slot holds whichever record was put there last, so the id is checked. With 4 frames, ids 3
     * and 7 share slot 3 and only one of them is ever cached.
     */
    private RecordEntry2 getCached(int table, int id) {
        ItemSpec spec = this.getSpec(table);
        // Negative ids are never cached, as their remainder would be a negative slot.
        if (spec != null && spec.frames != null && id >= 0) {
            RecordEntry2 cached = spec.frames[id % spec.frames.length];
            if (cached != null && cached.id == id) {
                return cached;
            }
        }

        return null;
    }

    private void putCached(int table, RecordEntry2 record) {
        ItemSpec spec = this.getSpec(table);
        if (spec != null && spec.frames != null && record.id >= 0) {
            spec.frames[record.id % spec.frames.length] = record;
        }
    }

    private void dropCached(int table, int id) {
        ItemSpec spec = this.getSpec(table);
        if (spec != null && spec.frames != null && id >= 0) {
            int slot = id % spec.frames.length;
            RecordEntry2 cached = spec.frames[slot];
            if (cached != null && cached.id == id) {
                spec.frames[slot] = null;
            }
        }
    }

    /**
     * All records of a table; records that are cached come back as the shared cached objects.
     */
    public final synchronized ObjectVector getRecords(int table, RecordEntry2 prototype) {
        ObjectVector records = this.store.getAllRecords(table, prototype);

        for(int i = 0; i < records.count; ++i) {
            // Stored copies are swapped for the cached objects so callers share one object per
            // record id.
            RecordEntry2 cached = this.getCached(table, ((RecordEntry2)records.get(i)).id);
            if (cached != null) {
                records.set(i, cached);
            }
        }

        return records;
    }

    /**
     * The cached record, or the stored one, which is then cached. A missing record raises 60004.
     */
    public final synchronized RecordEntry2 getOrInsertRecord(int table, int id, RecordEntry2 prototype) {
        RecordEntry2 record = this.getCached(table, id);
        if (record == null) {
            record = this.store.getRecord(table, id, prototype);
            // This may evict another record that falls in the same slot.
            this.putCached(table, record);
        }

        return record;
    }

    /**
     * First record of the table whose index entry for hash passes the matcher, or null.
     */
    public final synchronized RecordEntry2 findRecord(int index, int table, RecordMatcher matcher, int hash, RecordEntry2 prototype) {
        RecordEntry2 found = this.store.findRecordIn(index, table, matcher, hash, prototype);
        if (found == null) {
            return null;
        }

        RecordEntry2 cached = this.getCached(table, found.id);
        if (cached != null) {
            return cached;
        }

        this.putCached(table, found);
        return found;
    }

    /**
     * Stores a new record (its id is set here), files it in the table's indexes and caches it.
     */
    public final synchronized void insertRecord(int table, RecordEntry2 record) {
        // The store sets the record id here; the index entries and the cache slot below depend on
        // it, so this must come first.
        this.store.addRecord(table, record);
        ItemSpec spec = this.getSpec(table);
        if (spec != null && spec.starts != null) {
            for(int j = 0; j < spec.starts.length; ++j) {
                this.store.addIndexEntry(spec.getAdvance(j), record.getFieldHash(spec.starts[j]), record.id);
            }
        }

        this.putCached(table, record);
    }

    /**
     * Writes a changed record; its index entries are left as they are (see updateSlot).
     */
    public final synchronized void updateRecord(int table, RecordEntry2 record) {
        this.store.updateRecord(table, record);
        this.putCached(table, record);
    }

    public final synchronized void removeRecord(int table, int id) throws RecordStoreException {
        // Dropped from the cache first, so no lookup returns the removed record afterwards.
        this.dropCached(table, id);
        IntList ids = new IntList(1);
        ids.add(id);
        this.store.writeIndex(table, ids);
    }

    /**
     * Files a changed record again: in each field index of the table, the id leaves the lists of
     * other values and joins the list of its current value. Indexes that do not take the value -1
     * are kept by setIntValue/setIntField and are left alone when the field gives -1.
     */
    public final synchronized void updateSlot(int table, RecordEntry2 record) {
        ItemSpec spec = this.getSpec(table);
        if (spec != null && spec.starts != null) {
            for(int j = 0; j < spec.starts.length; ++j) {
                int value = record.getFieldHash(spec.starts[j]);
                // A field value of -1 is filed only where spec.isEnabled(j) allows it; other
                // indexes keep their entries as they are.
                if (value != -1 || spec.isEnabled(j)) {
                    int index = spec.getAdvance(j);
                    // The id leaves every list except the one for its current value, then is added
                    // under that value.
                    this.unfile(index, record.id, value, true);
                    this.store.addIndexEntry(index, value, record.id);
                }
            }
        }

        this.putCached(table, record);
    }

    /**
     * Takes a record out of every index of its table and out of the cache, before it is deleted.
     */
    public final synchronized void flushSlot(int table, RecordEntry2 record) {
        ItemSpec spec = this.getSpec(table);
        if (spec != null && spec.starts != null) {
            for(int j = 0; j < spec.starts.length; ++j) {
                // keepOne is false, so keep is ignored and the id leaves every list of the index.
                this.unfile(spec.getAdvance(j), record.id, 0, false);
            }
        }

        this.dropCached(table, record.id);
    }

    // removes id from the lists of an index, except from the list of keep when keepOne is set;
    // emptied lists stay, so empty owners can still be found and pruned
    private void unfile(int index, int id, int keep, boolean keepOne) {
        IntHashMap lists = this.store.getIndex(index);
        IntEnumeration cursor = lists.newCursor();
        // Values are collected first and the index is changed only after the cursor has walked all
        // of it.
        IntList values = new IntList();

        while(cursor.hasMoreElements()) {
            int value = cursor.nextIndex();
            if (!keepOne || value != keep) {
                IntList ids = (IntList)lists.getValue2(value);
                if (ids != null && ids.contains(id)) {
                    values.add(value);
                }
            }
        }

        for(int i = 0; i < values.size; ++i) {
            this.store.markRecordChanged(index, values.get(i), id);
        }
    }

    /** Drops every cached record, e.g. after records were deleted. */
    public final synchronized void clearRecordRefs() {
        for(int i = 0; i < this.specs.length; ++i) {
            ItemSpec spec = this.specs[i];
            if (spec != null && spec.frames != null) {
                for(int j = 0; j < spec.frames.length; ++j) {
                    spec.frames[j] = null;
                }
            }
        }
    }

    public final IntHashMap getRecordList(int index) {
        return this.store.getIndex(index);
    }

    public final boolean hasRecords(int index, int key) {
        IntList ids = (IntList)this.store.getIndex(index).getValue2(key);
        return ids != null && !ids.isEmpty();
    }

    /** Number of keys of an index. */
    public final int getRecordCount(int index) {
        return this.store.getIndex(index).count;
    }

    /** Number of records of a table. */
    public final int getSlotCount(int table) {
        return this.store.getRecordCount(table);
    }

    public final int[] getIndices(int table) {
        return this.store.getRecordIds(table);
    }

    public final void setIntValue(int index, int key, int id) {
        this.store.addIndexEntry(index, key, id);
    }

    public final void setIntField(int index, int key, int id) {
        this.store.markRecordChanged(index, key, id);
    }

    /** True once the store was asked to close; long loops stop then. */
    public final boolean isCancelled() {
        return this.store.closeIfNeeded();
    }

    /**
     * Batch mode: the table's records leave the cache and are not cached until freeSlot, and its
     * deletes are collected until then.
     */
    public final synchronized void ejectSlot(int table) {
        ItemSpec spec = this.getSpec(table);
        if (spec != null) {
            // With frames null, getCached, putCached and dropCached all skip the table until
            // freeSlot.
            spec.frames = null;
        }

        this.store.clearStore(table);
    }

    /** Ends batch mode of the table: collected deletes are carried out and caching resumes. */
    public final synchronized void freeSlot(int table) {
        this.store.compactStore(table);
        ItemSpec spec = this.getSpec(table);
        // Frames are made again only when batch mode took them away, so a freeSlot without
        // ejectSlot keeps the cache.
        if (spec != null && spec.frames == null) {
            spec.allocateFrames();
        }
    }

    /** Carries out pending deletes of every table and flushes the stores. */
    public final synchronized void compact() {
        for(int i = 0; i < this.specs.length; ++i) {
            if (this.specs[i] != null) {
                this.store.compactStore(i);
            }
        }
    }

    /** Removes all library data; the stores are reopened empty. */
    public final synchronized void clear() {
        // Cached objects are dropped before the reset so none of them outlives the data it came
        // from.
        this.clearRecordRefs();
        this.store.reset();
    }

    /** Drops the cached records and closes the store, saving its indexes. */
    public final synchronized void shutdown() {
        this.clearRecordRefs();
        this.store.setChecked(true);
    }
}
