/*
 * Named list of track entries that is serialized to and from record bytes. It keeps ids, plus a
 * parallel list of long times for three secure types, in step with the loaded MemberInfo items.
 * Items are loaded lazily: many accessors call ensureLoaded, which asks the store in cache slot 2
 * to load the record while state is 0. toBytes writes numbered fields, and fromBytes reads them
 * back, using the top bit of the count to tell the extended layout from the older one.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

public final class PersistentRecord extends RecordEntry2 implements ElementProvider {
    /**
     * Load state: while it is 0, items still need loading; at 3, size counts items instead of ids.
     */
    public int state;
    /**
     * 10001 is the default type; 10510 to 10512 are the secure types, whose entries each also
     * carry a long time.
     */
    public int type = 10001;
    public ObjectVector ids = new ObjectVector();
    public ObjectVector times;
    public long timestamp;
    public int retryCount = 0;
    public int expiry = -1;
    private ObjectVector items;
    public boolean pending;
    private IntHashMap observers;

    public PersistentRecord() {
    }

    public PersistentRecord(int i) {
        this.type = i;
    }

    public PersistentRecord(int type, String name) {
        this.type = type;
        this.key = name;
    }

    /**
     * Writes each id as an int, followed by its long time for secure types. A secure record with
     * no times list fails with error code 60005.
     */
    private ByteStream encodeItems() {
        ByteStream byteStream = new ByteStream();
        int count = this.ids.count;
        for (int i = 0; i < count; i++) {
            byteStream.writeInt(((Integer) this.ids.get(i)).intValue());
            switch (this.type) {
                case 10510:
                case 10511:
                case 10512:
                    if (this.times == null) {
                        throw new ErrorCodeException(60005);
                    }
                    byteStream.writeLong(((Long) this.times.get(i)).longValue());
                    break;
            }
        }
        return byteStream;
    }

    public final byte[] toBytes() {
        ValueCodec byteRecordStream = new ByteRecordStream();
        // Only the default and secure types write fields; any other type returns the bytes of a
        // coder with nothing written.
        switch (this.type) {
            case 10001:
            case 10510:
            case 10511:
            case 10512:
                int i;
                String str;
                if (this.key != null) {
                    str = this.key;
                } else {
                    str = "";
                }
                byteRecordStream.writeString(0, str);
                int i2 = this.ids.count;
                // From version 1 on, the count carries the top bit to flag the extended layout
                // that fromBytes checks for; a count of 3 is written as 0x80000003.
                if (RecordStoreCache.getVersion() >= 1) {
                    i = i2 | Integer.MIN_VALUE;
                } else {
                    i = i2;
                }
                byteRecordStream.writeInt(1, i);
                if (RecordStoreCache.getVersion() >= 1) {
                    byteRecordStream.writeByte(2, (byte) RecordStoreCache.getVersion());
                    byteRecordStream.writeInt(3, this.type);
                }
                byteRecordStream.writeBuffer(4, encodeItems());
                if (RecordStoreCache.getVersion() >= 1) {
                    byteRecordStream.writeLong(5, this.timestamp);
                    byteRecordStream.writeInt(6, this.retryCount);
                    byteRecordStream.writeInt(7, this.expiry);
                    break;
                }
                break;
        }
        return byteRecordStream.toByteArray();
    }

    /**
     * Reads count ids from the packed buffer, each followed by a long time for secure types.
     */
    private void readItems(byte[] bArr, int i) throws IOException {
        boolean hasTimes = hasTimes();
        if (hasTimes) {
            this.times = new ObjectVector();
        }
        this.ids = new ObjectVector();
        ByteStream byteStream = new ByteStream(bArr);
        for (int i2 = 0; i2 < i; i2++) {
            this.ids.add(new Integer(byteStream.readInt()));
            if (hasTimes) {
                this.times.add(new Long(byteStream.readLong()));
            }
        }
    }

    public final void fromBytes(byte[] bArr, int i) {
        try {
            // Any exception while decoding is rethrown as error code 60005.
            ValueCodec createCoder = ValueCodec.createCoder(bArr);
            this.id = i;
            this.key = createCoder.readString(0, "");
            int readInt = createCoder.readInt(1, 0);
            this.ids = new ObjectVector();
            // A set top bit marks the extended layout: the version byte and type are read, and the
            // bit is masked off, so 0x80000003 gives a count of 3. Without the bit, the type falls
            // back to 10001.
            boolean z = (readInt & Integer.MIN_VALUE) != 0;
            byte readByte = z ? createCoder.readByte(2, (byte) 0) : (byte) 0;
            if (z) {
                readInt &= Integer.MAX_VALUE;
                this.type = createCoder.readInt(3, 0);
            } else {
                this.type = 10001;
            }
            // hasTimes depends on the type, so it is checked only after the type has been read.
            boolean hasTimes = hasTimes();
            if (hasTimes) {
                this.times = new ObjectVector();
            }
            // When isDefined reports true, the items come from the field 4 buffer; otherwise they
            // are read one after another as unkeyed (-1) values.
            if (createCoder.isDefined()) {
                readItems(createCoder.readBytes(4, (byte[]) null), readInt);
            } else {
                for (int i2 = 0; i2 < readInt; i2++) {
                    this.ids.add(new Integer(createCoder.readInt(-1, 0)));
                    if (hasTimes) {
                        this.times.add(new Long(createCoder.readLong(-1, 0)));
                    }
                }
            }
            long readLong;
            // Version 1 or later brings the timestamp, retryCount and expiry. A stored expiry of
            // -1 leaves the current value unchanged, and older data gets timestamp 0.
            if (readByte >= 1) {
                readLong = createCoder.readLong(5, 0);
                this.retryCount = createCoder.readInt(6, 0);
                int readInt2 = createCoder.readInt(7, -1);
                if (readInt2 != -1) {
                    this.expiry = readInt2;
                }
            } else {
                readLong = 0;
            }
            this.timestamp = readLong;
        } catch (Exception e) {
            throw new ErrorCodeException(60005);
        }
    }

    /**
     * The copy keeps the type but starts with no key, items or times.
     */
    public final RecordEntry2 copy() {
        return new PersistentRecord(this.type);
    }

    /**
     * Reverses the loaded items by inserting each one at the front, so a, b, c becomes c, b, a.
     */
    public final void compact() {
        ensureLoaded();
        if (this.items != null) {
            ObjectVector objectVector = new ObjectVector();
            Enumeration elements = this.items.elements();
            while (elements.hasMoreElements()) {
                objectVector.insert(0, elements.nextElement());
            }
            this.items = objectVector;
        }
    }

    private static RecordStoreBase getStore() {
        return (RecordStoreBase) CacheManager.getOrCreateCache(2);
    }

    /**
     * Synchronized, so only one thread at a time checks state and asks the store to load.
     */
    private synchronized void ensureLoaded() {
        if (this.state == 0) {
            getStore().ensureRecordLoaded(this);
        }
    }

    public final Enumeration elements() {
        ensureLoaded();
        return this.items.elements();
    }

    public final boolean containsItem(Labeled labeled) {
        ensureLoaded();
        if (this.items != null) {
            for (int i = 0; i < this.items.count; i++) {
                if (((Labeled) this.items.get(i)).equals(labeled)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void insertItem(MemberInfo memberInfo, int i) {
        // The lists are created on first use. An index below 0, or at or past the item count,
        // appends; otherwise the item and its id are inserted at that index. With 2 items, index 5
        // appends.
        if (this.items == null) {
            this.items = new ObjectVector();
        }
        if (this.ids == null) {
            this.ids = new ObjectVector();
        }
        Integer num = new Integer(memberInfo.id);
        if (i < 0 || i >= this.items.count) {
            this.items.add(memberInfo);
            this.ids.add(num);
            return;
        }
        this.items.insert(i, memberInfo);
        this.ids.insert(i, num);
    }

    public final void addItem(MemberInfo memberInfo) {
        insertItem(memberInfo, -1);
    }

    public final void clearItems() {
        this.ids = null;
        this.items = null;
        this.times = null;
    }

    /**
     * Does not trigger loading; before state 3 it counts the ids, which fromBytes fills in.
     */
    public final int size() {
        ObjectVector objectVector;
        if (this.state == 3) {
            objectVector = this.items;
        } else {
            objectVector = this.ids;
        }
        return objectVector == null ? 0 : objectVector.count;
    }

    /**
     * Rebuilds ids from the given MemberInfo list; a null list leaves ids empty and items null.
     */
    public final void setItems(ObjectVector objectVector) {
        this.ids = new ObjectVector();
        if (objectVector != null) {
            this.items = new ObjectVector();
            for (int i = 0; i < objectVector.count; i++) {
                RecordEntry2 memberInfo = (MemberInfo) objectVector.get(i);
                this.items.add(memberInfo);
                this.ids.add(new Integer(memberInfo.id));
            }
            return;
        }
        this.items = null;
    }

    public final int indexOf(Labeled labeled) {
        ensureLoaded();
        if (labeled == null || this.items == null) {
            return -1;
        }
        return this.items.indexOf(labeled);
    }

    public final Labeled get(int i) {
        return elementAt(i);
    }

    public final MemberInfo elementAt(int i) {
        ensureLoaded();
        return (MemberInfo) this.items.get(i);
    }

    public final void set(int i, Labeled labeled) {
        ensureLoaded();
        this.items.set(i, labeled);
    }

    public final void removeItem(Labeled labeled) {
        // Removes only the first equal item, along with the entry at the same index in ids and,
        // for secure types, in times.
        ensureLoaded();
        if (this.items != null) {
            for (int i = 0; i < this.items.count; i++) {
                if (labeled.equals(this.items.get(i))) {
                    this.items.removeAt(i);
                    if (hasTimes()) {
                        this.times.removeAt(i);
                    }
                    this.ids.removeAt(i);
                    return;
                }
            }
        }
    }

    public final boolean isSecureType() {
        switch (this.type) {
            case 10510:
            case 10511:
            case 10512:
                return true;
            default:
                return false;
        }
    }

    private boolean hasTimes() {
        return isSecureType();
    }

    public final IntHashMap getOwner() {
        // The observer map is created on first request and reused afterwards.
        if (this.observers == null) {
            this.observers = new IntHashMap();
        }
        return this.observers;
    }
}
