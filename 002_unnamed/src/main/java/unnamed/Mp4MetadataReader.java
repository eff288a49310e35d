/*
 * Scans an MP4 file's atoms in one forward pass and collects tag text, track number, genre, cover
 * bytes and a video flag for the getters. load reads each atom header and then handles the
 * content, steps into it or skips it. Container atoms are entered simply by not skipping them, so
 * their children are read next in the same loop. Item-list entries are decoded by readItemList,
 * and an embedded ID3 block is decoded by readMetaAtom through Id3Tag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Mp4MetadataReader extends RandomAccessReader {
    // user data -> meta -> id3v2
    public static final byte[] userDataTag = new byte[]{'u', 'd', 't', 'a'}; // user data atom
    public static final byte[] metaTag = new byte[]{'m', 'e', 't', 'a'};
    public static final byte[] fileTypeTag = new byte[]{'f', 't', 'y', 'p'};
    public static final byte[] movieTag = new byte[]{'m',  'o',  'o',  'v'};
    public static final byte[] videoHeaderTag = new byte[]{'v', 'm', 'h', 'd'}; // video header
    public static final byte[] trackTag = new byte[]{'t', 'r', 'a', 'k'};
    public static final byte[] mediaTag = new byte[]{'m', 'd', 'i', 'a'};
    public static final byte[] mediaInfoTag = new byte[]{'m', 'i', 'n', 'f'};
    public static final byte[] mediaDataTag = new byte[]{'m', 'd', 'a', 't'};

    // 较老/不常用 标签
    public static final byte[] titleTag = new byte[]{'t',  'i',  't',  'l'};
    public static final byte[] performerTag = new byte[]{'p',  'e',  'r',  'f'};
    public static final byte[] albumTag = new byte[]{'a',  'l',  'b',  'm'};
    public static final byte[] genreTag = new byte[]{'g',  'n',  'r',  'e'};
    public static final byte[] yearTag = new byte[]{'y',  'r',  'r',  'c'};
    public static final byte[] coverTag = new byte[]{'c', 'o', 'v', 'r'};
    // 封面图片可能被 id3v2 嵌套

    public static final byte[] id3Tag = new byte[]{'I',  'D',  '3',  '2'};
    public static final byte[] itemListTag = new byte[]{'i', 'l', 's', 't'};
    public static final byte[] nameTag = new byte[]{(byte) 0xa9, 'n', 'a', 'm'};
    public static final byte[] artistTag = new byte[]{(byte) 0xa9, 'A', 'R', 'T'};
    public static final byte[] albumNameTag = new byte[]{(byte) 0xa9, 'a', 'l', 'b'};
    public static final byte[] dayTag = new byte[]{(byte) 0xa9, 'd', 'a', 'y'};
    public static final byte[] genTag = new byte[]{(byte) 0xa9, 'g', 'e', 'n'};
    public static final byte[] genreIndexTag = new byte[]{'g', 'n', 'r', 'e'};
    public static final byte[] trackNumTag = new byte[]{'t',  'r',  'k',  'n'};
    public static final byte[] albumArtistTag = new byte[]{'a', 'A', 'R', 'T'};

    /**
     * A reused 4-byte buffer for every atom size field.
     */
    private byte[] atomHeader = new byte[4];
    private String artist = "";
    private String album = "";
    /**
     * Stays null unless an 'aART' item is read; getDescription prefers it when it is non-empty.
     */
    private String albumArtist = null;

    private String genre = "";
    private String title = "";
    private String composer = "";
    private byte[] coverBytes;
    private String trackNumber = "";
    private boolean hasVideo;
    /**
     * When true, readItemList stops once it finds cover data; the flag is also passed on to
     * Id3Tag.
     */
    private final boolean stopAtCover;
    /**
     * The ID3 tag found by readMetaAtom, kept only when it holds an image; getImage and isPlayable
     * fall back to it.
     */
    private Id3Tag nestedItem;

    public Mp4MetadataReader(String path, boolean stopAtCover) throws IOException {
        super(path);
        this.stopAtCover = stopAtCover;
    }

    private int readAtomSize() throws IOException {
        readFully(atomHeader);
        return BigEndian.readNonNegativeInt(atomHeader, 0);
    }

    /**
     * Reads the whole body of size bytes, then decodes the text from offset 6. It first tries
     * UTF-16 over the remaining size-6 bytes; if that throws IllegalArgumentException, it uses
     * UTF-8 up to the first zero byte. E.g. size 12 gives 6 text bytes. Either way the stream is
     * left just after the body.
     */
    private String readString(long size) throws IOException {
        byte[] bytes = new byte[(int) size];
        readFully(bytes);
        int length = (int) size - 6;
        String value;
        try {
            value = StringUtils.decodeUtf16(bytes, 6, length, false);
        } catch (IllegalArgumentException iae) { // 尝试当成utf8
            // 截断到第一个 0 字节
            int pos = 6;
            while (pos < size && bytes[pos] != 0) {
                pos++;
            }
            value = StringUtils.decodeUtf8(bytes, 6, pos - 6);
        }
        return value;
    }

    private static boolean matchTag(byte[] currentTag, byte[] targetTag) {
        if (currentTag[0] != targetTag[0] || currentTag[1] != targetTag[1]
                || currentTag[2] != targetTag[2] || currentTag[3] != targetTag[3]) {
            return false;
        }
        return true;
    }

    public final void load() throws IOException {
        byte[] boxType = new byte[4];

        boolean stopAtMtag = AppConfig.getInstance().getBoolean("mp3.stop.at.mtag", false);

        while (position < length) {
            // 读大小
            long size = readAtomSize();
            readFully(boxType);

            // Size 1 means an 8-byte size follows, so 16 header bytes are taken off. Size 0 means
            // the atom runs to the end of the file. Otherwise the 8 bytes of size and type are
            // subtracted; e.g. 24 leaves 16 content bytes.
            if (size == 1) { // extended size
                byte[] bytes = new byte[8];
                readFully(bytes);
                long extendedSize = BigEndian.readLong(bytes, 0);
                size = extendedSize - 16;
            } else if (size == 0) { // rest of file
                size = length - position;
            } else {
                size = size - 8; // 减掉8字节的头部（大小与类型），剩下的就是data content body
            }

            // Both checks run before any content is read, so a bad size ends the scan with an
            // IOException.
            if (size < 0) {
                throw new IOException("box with negative content length");
            }
            if (position + size > length) {
                throw new IOException("frame size larger than rest of file");
            }

            // 读 data
            if (matchTag(boxType, fileTypeTag)) {
                // Only the first 4 content bytes are read, and the string built from them is not
                // kept; size is reduced so that the skip below covers the rest of the atom.
                byte[] bytes = new byte[4];
                readFully(bytes);
                StringUtils.latin1BytesToString(bytes);
                size -= 4;
            } else if (matchTag(boxType, performerTag)) { // 不常用标签
                String value = readString(size);
                if (album.length() == 0) {
                    album = value;
                }
                continue;
            } else if (matchTag(boxType, titleTag)) {
                String value = readString(size);
                if (title.length() == 0) {
                    title = value;
                }
                continue;
            } else if (matchTag(boxType, albumTag)) {
                String value = readString(size);
                if (artist.length() == 0) {
                    artist = value;
                }
                continue;
            } else if (matchTag(boxType, yearTag)) {
                String value = readString(size);
                if (composer.length() == 0) {
                    composer = value;
                }
                continue;
            } else if (matchTag(boxType, genreTag)) {
                String value = readString(size);
                if (genre.length() == 0) {
                    genre = value;
                }
                continue;
            } else if (matchTag(boxType, itemListTag)) {
                readItemList(size);
                continue;
            } else if (matchTag(boxType, id3Tag)) {
                readMetaAtom((int) size);
                continue;
            } else if (matchTag(boxType, metaTag)) {
                // Skips the 4 bytes after the header and continues, so the atoms nested in 'meta'
                // are read next.
                skip(4);
                continue;
            } else if (   matchTag(boxType, userDataTag)
                    || matchTag(boxType, movieTag)
                    || matchTag(boxType, trackTag)
                    || matchTag(boxType, mediaTag)
                    || matchTag(boxType, mediaInfoTag)) {
                continue;
            } else {
                if (matchTag(boxType, videoHeaderTag)) {
                    hasVideo = true;
                }
                // When mp3.stop.at.mtag is set, scanning ends at the 'mdat' atom without reading
                // past it.
                if (stopAtMtag && matchTag(boxType, mediaDataTag)) {
                    return;
                }
                // An unhandled atom that ends exactly at the end of the file finishes the scan
                // instead of being skipped.
                if (position + size == length) {
                    return;
                }
            }

            skip((int) size);
        }
    }

    /**
     * endPos is fixed before parsing, so the seek always leaves the stream just after this atom,
     * however much was read inside it.
     */
    private void readMetaAtom(int size) throws IOException {
        int endPos = position + size;
        // Skips 6 bytes, then reads a 10-byte header that must pass Id3Tag.isId3Header before any
        // field is taken.
        skip(6);
        byte[] bytes = new byte[10];
        readFully(bytes);
        if (Id3Tag.isId3Header(bytes, false)) {
            Id3Tag tag = new Id3Tag(this, position, bytes, stopAtCover);

            // Only non-empty tag values overwrite earlier ones: getAlbum goes to artist,
            // getAlbumArtist to album and getYear to composer.
            if (StringUtils.isNotEmpty(tag.getAlbum())) {
                artist = tag.getAlbum();
            }
            if (StringUtils.isNotEmpty(tag.getAlbumArtist())) {
                album = tag.getAlbumArtist();
            }

            if (StringUtils.isNotEmpty(tag.getTitle())) {
                title = tag.getTitle();
            }

            if (StringUtils.isNotEmpty(tag.getGenre())) {
                genre = tag.getGenre();
            }

            if (StringUtils.isNotEmpty(tag.getTrackNumber())) {
                trackNumber = tag.getTrackNumber();
            }

            if (StringUtils.isNotEmpty(tag.getYear())) {
                composer = tag.getYear();
            }

            if (tag.hasImage()) {
                nestedItem = tag;
            }
        }

        seek(endPos);
    }

    private void readItemList(long size) throws IOException {
        // 数据布局：
        // 四字节大小
        // 四字节类型（标签）
        // 四字节大小
        // 四字节0标志
        // 四字节length
        // 四字节0
        // 数据
        byte[] boxType = new byte[4];
        byte[] headerBytes = new byte[16];
        long read = 0;

        // read adds up each entry's declared size, and the loop ends once that sum reaches the
        // size passed in.
        while (read < size) {
            long boxSize = readAtomSize();
            read += boxSize;

            // An entry under 24 bytes has no room for type, header and value, so its bytes after
            // the 4-byte size field are skipped.
            if (boxSize < 24) {
                skip((int) boxSize - 4);
                continue;
            }

            readFully(boxType); // 读类型
            readFully(headerBytes);

            // hasGenreIndex is false when byte 11 of the 16-byte header is zero. That selects the
            // binary reading for 'trkn' and 'gnre' below; e.g. a binary 'trkn' value 00 00 00 07
            // becomes "7".
            boolean hasGenreIndex = true;
            if (headerBytes[11] == 0) {
                hasGenreIndex = false;
            }
            // The value is what remains after size, type and header; e.g. a boxSize of 30 leaves 6
            // bytes.
            int valueSize = (int) (boxSize - 24);
            byte[] dataBytes = new byte[valueSize];
            readFully(dataBytes);

            if (matchTag(boxType, coverTag)) {
                coverBytes = dataBytes;
                // Returns from the item list at once, leaving any later entries unread.
                if (stopAtCover) {
                    return;
                }
            } else if (matchTag(boxType, trackNumTag)) {
                // binary (type 0): 2 zero bytes, then the number as a big-endian short
                trackNumber = hasGenreIndex || valueSize < 4 ? new String(dataBytes)
                        : String.valueOf((dataBytes[2] & 0xff) << 8 | dataBytes[3] & 0xff);
            } else if (matchTag(boxType, albumArtistTag)) {
                // Text items are decoded with the platform default charset by new String(byte[]);
                // '©ART' lands in album and '©alb' in artist.
                albumArtist = new String(dataBytes);
            } else if (matchTag(boxType, nameTag)) {
                title = new String(dataBytes);
            } else if (matchTag(boxType, artistTag)) {
                album = new String(dataBytes);
            } else if (matchTag(boxType, albumNameTag)) {
                artist = new String(dataBytes);
            } else if (matchTag(boxType, dayTag)) {
                composer = new String(dataBytes);
            } else if (matchTag(boxType, genTag) || matchTag(boxType, genreIndexTag)) {
                try {
                    // A 'gnre' item with hasGenreIndex false holds a two-byte big-endian number,
                    // with each byte widened to unsigned. One is subtracted before the table
                    // lookup, so e.g. bytes 00 11 give 17 and GenreTable.getName(16).
                    if (matchTag(boxType, genreIndexTag) && !hasGenreIndex) {
                        // 两字节的流派编号
                        int genreId = 0;
                        for (int i = 0; i <= 1; ++i) {
                            genreId = (genreId << 8) + (dataBytes[i] >= 0 ? dataBytes[i] : (256 + dataBytes[i]));
                        }
                        genre = GenreTable.getName(genreId - 1);
                    } else {
                        genre = new String(dataBytes);
                    }
                } catch (NumberFormatException e) {
                    // ignore
                    e.printStackTrace();
                }
            }
        }
    }

    public final String getAuthor() {
        return artist;
    }

    public final String getDescription() {
        if (albumArtist != null && albumArtist.length() > 0) {
            return albumArtist;
        } else {
            return album;
        }
    }

    public final String getSubtitle() {
        return genre;
    }

    /**
     * Raw cover bytes take priority over the nested ID3 image. Bytes that fail to decode give null
     * without falling back to the nested image.
     */
    public final Image getImage() {
        if (coverBytes != null) {
            try {
                return Image.createImage(coverBytes, 0, coverBytes.length);
            } catch (Exception e) {
                return null;
            }
        } else if (nestedItem != null) {
            return nestedItem.getImage();
        }
        return null;
    }

    /**
     * True when the cover bytes are non-empty or the nested tag reports an image; nothing is
     * decoded here.
     */
    public final boolean isPlayable() {
        if (coverBytes != null && coverBytes.length > 0) {
            return true;
        }
        if (nestedItem != null) {
            return nestedItem.hasImage();
        } else {
            return false;
        }
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Returns -1 when trackNumber is not a plain integer, e.g. the default "" or text such as
     * "3/12".
     */
    public final int getCount() {
        try {
            return Integer.parseInt(trackNumber);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public final int getIndex() {
        return 0;
    }

    /**
     * Returns hasVideo, which is set only when a 'vmhd' atom was seen.
     */
    public final boolean isEmpty() {
        return hasVideo;
    }
}
