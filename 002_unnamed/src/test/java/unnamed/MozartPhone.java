package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

import store.StoreServer;

/**
 * Starts MozartMidlet in MicroEmulator's Headless phone, in this JVM, the way ./run.sh does: the
 * store stand-in on a free port that the JAD's AC-n lines are pointed at, a fresh phone home whose
 * JSR-75 file system has the one root Music/, file reading granted, and the suite's JAD properties
 * (suite.mf and suite.jad) given with --propertiesjad.
 */
final class MozartPhone {
    static final String HOME_PAGE = "rn1://localLib/homepage";

    /** The store stand-in's port. */
    static int port;

    /** The folder that the phone shows as file:///Music/. */
    static File music;

    private MozartPhone() {
    }

    /** Starts the store and the MIDlet once per JVM and waits until the home page is shown. */
    static void start() throws Exception {
        if (Messenger.instance == null) {
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
            StoreServer.start(port);
            File home = File.createTempFile("mozart-home", "", new File("."));
            home.delete();
            music = new File(home, ".microemulator/filesystem/Music");
            music.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("microedition.pim.version", "1.0");
            MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
            Headless.main(new String[] {"--usesystemclassloader", "--impl", "phone.FileSystem",
                    "--propertiesjad", jad(home).getPath(), "com.altarel.mobile.client.mozart.MozartMidlet"});
        }
        waitFor("the home page", () -> Messenger.instance != null && Messenger.instance.currentPage != null
                && HOME_PAGE.equals(Messenger.instance.currentPage.url));
        onUi(() -> { });
    }

    static void stop() {
        StoreServer.stop();
    }

    /** The suite's JAD as the build writes it, with the store's port. */
    private static File jad(File dir) throws IOException {
        File base = new File(System.getProperty("basedir", ".."));
        File jad = new File(dir, "suite.jad");
        PrintWriter out = new PrintWriter(new FileWriter(jad));
        for (String name : new String[] {"suite.mf", "suite.jad"}) {
            BufferedReader in = new BufferedReader(new FileReader(new File(base, name)));
            for (String line; (line = in.readLine()) != null;) {
                out.println(line.replace("127.0.0.1:8642/", "127.0.0.1:" + port + "/"));
            }
            in.close();
        }
        out.close();
        return jad;
    }

    /** Runs r on the MIDlet's UI thread and waits until it has run. */
    static void onUi(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        GameMidlet.getInstance().runOnUi(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            fail("the UI thread did not run a task");
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /**
     * Ends the MIDlet through its Exit command and has MicroEmulator start it again on the same
     * phone (its record stores and files), as after a restart; waits for the new home page.
     */
    static void restart() throws Exception {
        GameMidlet old = GameMidlet.getInstance();
        Messenger oldPages = Messenger.instance;
        onUi(() -> old.dispatchAction("mobile.ui.exit", null, null, null));
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != old);
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        waitFor("the home page again", () -> Messenger.instance != oldPages && Messenger.instance.currentPage != null
                && HOME_PAGE.equals(Messenger.instance.currentPage.url));
        onUi(() -> { });
    }
}
