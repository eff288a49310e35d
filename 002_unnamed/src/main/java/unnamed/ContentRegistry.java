package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Access to the platform's content handler registry, through which the program is launched with
 * a link or a file and registers the types it opens. One implementation is chosen on first use
 * and kept until reset: the JSR 211 registry when the platform has it, else the launch URL of the
 * handset's application manager, else one that supports nothing.
 */
public abstract class ContentRegistry {
    private static ContentRegistry instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized ContentRegistry getInstance() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    /**
     * Drops the chosen registry, so the next getInstance chooses again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    private static ContentRegistry create() {
        // Each probe catches Throwable, because a class the platform lacks can fail with an error
        // as well as an exception, and any failure moves on to the next choice.
        try {
            Class.forName("javax.microedition.content.Registry");
            return new ContentRequestHandler();
        } catch (Throwable e) {
        }
        try {
            // This probes for the handset-specific class behind its launch URL.
            Class.forName("com.sprintpcs.util.Muglet");
            return new ContentUrlHandler();
        } catch (Throwable e) {
        }
        // The fallback used when neither class is present.
        return new StubHandler();
    }

    /**
     * Asks the platform to open the URL with another application; true when one took it.
     */
    public abstract boolean isSupported(String url);

    /**
     * The links the program was launched with, resolved through the request; null when there is
     * no registry to ask.
     */
    public abstract ObjectVector getHandler(Request request);

    public abstract void registerHandlers(String id, String[] types, String[] suffixes,
            String[] actions, String[] locales, String[][] actionNames);

    /**
     * Links that arrive from now on are resolved through the request and handed to the sink.
     */
    public abstract boolean register(Request request, Messenger sink);

    public abstract Connection openConnection(Object target) throws IOException;
}
