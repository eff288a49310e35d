/* Stand-in for the JSR 211 (content handler API) class, which neither MicroEmulator nor Maven Central has. */
package javax.microedition.content;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class Invocation {
    public static final int INIT = 1;
    public static final int ACTIVE = 2;

    private final String url;
    private String type;
    private String action;
    private boolean responseRequired = true;
    int status = INIT;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    /**
     * Nothing sets type here, so this gives null, unlike JSR 211's Invocation, which has setType.
     */
    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setResponseRequired(boolean responseRequired) {
        this.responseRequired = responseRequired;
    }

    public Connection open(boolean timeouts) throws IOException {
        return Connector.open(url, Connector.READ, timeouts);
    }
}
