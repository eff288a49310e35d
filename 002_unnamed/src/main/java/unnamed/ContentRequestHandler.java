/*
 * Bridges the app to the JSR 211 content handler registry: it registers the midlet class as a
 * handler, launches URLs through the registry and drains incoming invocation requests. Each
 * pending request is resolved by a Request's resolveDeepLink, and the resolved URL is either
 * opened through a Messenger or collected into an ObjectVector. register stores a Request and
 * target pair under this object's lock and installs this object as the server listener, so later
 * notifications reuse that pair. getHandler instead drains the queue once into a fresh vector.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connection;

public class ContentRequestHandler extends ContentRegistry implements RequestListener {

    /**
     * Looked up by the midlet class name; registration and launches go through it.
     */
    private final Registry registry;

    public Request listener;

    /**
     * processRequests acts on this only when it is a Messenger or an ObjectVector.
     */
    public Object pendingTarget;

    public ContentRequestHandler()
            throws Exception {
        listener = null;
        pendingTarget = null;
        registry = Registry.getRegistry(GameMidlet.getInstance().getClass().getName());
    }

    /**
     * Launches url with the open action and no response wanted. It returns true whenever building
     * and invoking the Invocation throws nothing, whether or not invoke returned true; only a true
     * result triggers refreshAfterRequest.
     */
    public final boolean isSupported(String url) {

        try {
            Invocation inv = new Invocation(url);
            inv.setAction("open");
            inv.setResponseRequired(false);
            if (registry.invoke(inv)) {
                GameMidlet.getInstance().refreshAfterRequest();
            }
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    /**
     * A null result means no server is available, while an empty vector means nothing resolved.
     */
    public final ObjectVector getHandler(Request fixedHandler) {

        ContentHandlerServer server = getServer();
        if (server != null) {
            ObjectVector r = new ObjectVector(1);
            processRequests(server, fixedHandler, r);
            return r;
        } else {
            return null;
        }
    }

    /**
     * locales and names must be both null or both set with equal lengths, else
     * IllegalArgumentException; for example two locales and two name arrays give two
     * ActionNameMaps. Registry errors are swallowed, so a failed registration is silent.
     */
    public final void registerHandlers(String invId, String types[], String suffixes[], String actions[], String locales[], String names[][]) {

        ActionNameMap nm[] = null;
        if (names != null && locales != null) {
            if (locales.length != names.length) {
                throw new IllegalArgumentException();
            }
            nm = new ActionNameMap[names.length];
            for (int i = 0; i < nm.length; i++) {
                nm[i] = new ActionNameMap(actions, names[i], locales[i]);
            }

        } else if (names != null || locales != null) {
            throw new IllegalArgumentException();
        }
        try {
            registry.register(GameMidlet.getInstance().getClass().getName(), types, suffixes, actions, nm, invId, null);
        } catch (Throwable _ex) {
        }
    }

    @Override
    public void invocationRequestNotify(ContentHandlerServer server) {

        Request h;
        Object t;
        // Both fields are read together under the lock so a concurrent register cannot mix a new
        // listener with an old target; processing runs outside the lock.
        synchronized (this) {
            h = listener;
            t = pendingTarget;
        }
        if (h != null && t != null) {
            processRequests(server, h, t);
        }
    }

    private static ContentHandlerServer getServer() {

        try {
            return Registry.getServer(GameMidlet.getInstance().getClass().getName());
        } catch (ContentHandlerException e) {
            return null;
        }
    }

    private static int processRequests(ContentHandlerServer server, Request fixedHandler, Object result) {

        Invocation inv;
        int processed = 0;
        // getRequest(false) does not wait, so the loop ends as soon as the queue is empty.
        while ((inv = server.getRequest(false)) != null) {
            // The status stays 6 when the link does not resolve or any step throws; it becomes 5
            // only after the URL was delivered.
            int status = 6;

            try {
                String rawUrl = inv.getURL();
                inv.getAction();
                inv.getType();

                String resolved = fixedHandler.resolveDeepLink(rawUrl, inv);
                if (resolved != null) {
                    if (result instanceof Messenger) {
                        GameMidlet.getInstance().activate();
                        ((Messenger) result).openUrl(resolved);
                    } else if (result instanceof ObjectVector) {
                        ((ObjectVector) result).add(resolved);
                    }
                    status = 5;
                    processed++;
                }
            } catch (Exception _ex) {
            }

            server.finish(inv, status);
        }
        return processed;
    }

    /**
     * The pair is stored even when no server exists; the result tells whether one was found. A
     * null h clears the server listener.
     */
    public final boolean register(Request h, Messenger t) {

        boolean hasServer = false;
        synchronized (this) {
            listener = h;
            pendingTarget = t;
        }
        ContentHandlerServer server = ContentRequestHandler.getServer();
        if (server != null) {
            server.setListener(h == null ? null : this);
            hasServer = true;
        }
        return hasServer;
    }

    /**
     * args must be an Invocation, else a ClassCastException is thrown.
     */
    public final Connection openConnection(Object args) throws IOException {

        Invocation inv = (Invocation) args;
        return inv.open(true);
    }

}
