package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * MP3 ID3v1 and ID3v2 tag parser
 */
public final class Mp3File extends RandomAccessReader {

    private Id3Tag v2Tag;
    private DisplayInfo v1Tag;
    private byte[] headerBuffer;
    private boolean strictMode;

    public Mp3File(String fileName, boolean strictMode) throws IOException {
        super(fileName);
        this.strictMode = strictMode;
    }

    public final void load() throws IOException {
        // Ten bytes is the size of an ID3v2 header or footer; the buffer is reused for each probe.
        headerBuffer = new byte[10];
        
        // Read and verify the first 10 bytes as a ID3v2 file header
        readFully(headerBuffer);
        if (Id3Tag.isId3Header(headerBuffer, false)) {
            // A header at the start wins, and no trailing tags are examined.
            startId3v2(10);
            return;
        }
        
        // The lookup of tags at the end of the file can be turned off
        boolean disableId3v1 = AppConfig.getInstance().getBoolean("mp3.disable.id3v1", false);
        if (disableId3v1) {
            return;
        }

        // If the file has at least enough for a V1 tag plus a V2 footer, look for a V2 footer before the V1 tag
        if (length >= 128 + 10) {
            seek(length - 128 - 10);
            readFully(headerBuffer);

            // If there is a V2 footer at the offset, try to parse the preceding v2 tag
            if (Id3Tag.isId3Header(headerBuffer, true)) {
                // Find the tag size
                int tagSize = ByteUtil.bytesToInt(headerBuffer, 6, 4, 7);
                startId3v2(length - 10 - 128 - tagSize);
                return;
            }
        }
        
        // Stop once the ID3v1 lookup is done
        if (readId3v1() == true) {
            return;
        }

        // Otherwise check for a V2 footer at the tail of the file.
        seek(length - 10);
        readFully(headerBuffer);

        // If there is a V2 footer at the offset, try to parse the preceding v2 tag
        if (Id3Tag.isId3Header(headerBuffer, true)) {
            // Find the tag size
            int tagSize = ByteUtil.bytesToInt(headerBuffer, 6, 4, 7);
            startId3v2(length - 10 - tagSize);
        }
    }
    
    /**
     * Parse the ID3v1 data tag in this file. id3v1 data is at the last 128 bytes of the file.
     * In strict mode the tag is not read.
     */
    private boolean readId3v1() throws IOException {
        // Verify there is sufficient length
        if (length < 128) return false;
        
        // Strict mode reports the tag as handled without reading it, which also skips the
        // end-of-file footer check.
        if (strictMode) return true;
        
        // id3v1 header is at the end of the file
        seek(length - 128);
        byte[] idData = new byte[3];
        readFully(idData);
        if (idData[0] == 'T' && idData[1] == 'A' && idData[2] == 'G') {
            int fieldLength = 128 - idData.length;
            byte[] tagData = new byte[fieldLength];
            readFully(tagData);
            
            DisplayInfo info = new DisplayInfo();
            int index;
            index = 0; String description = readString(tagData, index, 30); index += 30;
            index = 30; String title = readString(tagData, index, 30); index += 30;
            index = 60; String subtitle = readString(tagData, index, 30); index += 30;
            index = 90; String yearData = readString(tagData, index, 4); index += 4;
            index = 94; String comment = readString(tagData, index, 28);
            
            // ID3v1.1: a zero byte followed by the track number at the end of the comment field
            byte index2 = -1; 
            // A zero at byte 122 followed by a nonzero byte marks a v1.1 track number; otherwise
            // the count is -1.
            if (tagData[122] == 0) {
                index2 = tagData[123];
                if (index2 == 0) {
                    index2 = -1;
                }
            }
            
            byte trackGenre = tagData[124];
            
            info.description = description;
            info.title = title;
            info.subtitle = subtitle;
            info.count = index2;
            info.kind = trackGenre;
            v1Tag = info;
            return true;
        }
        
        return false;
    }
    
    private static String readString(byte[] tagData, int start, int length) {
        // The field ends at the first null byte
        StringBuffer buffer = new StringBuffer(length);
        for (int i = start; i < start + length; ++i) {
            // Null bytes are filler
            byte data = tagData[i];
            if (data == 0) break;
            
            // ID3v1 tag uses ISO 8859-1 format
            buffer.append((char) (data & 0xff));
        }

        return buffer.toString();
    }

    /**
     * Match and parse an ID3v2 tag at an offset.
     * @param offset the file offset of the tag within the file
     */
    private void startId3v2(int offset) throws IOException {
        // Only the first v2 tag found is kept.
        if (v2Tag != null) {
            return;
        }
        v2Tag = new Id3Tag(this, offset, headerBuffer, strictMode);
    }
    
    private boolean hasId3v2() {
        if (v2Tag != null) {
            return true;
        }
        return false;
    }

    public final String getAuthor() {
        if (hasId3v2()) {
            return v2Tag.getAlbum();
        }
        if (v1Tag != null) {
            return v1Tag.subtitle;
        }
        return "";
    }

    public final String getTitle() {
        if (hasId3v2()) {
            return v2Tag.getTitle();
        }
        if (v1Tag != null) {
            return v1Tag.description;
        }
        return "";
    }

    public final String getDescription() {
        if (hasId3v2()) {
            return v2Tag.getAlbumArtist();
        }
        if (v1Tag != null) {
            return v1Tag.title;
        }
        return "";
    }

    public final Image getImage() {
        if (v2Tag != null) {
            return v2Tag.getImage();
        }
        return null;
    }

    public final boolean isPlayable() {
        if (v2Tag != null) {
            return v2Tag.hasImage();
        }
        return false;
    }

    public final String getSubtitle() {
        if (hasId3v2()) {
            return v2Tag.getGenre();
        }
        if (v1Tag != null) {
            return v1Tag.getKindName();
        }
        return "";
    }

    public final int getCount() {
        String data = "-1";
        if (hasId3v2()) {
            data = v2Tag.getTrackNumber();
        }
        else if (v1Tag != null) {
            return v1Tag.count;
        }
        
        try {
            return Integer.parseInt(data);
        } 
        catch (NumberFormatException e) {
            return -1;
        }
    }

    public final int getIndex() {
        return 0;
    }
}
