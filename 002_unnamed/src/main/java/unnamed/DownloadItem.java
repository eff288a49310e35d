/*
 * Holds one persisted download record and turns it to and from bytes and into local target paths.
 * The record keeps parallel per-file arrays of urls, next urls and sizes, plus type-specific
 * metadata. The type field (0 to 4) selects which extra tag group toBytes writes and readFrom
 * reads, which check isValid applies, and which resolver getResolvedUrls runs. toBytes always
 * writes layout version 3 under tag 27; fromBytes reads that layout through readFrom, or falls
 * back to readAll for the older tag 0 to 25 layout. Resolution is lazy and cached by the resolved
 * flag, so the first resolver to run fixes the paths every later getter returns.
 */
package unnamed;

import java.io.IOException;

public final class DownloadItem extends RecordEntry2 {

    /**
     * Record kind, kept in 0..4 by setType; 0, 2, 3 and 4 each pick their own serialization,
     * validation and path resolution branch, while 1 has no extra tags, no resolver, and passes
     * isValid once the common checks pass.
     */
    public int type = 0;
    public long downloadId = -1L;
    /**
     * urls, nextUrls and sizes are parallel: index i describes the same file in all three, and
     * isValid rejects the record when their lengths differ. Each count is the next free slot for
     * its add method.
     */
    private String[] urls;
    private int urlCount = 0;
    private String[] nextUrls;
    private int nextUrlCount = 0;
    private long[] sizes;
    private int sizeCount = 0;
    public String contentId;
    public int flags = 0;
    public int maxRetries = -1;
    public int maxRedirects = 2;
    public boolean autoResume = false;
    /**
     * Set by whichever resolver runs first; once true no resolver runs again, so fields only other
     * resolvers fill (resolvedUrl and altUrl come only from resolveDcf) stay as they were.
     */
    private boolean resolved;
    /**
     * Chooses the file extension in extensionFor and drives isOmaDrm and isWmaDrm; the default
     * maps to .dcf.
     */
    public String downloadType = "omadrm1";
    public int serviceId;
    public int mediaId;
    public int versionId;
    public String licenseId;
    public String rightsId;
    public String token;
    public boolean offlineOnly;
    public boolean preview;
    public String fileKey;
    public int bitrate;
    public byte keyType;
    public long rangeStart;
    public byte keyFlag;
    public long rangeEnd;
    private String[] resolvedUrls;
    private String resolvedUrl;
    private String altUrl;
    /**
     * -1 means no segment; written under tag 52 for type 0 records and restored from tag 19 in the
     * old layout.
     */
    public int segmentIndex = -1;
    public long byteOffset = 0L;
    public int[] segmentBounds;
    public String checksum;
    public String signature;
    public int signatureVersion;
    // details of a store page that the record does not store: page url, sort index, expiry id
    public String url;
    public int sortIndex = -1;
    public int expiry = -1;

    public DownloadItem() {
    }

    /**
     * Sizes the three per-file arrays to fileCount; each add method can then be called at most
     * fileCount times before its index runs past the end.
     */
    public DownloadItem(int fileCount) {
        if (fileCount <= 0) {
            throw new IllegalArgumentException("download file count must be > 0");
        }
        this.urls = new String[fileCount];
        this.nextUrls = new String[fileCount];
        this.sizes = new long[fileCount];
    }

    /**
     * Builds a new array of the same length, passing every entry, unfilled null slots included,
     * through decodePrefixed with the download manager's store; the stored array is not modified
     * here.
     */
    private String[] copyUrls(String[] source) {
        if (source == null) return null;
        String[] result = new String[source.length];
        StringIdTable store = DownloadManager.getStore();
        for (int i = 0; i < source.length; i++) {
            result[i] = RecordEntry2.decodePrefixed(source[i], store);
        }
        return result;
    }

    /**
     * Returns a blank instance from the no-arg constructor; no field of this item is carried over,
     * so the result must be filled separately, for example through fromBytes.
     */
    public final RecordEntry2 copy() {
        return new DownloadItem();
    }

    /**
     * Field 2 answers with the boxed serviceId; every other field number goes to the superclass.
     * getFieldHash follows the same split so both agree on field 2.
     */
    public final Object getField(int field) {
        switch (field) {
            case 2:
                return new Integer(this.serviceId);
            default:
                return super.getField(field);
        }
    }

    public final int getFieldHash(int field) {
        int f;
        switch (field) {
            case 2:
                f = this.serviceId;
                break;
            default:
                f = super.getFieldHash(field);
                break;
        }
        return f;
    }

