package unnamed;

import com.sprintpcs.util.Muglet;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;

public final class ContentUrlHandler extends ContentRegistry implements Committable {
    private final String contentUrlPrefix;
    private Messenger sink;
    private Request request;
    private boolean firstRun = true;

    public ContentUrlHandler() {
        String contentId;
        // If the Content-ID property does not pass StringUtils.isNotEmpty, a fixed default id is
        // used instead.
        if (!StringUtils.isNotEmpty(contentId = ((MIDlet)GameMidlet.getInstance()).getAppProperty("Content-ID"))) {
            contentId = "mU$ik";
        }

        contentUrlPrefix = new StringBuffer().append("ams://").append(contentId).append('?').toString();
        EventBus.getInstance().addListener(this, "mobile.ui.didBecomeActive");
    }

    public final Connection openConnection(Object target) throws IOException {
        throw new IllegalArgumentException();
    }

    public final boolean isSupported(String url) {
        return false;
    }

    public final ObjectVector getHandler(Request request) {
        ObjectVector urls = new ObjectVector(1);
        String url;
        // Testing and clearing firstRun under the lock means only one caller resolves the launch
        // URL; later calls get an empty list.
        synchronized(this) {
            if (!firstRun) {
                return urls;
            }

            firstRun = false;
        }

        if ((url = resolveUrl(request)) != null) {
            urls.add(url);
        }

        return urls;
    }

    private String resolveUrl(Request request) {
        Muglet muglet;
        if ((muglet = Muglet.getMuglet()) != null) {
            String uri = muglet.getURI();
            muglet.getMediaType();
            if (uri == null) {
                return null;
            } else {
                String url;
                if (uri.startsWith("ams:")) {
                    if (!uri.startsWith(contentUrlPrefix)) {
                        return null;
                    }

                    if ((url = uri.substring(contentUrlPrefix.length())).equals("URL=0:NONE")) {
                        return null;
                    }

                    url = new StringBuffer().append("sprint:").append(url).toString();
                } else {
                    url = uri;
                }

                return request.resolveDeepLink(url, (Object)null);
            }
        } else {
            return null;
        }
    }

    public final void registerHandlers(String id, String[] types, String[] suffixes, String[] actions, String[] actionNames, String[][] localizedNames) {
    }

    public final boolean register(Request request, Messenger sink) {
        String url;
        // The non-short-circuit | evaluates both tests, and a null in either argument throws.
        if (request == null | sink == null) {
            throw new NullPointerException();
        } else {
            boolean wasFirstRun;
            // The request and sink are stored and firstRun is consumed under the lock, while the
            // slower resolution runs outside it.
            synchronized(this) {
                this.request = request;
                this.sink = sink;
                wasFirstRun = firstRun;
                firstRun = false;
            }

            if (wasFirstRun && (url = resolveUrl(request)) != null) {
                sink.openUrl(url);
            }

            return true;
        }
    }

    public final void onNotification(String name, Object sender, Object info) {
        // This is a reference comparison, so it matches only when the sender passes the same
        // string instance as the literal.
        if (name == "mobile.ui.didBecomeActive") {
            Request currentRequest;
            Messenger currentSink;
            synchronized(this) {
                // Before register has run, firstRun is re-armed so the next getHandler or register
                // call resolves the launch URL again. After register, every activation resolves
                // and opens the URL here.
                if ((currentRequest = request) == null) {
                    firstRun = true;
                }

                currentSink = sink;
            }

            String url;
            if (currentRequest != null && (url = resolveUrl(currentRequest)) != null) {
                currentSink.openUrl(url);
            }
        }

    }
}
