package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;

import org.junit.rules.ExternalResource;
import org.microemu.app.util.MIDletSystemProperties;

import store.StoreServer;

/**
 * Starts MozartMidlet in MicroEmulator's Headless phone, in this JVM, the way ./run.sh does: the
 * store stand-in on a free port that the JAD's AC-n lines are pointed at, a fresh phone home
 * (LocalRig's, whose JSR-75 file system has the one root Music/) whose record stores are files,
 * file reading granted, and the suite's JAD properties (suite.mf and suite.jad) given with
 * --propertiesjad.
 */
final class MozartPhone {
    /**
     * home() counts start-up as done only when the current page has this URL.
     */
    static final String HOME_PAGE = "rn1://localLib/homepage";

    /** The store stand-in's port. */
    static int port;

    private MozartPhone() {
    }

    /** Starts the store and the MIDlet once per JVM and waits until the home page is shown. */
    static void start() throws Exception {
        launch();
        home();
    }

    /** Starts the store and the MIDlet once per JVM (per class loader, see coldRestart). */
    static void launch() throws Exception {
        // Messenger.instance is static. Later test classes in the same class loader find the phone
        // running and skip the launch. Under coldRestart's new loader it is null again, so launch
        // runs there.
        if (Messenger.instance == null) {
            port = StoreRig.startStore();
            // A restart (coldRestart below) comes back to the phone home of the first start.
            LocalRig.home(System.getProperty("mozart.home"));
            // System properties are JVM-wide, so a launch in another class loader reads the home
            // path recorded here.
            System.setProperty("mozart.home", LocalRig.home.getAbsolutePath());
            System.setProperty("microedition.pim.version", "1.0");
            MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
            // The JAD is written only after the store's port is known, because jad() puts that
            // port into it.
            LocalRig.headless("--rms", "file", "--propertiesjad", jad(LocalRig.home).getPath(),
                    "com.altarel.mobile.client.mozart.MozartMidlet");
        }
    }

    static void stop() {
        StoreServer.stop();
    }

    /**
     * A test class's phone (its @ClassRule): these system properties (name, value, ...) set, the
     * phone started to its home page before the class's tests, and the store stopped after them.
     */
    static ExternalResource phone(String... properties) {
        return new ExternalResource() {
            protected void before() throws Exception {
                // properties must come as name, value pairs. An odd length throws
                // ArrayIndexOutOfBoundsException at the last name. They are set before start() so
                // the launch sees them.
                for (int i = 0; i < properties.length; i += 2) {
                    System.setProperty(properties[i], properties[i + 1]);
                }
                start();
            }

            protected void after() {
                // Only the store is stopped. The MIDlet and its static state stay for the next
                // class in this JVM.
                stop();
            }
        };
    }

