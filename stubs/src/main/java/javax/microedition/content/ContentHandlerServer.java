/* Stand-in for the JSR 211 (content handler API) interface, which neither MicroEmulator nor Maven Central has. */
package javax.microedition.content;

public interface ContentHandlerServer {
    Invocation getRequest(boolean wait);

    boolean finish(Invocation invocation, int status);

    void setListener(RequestListener listener);
}
