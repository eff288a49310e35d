package unnamed;

public final class MemberInfo extends RecordEntry2 implements ByteChannel, Labeled {
    private static final char[] SEPARATORS = {'/'};
    public int ownerIndex = -1;
    public int typeIndex = -1;
    public int extraIndex = -1;
    private String rawName;
    public byte rank = 0;
    private int flags = 0;
    public int sourceIndex = -1;
    public int slot = -1;
    public int position = -1;
    private String descriptor;
    public int order = -1;
    public long stamp = -1;
    public long modifiedTime = -1;
    public long createdTime = -1;
    public long accessTime = -1;
    // not serialized, kept in memory only
    public String prefixA;
    public String prefixB;
    public String extraData;
    public byte kind;
    private boolean resolved;
    public boolean accessible;
    public boolean dirty;
    public boolean valid;
    public MemberInfo() {
        this.valid = true;
        this.dirty = true;
        this.accessible = true;
    }
    public int getIndex() {
        return position;
    }
    public final byte[] toBytes() {
        ValueCodec codec = new ByteRecordStream();
        resolveNames();
        codec.writeString(0, this.key);
        codec.writeInt(1, this.ownerIndex);
        codec.writeInt(2, this.typeIndex);
        codec.writeInt(3, this.extraIndex);
        codec.writeString(4, this.rawName);
        codec.writeByte(5, this.rank);
        if (RecordStoreCache.getVersion() == 0) {
            byte flagByte;
            if (((flagByte = (byte)this.flags) & -128) != 0) {
                throw new IllegalArgumentException();
            }
            codec.writeByte(6, flagByte);
        } else {
            // high bit set: field 6 carries the version instead of the flags
            codec.writeByte(6, (byte)(0xffffff80 | RecordStoreCache.getVersion()));
        }
        codec.writeInt(7, this.position);
        codec.writeInt(8, this.slot);
        codec.writeInt(9, this.sourceIndex);
        codec.writeString(10, this.descriptor);
        codec.writeInt(11, this.order);
        if (RecordStoreCache.getVersion() > 0) {
            // with a version, the flags are stored in field 16
            codec.writeInt(16, this.flags);
            codec.writeLong(12, this.stamp);
            codec.writeLong(13, this.modifiedTime);
            codec.writeLong(14, this.createdTime);
            codec.writeLong(15, this.accessTime);
        }
        return codec.toByteArray();
    }
    // return the record field with the specified index
    public final Object getField(int index) {
        switch(index) {
            case 2:
                return new Integer(this.ownerIndex);
            case 3:
                return new Integer(this.typeIndex);
            case 4:
                return new Integer(this.extraIndex);
            case 5:
                return new Integer(this.position);
            case 6:
                return new Integer(this.slot);
            case 7:
                return this.getLabel();
            case 8:
                return null;
            case 9:
                return this.key;
            default:
                return super.getField(index);
        }
    }
    // return the record field's hash code with the specified index
    public final int getFieldHash(int index) {
        switch(index) {
            case 2:
                return this.ownerIndex;
            case 3:
                return this.typeIndex;
            case 4:
                return this.extraIndex;
            case 5:
                return this.position;
            case 6:
                return this.slot;
            case 7:
                return this.getLabel().hashCode();
            case 8:
                return -1;
            default:
                return super.getFieldHash(index);
        }
    }
    public final void fromBytes(byte[] data, int id) {
        this.id = id;
        byte flagVer = 0;
        try {
            ValueCodec codec = ValueCodec.createCoder(data);
            this.key = codec.readString(0, "");
            this.ownerIndex = codec.readInt(1, -1);
            this.typeIndex = codec.readInt(2, -1);
            this.extraIndex = codec.readInt(3, -1);
            this.rawName = codec.readString(4, "");
            this.resolved = true;
            this.rank = codec.readByte(5, (byte)0);
            byte flagByte;
            if (((flagByte = codec.readByte(6, (byte)0)) & -128) == 0) {
                this.flags = flagByte;
            } else {
                flagVer = (byte)(flagByte & 127);
            }
            this.position = codec.readInt(7, -1);
            this.slot = codec.readInt(8, -1);
            this.sourceIndex = codec.readInt(9, -1);
            this.descriptor = codec.readString(10, "");
            this.order = codec.readInt(11, -1);
            if ((flagVer) >= 1) {
                this.flags = codec.readInt(16, 0);
                this.stamp = codec.readLong(12, -1);
                this.modifiedTime = codec.readLong(13, -1);
                this.createdTime = codec.readLong(14, -1);
                this.accessTime = codec.readLong(15, -1);
            } else {
                this.stamp = -1;
                this.modifiedTime = 0;
                this.createdTime = 0;
                this.accessTime = -1;
            }
        } catch (Exception e) {
            throw new ErrorCodeException(60005);
        }
    }
    public final RecordEntry2 copy() {
        return new MemberInfo();
    }
    private TrackContainer resolveOwner() {
        if (this.typeIndex != -1) {
            return getPool().getAlbumById(this.typeIndex);
        }
        return null;
    }
    public final Bitmap findMember(int width, int height) {
        TrackContainer owner;
        if ((owner = this.resolveOwner()) != null) {
            return owner.getArtwork(width, height);
        } else {
            return Bitmap.loadTrack(this, width, height, 0);
        }
    }
    public final String getDescriptor() {
        StringIdTable pool = getPool().getLibrary();
        return RecordEntry2.decodePrefixed(descriptor, pool);
    }
    public final void setDescriptor(String s) {
        StringIdTable pool = getPool().getLibrary();
        descriptor = encodePrefix(s, pool, SEPARATORS);
    }
    public final void setProtected(boolean enabled) {
        if (enabled) {
            this.flags |= 4;
        } else {
            this.flags &= ~4;
        }
    }
    public final boolean isProtected() {
        if ((this.flags & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final void pushByte(byte value) {
        this.rank = value;
    }
    public final void seek(long value) {
        this.modifiedTime = value;
    }
    public final byte nextByte() {
        return this.rank;
    }
    public final long nextLong() {
        return this.modifiedTime;
    }
    public final boolean isInterface() {
        if ((this.flags & 512) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isAbstract() {
        if ((this.flags & 1024) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isEditable() {
        return this.isAbstract();
    }
    public final boolean isResolvable() {
        if (
            (this.flags & 64) != 0 ||
            (this.flags & 8192) != 0 ||
            (this.flags & 256) != 0 ||
            this.position < 0
        ) {
            return false;
        }
        return true;
    }
    public final String getQualifiedName() {
        if (this.isPrivate()) {
            return this.getLabel();
        }
        StringIdTable nameTable;
        return RecordEntry2.decodePrefixed(this.descriptor, nameTable = getPool().getLibrary());
    }
    public final boolean isPrivate() {
        if (((this.flags & 64)) != 0) {
            return false;
        }
        if ((this.flags & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isAnnotation() {
        if ((this.flags & 8192) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isVolatile() {
        if ((this.flags & 64) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isNative() {
        if ((this.flags & 256) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isAnnotationOrVolatile() {
        if ((this.flags & 0x2040) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public final boolean isEnabled() {
        return this.accessible;
    }
    public final boolean isVisible() {
        return this.dirty;
    }
    public final boolean isSelectable() {
        return this.valid;
    }

    // compare field values with the specified field
    public final int compareField(RecordEntry2 entry, int field) {
        int ret;
        MemberInfo other = (MemberInfo)entry;
        switch(field) {
            case 10:
                int ownOrder = this.order;
                int otherOrder = other.order;
                if (ownOrder < 0 && otherOrder < 0 || ownOrder == otherOrder) {
                    ret = this.key.toLowerCase().compareTo(other.key.toLowerCase());
                } else if (ownOrder < 0) {
                    ret = 1;
                } else if (otherOrder < 0) {
                    ret = -1;
                } else if (ownOrder > otherOrder) {
                    ret = 1;
                } else {
                    ret = -1;
                }
                return ret;
            default:
                return super.compareField(entry, field);
        }
    }
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof MemberInfo)) {
            return false;
        }
        if (((MemberInfo)o).id != this.id) {
            return false;
        }
        if (this.id == -1) {
            if (this.position == ((MemberInfo)o).position && this.slot == ((MemberInfo)o).slot) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
    public final int hashCode() {
        int hash;
        if ((hash = this.id) == -1) {
            hash = this.position;
        }
        return hash;
    }
    private void resolveNames() {
        String encoded;
        String result;
        if (this.resolved) {
            return;
        }
        this.resolved = true;
        String root = StorageUtil.getMusicRoot();
        if (this.rawName == null) {
            return;
        }
        if ((encoded = encodeWithPrefix(this.rawName, root, getPool().getLibrary())).length() == this.rawName.length()) {
            return;
        }
        this.rawName = encoded;
        int index;
        if (this.prefixA != null && this.prefixA.length() > 2 && (index = encoded.indexOf(this.prefixA)) >= 0) {
            StringBuffer buffer;
            (buffer = new StringBuffer(encoded.length())).append(encoded.substring(0, index));
            buffer.append('\u0002');
            buffer.append('\u0002');
            buffer.append(encoded.substring(index + this.prefixA.length()));
            result = buffer.toString();
        } else {
            result = encoded;
        }
        if (this.prefixB != null && this.prefixB.length() > 2 && (index = result.indexOf(this.prefixB)) >= 0) {
            StringBuffer buffer;
            (buffer = new StringBuffer(result.length())).append(result.substring(0, index));
            buffer.append('\u0002');
            buffer.append('\u0003');
            buffer.append(result.substring(index + this.prefixB.length()));
            result = buffer.toString();
        }
        this.rawName = result;
    }
    private static RecordStoreBase getPool() {
        return (RecordStoreBase) CacheManager.getOrCreateCache(2);
    }
    private void resolveDescriptor() {
        if (!this.resolved) {
            return;
        }
        this.resolved = false;
        RecordStoreBase pool = getPool();
        StringIdTable nameTable;
        String decoded;
        if ((decoded = RecordEntry2.decodePrefixed(this.rawName, nameTable = pool.getLibrary())) == null) {
            return;
        }
        if (decoded.length() == this.rawName.length()) {
            return;
        }
        StringBuffer buffer = new StringBuffer();

        int markerIndex;
        int start;
        char marker;
        // \u0002 followed by \u0002 or \u0003 stands for the owner or type name
        for(start = 0; (markerIndex = decoded.indexOf(2, start)) >= 0; start = markerIndex + 1) {
            String replacement = "";
            markerIndex++;
            switch(marker = decoded.charAt(markerIndex)) {
                case '\u0002':
                    if (this.prefixA == null) {
                        this.prefixA = pool.getArtist(this.ownerIndex).key;
                    }
                    replacement = this.prefixA;
                    break;
                case '\u0003':
                    if (this.prefixB == null) {
                        this.prefixB = pool.getAlbumById(this.typeIndex).key;
                    }
                    replacement = this.prefixB;
            }
            buffer = buffer.append(decoded.substring(start, markerIndex - 1)).append(replacement);
        }
        buffer.append(decoded.substring(start));
        this.rawName = buffer.toString();
    }
    public final String getLabel() {
        this.resolveDescriptor();
        return this.rawName;
    }
    public final int getMode() {
        return this.kind;
    }
    public void setKind(int kind) {
        this.kind = (byte)kind;
    }
    public void setProtectedFlag(boolean enabled) {
        if (enabled) {
            this.flags |= 4;
        } else {
            this.flags &= ~4;
        }
    }
    public void setName(String name) {
        this.rawName = name;
        this.resolved = false;
    }
    public boolean nameStartsWith(String search) {
        String name = null;
        if (this.resolved) {
            name = RecordEntry2.decodePrefixed(this.rawName, getPool().getLibrary());
        } else {
            name = this.rawName;
        }
        return name.startsWith(search);
    }
    public void setAbstract(boolean enabled) {
        if (enabled) {
            this.flags |= 1024;
        } else {
            this.flags &= ~1024;
        }
    }
    public void setInterface(boolean enabled) {
        if (enabled) {
            this.flags |= 512;
        } else {
            this.flags &= ~512;
        }
    }
    public void setMemberKind(int memberKind) {
        this.flags &= ~64;
        this.flags &= ~8192;
        this.flags &= ~256;
        this.flags &= ~32768;
        switch(memberKind) {
            case 0:
                return;
            case 1:
                this.flags |= 256;
                break;
            case 2:
                this.flags |= 64;
                break;
            case 3:
                this.flags |= 8192;
                break;
            case 4:
                this.flags |= 32768;
        }
    }
    public void setPrivate(boolean enabled) {
        if (enabled) {
            this.flags |= 2;
        } else {
            this.flags &= ~2;
        }
    }
    public void setAccessKind(int accessKind) {
        this.flags &= ~32;
        this.flags &= ~8;
        this.flags &= ~16;
        this.flags &= ~16384;
        switch(accessKind) {
            case 10:
                this.flags |= 32;
                break;
            case 11:
                this.flags |= 16;
                break;
            case 12:
                this.flags |= 8;
                break;
            case 13:
                this.flags |= 16384;
        }
    }
    public boolean isPrivateOrExported() {
        if (this.isPrivate()) {
            return true;
        }
        if (StringUtils.isNotEmpty(this.descriptor)) {
            return true;
        }
        return false;
    }
    public static MemberInfo create(String key,
                                    String prefixA, String prefixB, String extraData,
                                    String name, String descriptor,
                                    int position, int slot, int sourceIndex, int order, long stamp) {
        MemberInfo member;
        (member = new MemberInfo()).key = key;
        member.prefixA = prefixA;
        member.prefixB = prefixB;
        member.extraData = extraData;
        member.setName(name);
        member.setDescriptor(descriptor);
        member.position = position;
        member.slot = slot;
        member.sourceIndex = sourceIndex;
        member.order = order;
        member.stamp = stamp;
        return member;
    }
}
