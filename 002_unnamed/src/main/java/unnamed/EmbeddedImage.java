/*
 * Reads a chunk body into memory and exposes the image encoded after a variable-length header,
 * which readBody steps over and getImage decodes from dataOffset to the end.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class EmbeddedImage extends ChunkReader {
    private byte[] imageData;
    private int dataOffset;

    public EmbeddedImage(RandomAccessReader file, int chunkType, int flags, int dataSize) throws IOException {
        super(file, chunkType, flags, dataSize);
    }

    public final void readBody(int dataSize) throws IOException {
        // Bodies over 131072 bytes (128 KiB) are skipped unread, which leaves imageData null, so
        // getImage returns null and hasImageData returns false.
        if (dataSize > 131072) {
            this.file.skip(dataSize);
            return;
        }
        if (dataSize > 0) {
            this.imageData = new byte[dataSize];
            this.file.readFully(this.imageData, 0, dataSize);
            // skip the header fields so that dataOffset points at the encoded image
            this.dataOffset = 0;
            byte flags = this.imageData[this.dataOffset++];
            // Header length depends on chunkType: above 2, a zero-terminated field is skipped; at
            // 2, three fixed bytes are skipped. After that, one byte and a second zero-terminated
            // field are skipped, plus one more byte when the first byte is 1.
            if (this.chunkType > 2) {
                while (this.imageData[this.dataOffset++] != 0) {
                }
            } else if (this.chunkType == 2) {
                this.dataOffset += 3;
            }
            this.dataOffset++;
            while (this.imageData[this.dataOffset++] != 0) {
            }
            if (flags == 1) {
                this.dataOffset++;
            }
        }
    }

    public final Image getImage() {
        if (this.imageData == null) {
            return null;
        }
        return Image.createImage(this.imageData, this.dataOffset, this.imageData.length - this.dataOffset);
    }

    public final boolean hasImageData() {
        if (this.imageData != null && this.imageData.length > 0) {
            return true;
        }
        return false;
    }
}