    /**
     * Accepts only 0 to 4, the kinds handled by the type switches; anything else throws before the
     * field changes.
     */
    public final void setType(int type) {
        if (type < 0 || type > 4) {
            throw new IllegalArgumentException();
        }
        this.type = type;
    }

    public final String[] getUrls() {
        return copyUrls(this.urls);
    }

    /**
     * Refuses null, then stores at urlCount and advances it. There is no bounds check, so a call
     * once the array is full, including after readFrom sets the count to the length, throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void addUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("null a url");
        }
        this.urls[this.urlCount++] = url;
    }

    public final String[] getNextUrls() {
        return copyUrls(this.nextUrls);
    }

    public final void addNextUrl(String nextUrl) {
        if (nextUrl == null) {
            throw new IllegalArgumentException("null next url");
        }
        this.nextUrls[this.nextUrlCount++] = nextUrl;
    }

    /**
     * Unlike the url methods, a size is stored with no null or range check.
     */
    public final void addSize(long size) {
        this.sizes[this.sizeCount++] = size;
    }

    /**
     * Sums every slot, not only the first sizeCount, so unfilled slots add their default 0; sizes
     * {100, 250, 0} give 350. Requires sizes to have been set.
     */
    public final long totalSize() {
        long size = 0L;
        for (int i = 0; i < this.sizes.length; i++) {
            size += this.sizes[i];
        }
        return size;
    }

    /**
     * Runs the resolver for the current type only on the first call; type 1 has no resolver, so it
     * gets null unless a resolver ran earlier. Later calls return the cached array even if type or
     * downloadType changed since.
     */
    public final String[] getResolvedUrls() {
        if (!this.resolved) {
            switch (this.type) {
                case 0:
                    resolveDcf();
                    break;
                case 2:
                    resolveMp();
                    break;
                case 3:
                    resolveThai();
                    break;
                case 4:
                    resolveImage();
                    break;
            }
        }
        return this.resolvedUrls;
    }

    /**
     * Checks the common shape first: the three per-file arrays must have equal length and
     * contentId must be set. The per-type check then decides, and any type outside 0..4 fails.
     */
    public final boolean isValid() {
        if (this.nextUrls.length != this.urls.length || this.sizes.length != this.urls.length) {
            return false;
        }
        if (this.contentId == null) {
            return false;
        }
        boolean valid;
        switch (this.type) {
            case 0:
                valid = isCompleteDcf();
                break;
            case 1:
                valid = true;
                break;
            case 2:
                valid = isValidShort();
                break;
            case 3:
                valid = hasSignatureVersion();
                break;
            case 4:
                valid = hasCertificate();
                break;
            default:
                valid = false;
                break;
        }
        return valid;
    }

    /**
     * Writes the version 3 layout, whose marker 3 under tag 27 makes fromBytes pick readFrom.
     * Common tags 26 to 37 come first, then the type's own group; key, contentId and downloadType
     * are skipped when null, so readFrom restores them as empty strings.
     */
    public final byte[] toBytes() {
        ValueCodec dis = new ByteRecordStream();
        dis.writeInt(27, 3);
        if (this.key != null) {
            dis.writeString(26, this.key);
        }
        dis.writeInt(28, this.type);
        dis.writeLong(29, this.downloadId);
        dis.writeStrings(30, this.urls);
        dis.writeStrings(31, this.nextUrls);
        dis.writeLongs(32, this.sizes);
        dis.writeInt(33, this.maxRetries);
        dis.writeInt(34, this.maxRedirects);
        if (this.contentId != null) {
            dis.writeString(36, this.contentId);
        }
        if (this.downloadType != null) {
            dis.writeString(37, this.downloadType);
        }
        dis.writeInt(35, this.flags);
        switch (this.type) {
            case 0:
                writeExtended(dis);
                break;
            case 2:
                writeShort(dis);
                break;
            case 3:
                writeSignature(dis);
                break;
            case 4:
                writeCertificate(dis);
                break;
        }
        return dis.toByteArray();
    }

