import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's engine as the MIDlet drives it: its full-screen canvas, its frame loop and the saved
 * record. The game's own screens are not in the code, so the canvas stays blank; each frame
 * applies the queued sound events and, unless paused, repaints.
 */
final class GameEngine extends ResourceLoader {

    /** Sound slots, as many as SoundPlayer made before init took its size. */
    private static final int SOUNDS = 19;

    /** The saved record: its first recordSize bytes are what saveRecord(0, ...) stores. */
    static byte[] recordData = new byte[0];
    static int recordSize;

    private final Display display;
    /**
     * Starts paused: frames repaint nothing until resume.
     */
    private boolean paused = true;

    GameEngine(GloftUNOG midlet, Display display) {
        this.display = display;
        setFullScreenMode(true);
        // The sound slots must exist before any sound event is queued.
        SoundPlayer.init(SOUNDS);
        try {
            // false: a missing store throws RecordStoreNotFoundException, a RecordStoreException,
            // and the record stays empty.
            RecordStore store = RecordStore.openRecordStore(storeName(0), false);
            try {
                // The first record a store gets has ID 1; an empty record gives null and keeps the
                // empty array.
                byte[] data = store.getRecord(1);
                if (data != null) {
                    recordData = data;
                    recordSize = data.length;
                }
            } finally {
                // Closed in finally so the store's open count drops even when reading fails.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // Nothing saved yet: the record starts empty.
        }
        display.setCurrent(this);
    }

    private static String storeName(int slot) {
        return "save" + slot;
    }

    /** Stores the first size bytes of data as the one record of the store of slot. */
    static void saveRecord(int slot, byte[] data, int size) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(slot), true);
            try {
                // The first save adds record 1 and later saves overwrite it, so the store always
                // holds one record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, size);
                } else {
                    store.setRecord(1, data, 0, size);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // A failed save is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    /** Stops the frame updates and pauses both sound channels. */
    synchronized void pause() {
        paused = true;
        // Channels 0 and 1 are both paused; resume restarts the same two.
        SoundPlayer.pauseClip(0);
        SoundPlayer.pauseClip(1);
    }

    /** Shows the canvas again and restarts the frame updates and the paused sounds. */
    synchronized void resume() {
        paused = false;
        SoundPlayer.resumeClip(0);
        SoundPlayer.resumeClip(1);
        // Made current again so coming back from another screen shows the canvas.
        display.setCurrent(this);
    }

    /**
     * Synchronized with pause and resume, so paused does not change during a frame.
     */
    synchronized void frame(int elapsed) {
        // Sound events are applied even while paused; only the repaint stops.
        SoundPlayer.processEvents();
        if (!paused) {
            repaint();
        }
    }

    void draw() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
}
