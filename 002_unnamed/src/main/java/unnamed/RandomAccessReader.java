/*
 * Gives subclasses a forward-only file stream that acts like random access by tracking a byte
 * position. Moving forward skips bytes; moving backward closes the stream, reopens it from the
 * start and then skips. Subclasses implement load, which loadSafely wraps so that a failed load
 * closes the file. They may override the metadata getters, whose defaults return empty values.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public abstract class RandomAccessReader {
    private FileConnection connection = null;
    private InputStream input = null;
    /**
     * File size at open time, cast to int; the upper bound for seek.
     */
    public int length;
    /**
     * Offset of the next byte in input, kept in step by readFully and seek.
     */
    public int position = 0;
    /**
     * Guards swapping or closing input between seek and close.
     */
    private Object lock = new Object();
    /**
     * Read from config use.native.file.skip, default true, and passed to StringUtils.skipFully.
     */
    private boolean useNativeSkip;
    private String url;

    /**
     * Opens the file read-only (mode 1 is Connector.READ) with a 32768-byte buffer. On any failure
     * both the stream and the connection are closed and the error is rethrown as IOException with
     * the original's text.
     */
    public RandomAccessReader(String resourceUrl) throws IOException {
        try {
            this.useNativeSkip = AppConfig.getInstance().getBoolean("use.native.file.skip", true);
            this.url = UrlUtil.toFileUrl(resourceUrl);
            this.connection = (FileConnection)Connector.open(this.url, 1);
            this.length = (int)this.connection.fileSize();
            this.input = new BufferedInput(this.connection.openInputStream(), 32768);
        } catch (Exception e) {
            FileUtil.closeInput(this.input);
            FileUtil.closeConnection((Connection)this.connection);
            throw new IOException(e.toString());
        }
    }

    /**
     * If closing also fails, that IOException is thrown instead of the one from load.
     */
    public final void loadSafely() throws IOException {
        try {
            this.load();
        } catch (IOException e) {
            this.close();
            throw e;
        }
    }

    public abstract void load() throws IOException;

    public Image getImage() {
        return null;
    }

    public final void seek(int index) throws IOException {
        // Valid targets run from 0 to length inclusive. From position 100, seek(150) skips 50
        // bytes, while seek(40) reopens the stream, resets position to 0 and skips 40.
        if (index >= 0 && index <= this.length) {
            if (index < this.position) {
                synchronized(this.lock) {
                    this.input.close();
                    this.input = new BufferedInput(this.connection.openInputStream());
                }

                this.position = 0;
            }

            int toSkip = index - this.position;
            if (toSkip > 0) {
                StringUtils.skipFully(this.input, toSkip, this.useNativeSkip);
            }

            this.position = index;
        } else {
            throw new IOException("seek offset oor");
        }
    }

    /**
     * The connection is closed and cleared even when closing the stream fails; that failure is
     * rethrown afterwards.
     */
    public final void close() throws IOException {
        IOException savedException = null;
        synchronized(this.lock) {
            try {
                if (this.input != null) {
                    this.input.close();
                    this.input = null;
                }
            } catch (IOException e) {
                savedException = e;
            }

            FileUtil.closeConnection((Connection)this.connection);
            this.connection = null;
        }

        if (savedException != null) {
            throw savedException;
        }
    }

    public boolean isPlayable() {
        return false;
    }

    public final void readFully(byte[] buffer) throws IOException {
        this.readFully(buffer, 0, buffer.length);
    }

    public final void readFully(byte[] buffer, int offset, int length) throws IOException {
        int read = 0;
        int remaining = length;

        // Loops until length bytes have arrived; a read of 0 or less throws EOFException, with
        // position already advanced by the bytes read so far.
        while (read < length) {
            int count = this.input.read(buffer, offset + read, remaining);
            if (count <= 0) {
                throw new EOFException();
            }

            read += count;
            remaining -= count;
            this.position += count;
        }

    }

    /**
     * Relative move: a negative offset goes backward through seek's reopen path, and out-of-range
     * targets throw.
     */
    public final void skip(int offset) throws IOException {
        this.seek(this.position + offset);
    }

    public String getAuthor() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public int getCount() {
        return 0;
    }

    /**
     * All three index constants and getIndex return -1.
     */
    public static int getNoneIndex() {
        return -1;
    }

    public static int getUnsetIndex() {
        return -1;
    }

    public static int getInvalidIndex() {
        return -1;
    }

    public int getIndex() {
        return -1;
    }

    public boolean isEmpty() {
        return false;
    }
}
