/*
 * Runs the application as a MIDlet: the first startApp builds the engine with this MIDlet's
 * Display and calls start on it as a ResourceLoader, and each startApp then resumes it. pauseApp
 * pauses it, and destroyApp saves record 0, releases resources and drops the engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftUNOG extends MIDlet {

    public GloftUNOG() {
        // Publishes this MIDlet in the static instance field as soon as it is constructed.
        instance = this;
    }

    private static GameEngine engine = null;
    public static GloftUNOG instance = null;

    public final void startApp() {
        if (engine == null) {
            engine = new GameEngine(this, Display.getDisplay(this));
            ((ResourceLoader) engine).start();
        }
        engine.resume();
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void destroyApp(boolean condition) {
        if (engine != null) {
            GameEngine.saveRecord(0, GameEngine.recordData, GameEngine.recordSize);
            ResourceLoader.releaseAll();
            // The phone may keep the classes loaded: the next start makes a new engine.
            engine = null;
        }
    }
}
