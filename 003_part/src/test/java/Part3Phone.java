import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts GloftUNOG the way MicroEmulator does, in this JVM, and reads what the tests check. */
final class Part3Phone {

    static final String PACK = "/test-sounds.pak";

    private Part3Phone() {
    }

    /** Starts the MIDlet once per JVM and returns its engine once its canvas is shown. */
    static GameEngine start() throws Exception {
        if (GloftUNOG.instance == null) {
            // The system class loader runs the MIDlet from this JVM's class path, so the tests see
            // its static fields; later calls only wait for the shown engine.
            Headless.main(new String[] {"--usesystemclassloader", "GloftUNOG"});
        }
        // 200 polls of 25 ms give the engine up to 5 seconds to appear.
        for (int i = 0; i < 200; i++) {
            Object shown = GloftUNOG.instance == null ? null : Display.getDisplay(GloftUNOG.instance).getCurrent();
            if (shown instanceof GameEngine) {
                return (GameEngine) shown;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("GloftUNOG showed no engine");
    }

    /** Waits up to two seconds for what check tells, true once it holds. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // 80 polls of 25 ms make two seconds; the call after the loop is one last check.
        for (int i = 0; i < 80; i++) {
            if (check.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return check.call();
    }

    /** A private static field of SoundPlayer or of the sound output. */
    static Object get(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        // The fields are private, so access must be opened; they are static, so no instance is
        // passed.
        f.setAccessible(true);
        return f.get(null);
    }

    static int channel(String array, int c) throws Exception {
        return ((int[]) get(SoundPlayer.class, array))[c];
    }

    /** The JSR 135 player the sound output plays through now, or null. */
    static javax.microedition.media.Player output() throws Exception {
        return (javax.microedition.media.Player) get(com.sprintpcs.media.Player.class, "current");
    }

    /** Writes a pack of count WAV entries, each 0.1 s long, where the MIDlet's resources are found. */
    static void writePack(int count) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < count; i++) {
            // A 44 byte header and 800 data bytes at a byte rate of 8000 last 0.1 s. Only RIFF and
            // the byte rate are set, and the rest stays zero.
            byte[] wav = new byte[44 + 800];
            System.arraycopy("RIFF".getBytes("US-ASCII"), 0, wav, 0, 4);
            wav[28] = (byte) (8000 & 0xff); // byte rate, little-endian
            wav[29] = (byte) (8000 >> 8);
            // Each entry is a byte 1, the length as a big-endian int, then the bytes.
            out.writeByte(1);
            out.writeInt(wav.length);
            out.write(wav);
        }
        // This is the directory of the test classes, so "/test-sounds.pak" resolves there as a
        // resource once the leading slash is dropped.
        File dir = new File(Part3Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream file = new FileOutputStream(new File(dir, PACK.substring(1)));
        file.write(bytes.toByteArray());
        file.close();
    }
}