    /**
     * id is assigned before decoding, so it sticks even on failure. A BinaryStream coder always
     * goes to readAll; otherwise tag 27 picks the layout: absent (default 0) means the old layout,
     * 3 means readFrom, anything else is refused. Every exception, the version error included,
     * surfaces as ErrorCodeException 60005.
     */
    public final void fromBytes(byte[] data, int id) {
        this.id = id;
        try {
            ValueCodec dis = ValueCodec.createCoder(data);
            if (dis instanceof BinaryStream) {
                readAll(dis);
            } else {
                int version = dis.readInt(27, 0);
                switch (version) {
                    case 0:
                        readAll(dis);
                        break;
                    case 3:
                        readFrom(dis);
                        break;
                    default:
                        throw new ErrorCodeException(60005);
                }
            }
        } catch (Exception e) {
            throw new ErrorCodeException(60005);
        }
    }

    /**
     * Reads the same tag groups toBytes writes. Each count is set to its array length, so the item
     * counts as full and further add calls overflow. Absent strings come back empty rather than
     * null, so contentId always passes isValid's null check after this.
     */
    private void readFrom(ValueCodec dis) throws IOException {
        this.key = dis.readString(26, "");
        this.type = dis.readInt(28, 0);
        this.downloadId = dis.readLong(29, -1L);
        this.urls = dis.readStrings(30, StringUtils.EMPTY_STRINGS);
        this.urlCount = this.urls.length;
        this.nextUrls = dis.readStrings(31, StringUtils.EMPTY_STRINGS);
        this.nextUrlCount = this.nextUrls.length;
        this.sizes = dis.readLongs(32, StringUtils.EMPTY_LONGS);
        this.sizeCount = this.sizes.length;
        this.maxRetries = dis.readInt(33, -1);
        this.maxRedirects = dis.readInt(34, 2);
        this.contentId = dis.readString(36, "");
        this.downloadType = dis.readString(37, "");
        this.flags = dis.readInt(35, 0);
        switch (this.type) {
            case 0:
                readExtended(dis);
                break;
            case 2:
                readShort(dis);
                break;
            case 3:
                readSignature(dis);
                break;
            case 4:
                readCertificate(dis);
                break;
        }
    }

