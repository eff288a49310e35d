import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's Canvas with its own thread: start() runs the frame loop, about one frame every 40 ms
 * (SoundPlayer's frame time), until releaseAll(). It also reads the resource packs. A pack is a
 * jar resource holding its entries one after another, each as a format byte (see formatType), a
 * 4-byte big-endian length and that many bytes.
 */
abstract class ResourceLoader extends Canvas implements Runnable {

    /**
     * 40 ms a frame is 25 frames a second.
     */
    static final int FRAME_MS = 40;

    /** The Graphics of the paint in progress, for what draws itself during a frame. */
    static Graphics graphics;
    /** The format of the entry that readEntry read last; -1 when it found none. */
    static int lastEntryFormat = -1;

    private static final String[] FORMAT_TYPES = {"audio/midi", "audio/x-wav", "audio/mpeg", "audio/basic"};

    /**
     * One loop at a time: start again replaces it, and the old thread ends at its next check.
     */
    private static Thread loop;
    private static String packName;
    private static byte[] pack;

    /** Runs once per frame on the loop's thread with the milliseconds since the last frame. */
    abstract void frame(int elapsed);

    /** Paints the frame; graphics is g meanwhile. */
    abstract void draw();

    void start() {
        loop = new Thread(this);
        loop.start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        // Ends once loop no longer names this thread: releaseAll clears it, or a new start
        // replaces it.
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // The first frame gets about 0 ms.
            frame((int) (now - last));
            last = now;
            try {
                // Sleeps what is left of the 40 ms, at least 1: a 15 ms frame sleeps 25, a 50 ms
                // frame sleeps 1.
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        // Static, and only the paint in progress's Graphics while draw runs; releaseAll clears it.
        graphics = g;
        draw();
    }

    /** Opens the pack resource name, reading it whole; a missing resource leaves no pack open. */
    static void openPack(String name) {
        // The same name again keeps the pack already read instead of reading it anew.
        if (name.equals(packName)) {
            return;
        }
        closePack();
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            int size = 0;
            for (int n; (n = in.read(buffer, size, buffer.length - size)) > 0; ) {
                size += n;
                // Grows as soon as it is full: a read with no room left returns 0 and would end
                // the loop early. 1024 bytes grow to 2048, then 4096.
                if (size == buffer.length) {
                    byte[] bigger = new byte[size * 2];
                    System.arraycopy(buffer, 0, bigger, 0, size);
                    buffer = bigger;
                }
            }
            // Trimmed to the bytes actually read.
            pack = new byte[size];
            System.arraycopy(buffer, 0, pack, 0, size);
            // Set only after a complete read, so a failed one is not taken as open next time.
            packName = name;
        } catch (java.io.IOException e) {
            closePack();
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /** The bytes of entry index of the open pack, or null when there is no such entry. */
    static byte[] readEntry(int index) {
        lastEntryFormat = -1;
        if (pack == null) {
            return null;
        }
        try {
            // Each call scans from the start: entry n reads past the n entries before it.
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(pack));
            for (int i = 0; ; i++) {
                int format = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (i == index) {
                    lastEntryFormat = format;
                    return data;
                }
            }
        } catch (java.io.IOException e) {
            // Running off the end (EOFException) gives null with lastEntryFormat left at -1.
            return null;
        }
    }

    /** The media type of a pack entry's format: 0 MIDI, 1 WAV, 2 MP3, 3 AU; null for others. */
    static String formatType(int format) {
        return format >= 0 && format < FORMAT_TYPES.length ? FORMAT_TYPES[format] : null;
    }

    private static void closePack() {
        pack = null;
        packName = null;
    }

    /** Ends the frame loop (waiting for its last frame), stops the sounds and drops the pack. */
    static void releaseAll() {
        Thread running = loop;
        // Cleared before the join so run's check ends the loop after its current frame.
        loop = null;
        // The loop's own thread cannot wait for itself; from there the loop just ends after this
        // frame.
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
            }
        }
        // Sounds stop only after the last frame, so no frame processes events after this.
        SoundPlayer.stopAll();
        closePack();
        graphics = null;
    }
}