    /** The suite's JAD as the build writes it, with the store's port. */
    private static File jad(File dir) throws IOException {
        // Without a basedir property, suite.mf and suite.jad are read from one folder above the
        // working directory.
        File base = new File(System.getProperty("basedir", ".."));
        File jad = new File(dir, "suite.jad");
        PrintWriter out = new PrintWriter(new FileWriter(jad));
        // suite.mf's lines are written first, then suite.jad's, so both sets of properties end up
        // in one JAD.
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
        // The latch is counted down in finally, so a task that throws still releases the wait.
        // onUi then returns normally and does not rethrow.
        CountDownLatch done = new CountDownLatch(1);
        GameMidlet.getInstance().runOnUi(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        // After ten seconds the test fails instead of hanging.
        if (!done.await(10, TimeUnit.SECONDS)) {
            fail("the UI thread did not run a task");
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s. The condition runs on the test thread and is checked
        // before the deadline.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /**
     * Restarts the phone as a phone does: the MIDlet exits the way its Exit tab ends it, and a new
     * MIDlet starts on the same phone home (record stores and files) in a new class loader, so it
     * begins with fresh static state as in a new VM (this JVM's classes keep the old run). Returns
     * what the static method probe of the class test returns, called in the new class loader once
     * the new MIDlet is launched (the probe waits for what it looks at).
     */
    static Object coldRestart(Class<?> test, String probe) throws Exception {
        // The exit is queued on the UI thread, as the Exit tab does it. The wait goes by the
        // bridge's current MIDlet, not by this loader's GameMidlet.
        GameMidlet.getInstance().runOnUi(() -> GameMidlet.getInstance().handleExit());
        waitFor("the exit", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        java.net.URL[] urls = new java.net.URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // The parent is the system loader's parent, so every classpath class is loaded anew by
        // this loader. That gives the fresh static state.
        ClassLoader loader = new java.net.URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        java.lang.reflect.Method launch = loader.loadClass(MozartPhone.class.getName()).getDeclaredMethod("launch");
        java.lang.reflect.Method method = loader.loadClass(test.getName()).getDeclaredMethod(probe);
        launch.setAccessible(true);
        method.setAccessible(true);
        // The probe is invoked only after launch has run in the new loader, so it sees the new
        // MIDlet.
        launch.invoke(null);
        try {
            return method.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * The item (a widget taking taps and keys) that shows this text, or the text itself when it is
     * no item's, in the top window (a popup or dialog, else the page's), the footer or the page;
     * null if none shows it.
     */
    static BaseWidget find(final String text) {
        // A one-element array, because the lambda can only write through an effectively final
        // local.
        final BaseWidget[] found = new BaseWidget[1];
        try {
            onUi(() -> {
                GameMidlet midlet = GameMidlet.getInstance();
                // Searched in order: top layer, soft keys, page. The first window that yields any
                // match wins, even a bare text over an item in a later window.
                BaseWidget[] windows = {midlet.getTopLayer(), midlet.getSoftKeys(), midlet.gameLoop};
                for (int i = 0; i < windows.length && found[0] == null; i++) {
                    found[0] = windows[i] != null ? find(windows[i], text) : null;
                }
            });
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return found[0];
    }

    /** The first shown text of w's tree that is an item's, else the first shown text, else null. */
    private static BaseWidget find(BaseWidget w, String text) {
        BaseWidget bare = null;
        // A hidden widget's whole subtree is skipped.
        if (!w.hidden) {
            if (w instanceof TextElement && text.equals(((TextElement) w).getString())) {
                // Climbs from the matching text to its nearest Actionable ancestor. A label inside
                // a button yields the button.
                for (BaseWidget item = w; item != null; item = item.parent) {
                    if (item instanceof Actionable) {
                        return item;
                    }
                }
                bare = w;
            }
            for (int i = 0; i < w.childCount; i++) {
                BaseWidget item = find(w.children[i], text);
                // An item anywhere in the subtree beats a bare text found earlier. A bare text is
                // kept only while no item matches.
                if (item instanceof Actionable) {
                    return item;
                } else if (bare == null) {
                    bare = item;
                }
            }
        }
        return bare;
    }

    /** The first widget of w's tree (w first) that p takes, or null. */
    static BaseWidget find(BaseWidget w, Predicate<BaseWidget> p) {
        // Pre-order: w first, then its children in index order. Unlike the text search, hidden
        // widgets are not skipped.
        if (p.test(w)) {
            return w;
        }
        for (int i = 0; i < w.childCount; i++) {
            BaseWidget found = find(w.children[i], p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the widgets of w's tree that p takes to found, in order. */
    static void collect(BaseWidget w, Predicate<BaseWidget> p, List<BaseWidget> found) {
        if (p.test(w)) {
            found.add(w);
        }
        for (int i = 0; i < w.childCount; i++) {
            collect(w.children[i], p, found);
        }
    }

    /** The texts shown in w's tree, in order. */
    static List<String> texts(BaseWidget w) {
        List<BaseWidget> found = new ArrayList<BaseWidget>();
        // Only MarqueeText and WrappedText count as shown text. Null and empty strings are
        // dropped.
        collect(w, x -> x instanceof MarqueeText || x instanceof WrappedText, found);
        List<String> texts = new ArrayList<String>();
        for (BaseWidget x : found) {
            String text = x instanceof MarqueeText ? ((MarqueeText) x).text : ((WrappedText) x).text;
            if (text != null && text.length() > 0) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Taps the middle of the item that shows this text, and lets the UI take the tap. */
    static void tap(String text) throws Exception {
        BaseWidget item = find(text);
        if (item == null) {
            fail("nothing shows " + text);
        }
        tap(item);
    }

    /**
     * Taps the middle of a widget where the screen shows it, once it stands still there (not
     * sliding in with its page or popup), and waits until the UI has taken the tap.
     */
    static void tap(BaseWidget w) throws Exception {
        // still() comes first because taps sent during a slide-in are dropped.
        still();
        int[] at = where(w);
        // Re-reads every 60 ms until two reads agree, so the tap lands where the widget stopped,
        // not where it passed.
        for (int[] last = null; !java.util.Arrays.equals(at, last); at = where(w)) {
            last = at;
            Thread.sleep(60);
        }
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(at[0], at[1]);
        // Press and release happen at the same point: a tap with no drag.
        display.pointerReleased(at[0], at[1]);
        delivered();
    }

    /** Waits until no page slides in: the screen drops keys and taps until a slide-in ends. */
    static void still() throws Exception {
        // modalDepth is private, so this wait depends on its name. A tap or key sent while it is
        // nonzero is dropped.
        java.lang.reflect.Field modal = GameMidlet.class.getDeclaredField("modalDepth");
        modal.setAccessible(true);
        waitFor("the end of the slide-in", () -> {
            try {
                return modal.getInt(GameMidlet.getInstance()) == 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Presses and lets go of a key once the screen takes keys. */
    static void press(int key) throws Exception {
        still();
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /**
     * Waits until the phone has handed the MIDlet the keys and taps sent so far (it queues them on
     * its own thread) and the MIDlet's UI thread has taken them.
     */
    static void delivered() throws InterruptedException {
        CountDownLatch handed = new CountDownLatch(1);
        // callSerially queues behind the events the phone has already queued, so when it runs they
        // have been handed on.
        Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(handed::countDown);
        if (!handed.await(10, TimeUnit.SECONDS)) {
            fail("the phone did not hand on its events");
        }
        // The empty task waits until the UI thread has run what those events posted.
        onUi(() -> { });
    }

    /** The screen point in the middle of a widget. */
    private static int[] where(BaseWidget w) throws InterruptedException {
        int[] at = new int[2];
        onUi(() -> {
            // Example: x 10 and width 40 give 30. A parent with x 5 and absX 0 then adds 5, giving
            // 35.
            at[0] = w.x + w.width / 2;
            at[1] = w.y + w.height / 2;
            for (BaseWidget p = w.parent; p != null; p = p.parent) {
                at[0] += p.x - p.absX;
                at[1] += p.y - p.absY;
            }
        });
        return at;
    }

    /**
     * Follows the link that the shown page has under this text (scrolled out of sight or not), as
     * the page controller does when the link is chosen.
     */
    static void follow(String text) {
        BaseWidget link = find(text);
        // Only an Actionable with a String payload counts as a link. It is opened directly, so
        // scrolling it into view is not needed.
        if (!(link instanceof Actionable) || !(((Actionable) link).getPayload() instanceof String)) {
            fail("no link " + text);
        }
        Messenger.instance.openUrl((String) ((Actionable) link).getPayload());
    }

    /**
     * Waits for the home page after a start, answering the start-up's question about an upgrade
     * that the store scheduled (Update available) with Later, as the user goes on.
     */
    static void home() throws Exception {
        // Messenger.instance can still be null just after launch, so it is checked first. Either
        // the page or the upgrade question ends this wait.
        waitFor("the home page or the upgrade question", () -> Messenger.instance != null
                && (Messenger.instance.currentPage != null || find("Later") != null));
        if (find("Later") != null) {
            tap("Later");
        }
        waitFor("the home page", () -> Messenger.instance.currentPage != null
                && HOME_PAGE.equals(Messenger.instance.currentPage.url));
        // The empty task lets the UI thread finish what it queued along with the home page.
        onUi(() -> { });
    }

    /** Waits until a page of this type is shown and has slid in (its transition is over). */
    static void waitForPage(final Class<?> type) throws InterruptedException {
        final boolean[] in = new boolean[1];
        waitFor(type.getSimpleName(), () -> {
            try {
                onUi(() -> {
                    BrowserPage page = Messenger.instance.currentPage;
                    BaseWidget view = type.isInstance(page) ? page.getMenuBar().parent : null;
                    // Slid in means the menu bar's parent holds one child and that child sits at x
                    // 0.
                    in[0] = view != null && view.childCount == 1 && view.children[0].x == 0;
                });
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return in[0];
        });
    }

    /** The footer's tab or page command of the action. */
    static Predicate<BaseWidget> command(String action) {
        return w -> w instanceof Actionable && ((Actionable) w).getPayload() instanceof MenuItem
                && action.equals(((MenuItem) ((Actionable) w).getPayload()).action);
    }

    /** Opens the footer's other tabs (the tab bar's overflow) and waits for the one titled so. */
    static void otherTabs(String title) throws Exception {
        Toolbar footer = (Toolbar) GameMidlet.getInstance().getSoftKeys();
        // The footer's last child is taken as the overflow tab.
        tap(footer.getChild(footer.childCount - 1));
        waitFor("the footer's other tabs", () -> find(title) != null);
    }

    /** The store account of the client: the value of the cookie "account" the store gave it. */
    static String account() throws Exception {
        waitFor("a store account", () -> {
            try {
                // null selects the reflective overload; the argument is unused.
                return account(null) != null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return account(null);
    }

    private static String account(Object none) throws ReflectiveOperationException {
        java.lang.reflect.Field cookies = ConnectionManager.class.getDeclaredField("cookies");
        java.lang.reflect.Field value = Cookie.class.getDeclaredField("value");
        cookies.setAccessible(true);
        value.setAccessible(true);
        // Reads cache 1's private cookie list. The first cookie named "account" wins, and there is
        // none until the store sets one, hence the wait above.
        ObjectVector all = (ObjectVector) cookies.get(CacheManager.getOrCreateCache(1));
        for (int i = 0; i < all.count; i++) {
            if ("account".equals(((Cookie) all.get(i)).name)) {
                return (String) value.get(all.get(i));
            }
        }
        return null;
    }
}