    /**
     * Maps a download type to a dotted extension, or to null for any type not listed, which both
     * callers turn into error 70001. omadrm2 and omadrm21 give .odf, or .3gp when
     * player.dcf.rename3gp is on.
     */
    private static String extensionFor(String downloadType) {
        String extension = null;
        if ("omadrm1".equals(downloadType)) {
            extension = ".dcf";
            boolean rename3gp = AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false);
            // The assignment inside the condition runs only when rename3gp is true, so with the
            // flag off the extension stays .dcf; with it on, a non-empty player.dcf.fileextension
            // setting wins, else .3gp.
            if (rename3gp && !StringUtils.isNotEmpty(extension = AppConfig.getInstance().getString("player.dcf.fileextension"))) {
                extension = ".3gp";
            }
        } else {
            if (!"omadrm2".equals(downloadType) && !"omadrm21".equals(downloadType)) {
                if ("mp3".equals(downloadType)) {
                    extension = ".mp3";
                } else if ("plain3gp".equals(downloadType)) {
                    extension = ".3gp";
                } else if ("3gp".equals(downloadType)) {
                    extension = ".3gp";
                } else if ("mp4".equals(downloadType)) {
                    extension = ".mp4";
                } else if ("aac".equals(downloadType)) {
                    extension = ".aac";
                } else if ("m4a".equals(downloadType)) {
                    extension = ".m4a";
                } else if ("wma".equals(downloadType) || "wmadrm".equals(downloadType)) {
                    extension = ".wma";
                }
            } else {
                extension = ".odf";
                boolean rename3gp = AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false);
                if (rename3gp) {
                    extension = ".3gp";
                }
            }
        }
        return extension;
    }

    /**
     * Decodes the stored fileKey through the same store used for urls; isCompleteDcf needs this
     * result to be non-null.
     */
    public final String getFileKey() {
        return RecordEntry2.decodePrefixed(this.fileKey, DownloadManager.getStore());
    }

    /**
     * Falls back to resolveDcf whatever the type, but only when nothing has resolved yet; if a
     * different resolver ran first, this returns null.
     */
    public final String getResolvedUrl() {
        if (!this.resolved) {
            resolveDcf();
        }
        return this.resolvedUrl;
    }

    /**
     * Same lazy rule as getResolvedUrl; only resolveDcf assigns altUrl.
     */
    public final String getAltUrl() {
        if (!this.resolved) {
            resolveDcf();
        }
        return this.altUrl;
    }

    /**
     * Asks cache 2's record store to build file names from the item's ids; entry 0 is the base
     * path and entry 1 becomes altUrl. The extension check comes after altUrl is assigned, so an
     * unsupported type throws 70001 with altUrl already set but resolved still false.
     */
    private void resolveDcf() {
        RecordStoreBase store = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        String[] names = store.buildFileNames(this.serviceId, this.mediaId, this.rightsId, this.licenseId, this.contentId);
        String path = names[0];
        this.altUrl = names[1];
        String extension = DownloadItem.extensionFor(this.downloadType);
        if (extension == null) {
            throw new ErrorCodeException(70001, "Unsupported download type");
        }
        this.resolvedUrls = new String[1];
        this.resolvedUrls[0] = UrlUtil.resolveRelative(path, extension);
        this.resolvedUrl = this.resolvedUrls[0];
        this.resolved = true;
    }

    /**
     * Keeps the caller's array reference itself, so later changes to that array show up here and
     * in what toBytes writes.
     */
    public final void setSegments(int segmentIndex, int[] segmentBounds) {
        this.segmentIndex = segmentIndex;
        this.segmentBounds = segmentBounds;
    }

    public final boolean isOmaDrm() {
        return "omadrm1".equals(this.downloadType) || "omadrm2".equals(this.downloadType) || "omadrm21".equals(this.downloadType);
    }

    public final boolean isWmaDrm() {
        return "wmadrm".equals(this.downloadType);
    }

    /**
     * Type 0 group, tags 38 to 54 and 0x40. segmentBounds and checksum are optional and left out
     * when null, so readExtended gives null back for them.
     */
    private void writeExtended(ValueCodec dis) {
        dis.writeInt(38, this.serviceId);
        dis.writeInt(39, this.versionId);
        dis.writeInt(40, this.mediaId);
        dis.writeString(41, this.rightsId);
        dis.writeString(42, this.licenseId);
        dis.writeString(43, this.token);
        dis.writeInt(44, this.bitrate);
        dis.writeBoolean(45, this.offlineOnly);
        dis.writeBoolean(46, this.preview);
        dis.writeString(47, this.fileKey);
        dis.writeByte(48, this.keyType);
        dis.writeLong(49, this.rangeStart);
        dis.writeByte(50, this.keyFlag);
        dis.writeLong(51, this.rangeEnd);
        dis.writeInt(52, this.segmentIndex);
        dis.writeLong(53, this.byteOffset);
        if (this.segmentBounds != null) {
            dis.writeInts(54, this.segmentBounds);
        }
        if (this.checksum != null) {
            dis.writeString(0x40, this.checksum);
        }
    }

    /**
     * Defaults for absent tags: -1 for ids and bitrate, empty strings for text, false or 0 for
     * flags and ranges, null for the optional pair; segmentIndex falls back to -1, meaning no
     * segment.
     */
    private void readExtended(ValueCodec dis) throws IOException {
        this.serviceId = dis.readInt(38, -1);
        this.versionId = dis.readInt(39, -1);
        this.mediaId = dis.readInt(40, -1);
        this.rightsId = dis.readString(41, "");
        this.licenseId = dis.readString(42, "");
        this.token = dis.readString(43, "");
        this.bitrate = dis.readInt(44, -1);
        this.offlineOnly = dis.readBoolean(45, false);
        this.preview = dis.readBoolean(46, false);
        this.fileKey = dis.readString(47, "");
        this.keyType = dis.readByte(48, (byte)0);
        this.rangeStart = dis.readLong(49, 0L);
        this.keyFlag = dis.readByte(50, (byte)0);
        this.rangeEnd = dis.readLong(51, 0L);
        this.segmentIndex = dis.readInt(52, -1);
        this.byteOffset = dis.readLong(53, 0L);
        this.segmentBounds = dis.readInts(54, (int[]) null);
        this.checksum = dis.readString(0x40, null);
    }

    /**
     * A type 0 record is complete only when rightsId, a non-empty key, a mediaId other than -1,
     * licenseId, the decoded file key and token are all present.
     */
    private boolean isCompleteDcf() {
        if (this.rightsId != null && this.key != null && !this.key.equals("") && this.mediaId != -1 && this.licenseId != null && this.getFileKey() != null && this.token != null) {
            return true;
        }
        return false;
    }

    /**
     * Type 3 targets two files under the themes root, both named from the file-safe contentId: the
     * main one with extension tha for downloadType thaipa and thm otherwise, and a second with
     * extension ipa.
     */
    private void resolveThai() {
        String path = StorageUtil.getThemesRoot();
        String base = path + StringUtils.toSafeFileName(this.contentId);
        String ext;
        if ("thaipa".equals(this.downloadType)) {
            ext = "tha";
        } else {
            ext = "thm";
        }
        this.resolvedUrls = new String[2];
        this.resolvedUrls[0] = UrlUtil.resolveRelative(base, ext);
        this.resolvedUrls[1] = UrlUtil.resolveRelative(base, "ipa");
        this.resolved = true;
    }

    private void writeSignature(ValueCodec dis) {
        dis.writeString(0x37, this.signature);
        dis.writeInt(0x38, this.signatureVersion);
    }

    /**
     * Absent tags give a null signature and version 0.
     */
    private void readSignature(ValueCodec dis) throws IOException {
        this.signature = dis.readString(0x37, null);
        this.signatureVersion = dis.readInt(0x38, 0);
    }

    /**
     * Type 3 needs a signature and a version of 0 or more; since readSignature defaults the
     * version to 0, a loaded record fails here only for a missing signature or a stored negative
     * version.
     */
    private boolean hasSignatureVersion() {
        if (this.signature == null || this.signatureVersion < 0) {
            return false;
        }
        return true;
    }

    /**
     * Type 4 picks png or jpg by downloadType; any other value leaves the extension empty and
     * still resolves a path.
     */
    private void resolveImage() {
        String path = StorageUtil.getGraphicsRoot();
        String base = path + StringUtils.toSafeFileName(this.contentId);
        String extension = "";
        if ("png".equals(this.downloadType)) {
            extension = "png";
        } else if ("jpg".equals(this.downloadType)) {
            extension = "jpg";
        }
        this.resolvedUrls = new String[1];
        this.resolvedUrls[0] = UrlUtil.resolveRelative(base, extension);
        this.resolved = true;
    }

    /**
     * Type 4 keeps its signature under 0x39, a different tag from type 3's 0x37, so neither group
     * reads the other's value.
     */
    private void writeCertificate(ValueCodec dis) {
        dis.writeString(0x39, this.signature);
    }

    private void readCertificate(ValueCodec dis) throws IOException {
        this.signature = dis.readString(0x39, null);
    }

    private boolean hasCertificate() {
        if (this.signature == null) {
            return false;
        }
        return true;
    }

    /**
     * Asks cache 14's ringtone store for a root with room for the first file's size, narrowed to
     * int, so sizes must hold at least one entry.
     */
    private void resolveMp() {
        RingtoneStore store = (RingtoneStore) CacheManager.getOrCreateCache(14);
        String storageRoot = store.findRootWithSpace((int) this.sizes[0]);
        String base = storageRoot + StringUtils.toSafeFileName(this.contentId);
        String extension = DownloadItem.extensionFor(this.downloadType);
        if (extension == null) {
            throw new ErrorCodeException(70001, "Unsupported download type");
        }
        this.resolvedUrls = new String[1];
        this.resolvedUrls[0] = UrlUtil.resolveRelative(base, extension);
        this.resolved = true;
    }

    /**
     * Type 2 reuses type 0's tags 38 and 41 for serviceId and rightsId.
     */
    private void writeShort(ValueCodec dis) {
        dis.writeInt(38, this.serviceId);
        dis.writeString(41, this.rightsId);
    }

    private void readShort(ValueCodec dis) throws IOException {
        this.serviceId = dis.readInt(38, -1);
        this.rightsId = dis.readString(41, "");
    }

    /**
     * Type 2 needs rightsId, a non-empty key and a serviceId other than -1; a serviceId absent
     * from the bytes reads as -1 and fails.
     */
    private boolean isValidShort() {
        if (this.rightsId != null && this.key != null && !this.key.equals("") && this.serviceId != -1) {
            return true;
        }
        return false;
    }

    /**
     * Reads the older layout with tags 0 to 25. The first file's data always comes first, and tag
     * 9 then decides whether more follows. Records without a version keep one file and reuse
     * serviceId as downloadId.
     */
    private void readAll(ValueCodec dis) throws IOException {
        int version = 0;
        this.key = dis.readString(0, "");
        this.serviceId = dis.readInt(1, -1);
        this.versionId = dis.readInt(2, -1);
        this.rightsId = dis.readString(3, "");
        this.mediaId = dis.readInt(4, -1);
        this.fileKey = dis.readString(5, "");
        this.token = dis.readString(6, "");
        this.licenseId = dis.readString(7, "");
        String url;
        String nextUrl;
        long size;
        // When isDefined reports true, the first file's url, next url and size are packed in one
        // byte blob under tag 8, read in that order as UTF, UTF, long; otherwise they are three
        // reads with tag -1 in the same order.
        if (dis.isDefined()) {
            byte[] urlData = dis.readBytes(8, null);
            ByteStream bais = new ByteStream(urlData);
            url = bais.readUTF();
            nextUrl = bais.readUTF();
            size = bais.readLong();
        } else {
            url = dis.readString(-1, null);
            nextUrl = dis.readString(-1, null);
            size = dis.readLong(-1, 0L);
        }
        int segment = -1;
        long offset = 0L;
        this.urls = new String[]{url};
        this.nextUrls = new String[]{nextUrl};
        this.sizes = new long[]{size};
        byte fileCountByte = dis.readByte(9, (byte)0);
        int fileCount = 0;
        // high bit clear: the byte holds the bit flags; set: the low bits hold the record version
        if ((fileCountByte & 0xFFFFFF80) == 0) {
            fileCount = fileCountByte;
        } else {
            version = fileCountByte & 0x7F;
        }
        this.maxRetries = dis.readInt(10, -1);
        this.maxRedirects = dis.readInt(11, 0);
        // contentId and bitrate fall back to empty and -1 when their reads throw, so a record
        // lacking them still loads.
        try {
            this.contentId = dis.readString(12, "");
        } catch (Exception e) {
            this.contentId = "";
        }
        int br;
        try {
            br = dis.readInt(13, -1);
        } catch (Exception e) {
            br = -1;
        }
        this.bitrate = br;
        // From version 1 on, tag 14 replaces the byte's flags with a full int, the only way the
        // 0x200 offline bit can be set, since the byte form stops at 0x7F.
        if (version >= 1) {
            fileCount = dis.readInt(14, 0);
            this.downloadId = dis.readLong(15, -1L);
            this.downloadType = dis.readString(16, "");
            this.flags = dis.readShort(17, 0);
            String[] allUrls;
            String[] allNextUrls;
            long[] allSizes;
            // Extra files: a short count, then url, next url and size per file, either inside the
            // tag 18 blob or as tag -1 reads. Slot 0 holds the first file read above, so count 2
            // gives arrays of length 3.
            if (dis.isDefined()) {
                byte[] extData = dis.readBytes(18, null);
                ByteStream extBais = new ByteStream(extData);
                int count = extBais.readShort();
                allUrls = new String[count + 1];
                allNextUrls = new String[count + 1];
                allSizes = new long[count + 1];
                allUrls[0] = url;
                allNextUrls[0] = nextUrl;
                allSizes[0] = size;
                for (int idx = 0; idx < count; idx++) {
                    allUrls[idx + 1] = extBais.readUTF();
                    allNextUrls[idx + 1] = extBais.readUTF();
                    allSizes[idx + 1] = extBais.readLong();
                }
            } else {
                int count = dis.readShort(-1, 0);
                allUrls = new String[count + 1];
                allNextUrls = new String[count + 1];
                allSizes = new long[count + 1];
                allUrls[0] = url;
                allNextUrls[0] = nextUrl;
                allSizes[0] = size;
                for (int idx = 0; idx < count; idx++) {
                    allUrls[idx + 1] = dis.readString(-1, null);
                    allNextUrls[idx + 1] = dis.readString(-1, null);
                    allSizes[idx + 1] = dis.readLong(-1, 0L);
                }
            }
            this.urls = allUrls;
            this.nextUrls = allNextUrls;
            this.sizes = allSizes;
            segment = dis.readInt(19, -1);
            offset = dis.readLong(20, 0L);
            this.keyType = dis.readByte(21, (byte)0);
            this.rangeStart = dis.readLong(22, 0L);
            this.keyFlag = dis.readByte(23, (byte)0);
            this.rangeEnd = dis.readLong(24, 0L);
            // An unreadable tag 25 is ignored and segmentBounds keeps its prior value.
            try {
                this.segmentBounds = dis.readInts(25, (int[]) null);
            } catch (Exception e) {
            }
        } else {
            this.downloadId = (long)this.serviceId;
        }
        this.segmentIndex = segment;
        this.byteOffset = offset;
        // Flag bits: 0x200 marks offlineOnly and 4 marks preview; flags 0x204 set both.
        this.offlineOnly = (fileCount & 0x200) != 0;
        this.preview = (fileCount & 4) != 0;
    }
}
