/*
 * Start-up of the phone window (not part of the program): runs MicroEmulator's Main on the suite,
 * then lets its launcher start the MIDlet chosen in it. MicroEmulator 2.0.4 keeps the JAD's URL
 * and re-reads the JAD when Start is pressed, which rebuilds the launcher with its first entry
 * selected, so it would always start MIDlet-1; once the suite is open the URL is forgotten.
 */
package phone;

import java.lang.reflect.Field;

import org.microemu.app.Common;

public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        org.microemu.app.Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        url.setAccessible(true);
        url.set(instance.get(null), null);
    }
}
