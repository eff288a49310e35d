/*
 * Start-up of the phone window (not part of the program): runs MicroEmulator's Main on the suite,
 * then lets its launcher start the MIDlet chosen in it. MicroEmulator 2.0.4 keeps the JAD's URL
 * and re-reads the JAD when Start is pressed, which rebuilds the launcher with its first entry
 * selected, so it would always start MIDlet-1; once the suite is open the URL is forgotten.
 * MicroEmulator answers "not decided" (-1) to every permission check; the phone grants file
 * reading, as a phone does for a trusted MIDlet (the music client will not start without it).
 */
package phone;

import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.util.MIDletSystemProperties;

public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        // Only file reading is granted; every other permission check still answers -1.
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
        org.microemu.app.Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        url.setAccessible(true);
        url.set(instance.get(null), null);
    }
}
