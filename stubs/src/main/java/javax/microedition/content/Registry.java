/*
 * Stand-in for the JSR 211 (content handler API) registry, which neither MicroEmulator nor Maven
 * Central has. It keeps the registrations (class, types, suffixes), and invoke() hands an
 * invocation to the registered handler whose URL scheme, suffix or type matches, as pending
 * request of its ContentHandlerServer, notifying the server's listener. A launch invocation for a
 * run is given with the system property content.invocation (a URL): it is pending for the first
 * handler registered. A phone launched through the handset vendor's launch URL (the system
 * property muglet.uri, see com.sprintpcs.util.Muglet) is one without JSR 211: getRegistry fails.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {
    private static final Hashtable REGISTRIES = new Hashtable();
    private static final Hashtable SERVERS = new Hashtable();
    private static String launchUrl = System.getProperty("content.invocation");

    private Registry() {
    }

    public static synchronized Registry getRegistry(String classname) {
        if (System.getProperty("muglet.uri") != null) {
            throw new IllegalStateException("this phone has no JSR 211");
        }
        Registry registry = (Registry) REGISTRIES.get(classname);
        if (registry == null) {
            registry = new Registry();
            REGISTRIES.put(classname, registry);
        }
        return registry;
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        synchronized (Registry.class) {
            Server server = (Server) SERVERS.get(classname);
            if (server == null) {
                throw new ContentHandlerException("No handler registered for " + classname);
            }
            return server;
        }
    }

    /**
     * The actions, action names, id and access list are ignored here, and only a null classname is
     * rejected. JSR 211 keeps the actions and id for matching and checks the class exists.
     */
    public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
            String[] actions, ActionNameMap[] actionnames, String id, String[] accessAllowed)
            throws ContentHandlerException {
        if (classname == null) {
            throw new NullPointerException();
        }
        Server server = new Server(types, suffixes);
        synchronized (Registry.class) {
            SERVERS.put(classname, server);
            if (launchUrl != null) {
                server.put(new Invocation(launchUrl));
                launchUrl = null;
            }
        }
        return server;
    }

    /**
     * A handler is picked only by URL suffix, URL scheme or type, and this always returns false.
     * JSR 211 also finds handlers by ID and checks the action.
     */
    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        Server target = null;
        synchronized (Registry.class) {
            for (java.util.Enumeration e = SERVERS.elements(); e.hasMoreElements() && target == null;) {
                Server server = (Server) e.nextElement();
                if (server.handles(invocation)) {
                    target = server;
                }
            }
        }
        if (target == null) {
            throw new ContentHandlerException("No handler for " + invocation.getURL());
        }
        target.put(invocation);
        return false;
    }

    private static final class Server implements ContentHandlerServer {
        private final String[] types;
        private final String[] suffixes;
        private final Vector pending = new Vector();
        private RequestListener listener;

        Server(String[] types, String[] suffixes) {
            this.types = types == null ? new String[0] : types;
            this.suffixes = suffixes == null ? new String[0] : suffixes;
        }

        /** Types hold content types and URL schemes ("realstore:"); suffixes are file suffixes. */
        boolean handles(Invocation invocation) {
            String url = invocation.getURL();
            for (int i = 0; url != null && i < suffixes.length; i++) {
                if (url.endsWith(suffixes[i])) {
                    return true;
                }
            }
            for (int i = 0; i < types.length; i++) {
                if (types[i].equals(invocation.getType())
                        || types[i].endsWith(":") && url != null && url.startsWith(types[i])) {
                    return true;
                }
            }
            return false;
        }

        void put(Invocation invocation) {
            RequestListener l;
            synchronized (this) {
                invocation.status = Invocation.ACTIVE;
                pending.addElement(invocation);
                l = listener;
                notifyAll();
            }
            if (l != null) {
                l.invocationRequestNotify(this);
            }
        }

        public synchronized Invocation getRequest(boolean wait) {
            while (wait && pending.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (pending.isEmpty()) {
                return null;
            }
            Invocation invocation = (Invocation) pending.elementAt(0);
            pending.removeElementAt(0);
            return invocation;
        }

        /**
         * Any status value is taken here, and false is always returned. JSR 211's finish throws
         * IllegalArgumentException for a status that is not a valid completion status.
         */
        public boolean finish(Invocation invocation, int status) {
            if (invocation.status != Invocation.ACTIVE) {
                throw new IllegalStateException();
            }
            invocation.status = status;
            return false;
        }

        public void setListener(RequestListener listener) {
            boolean waiting;
            synchronized (this) {
                this.listener = listener;
                waiting = !pending.isEmpty();
            }
            if (listener != null && waiting) {
                listener.invocationRequestNotify(this);
            }
        }
    }
}
