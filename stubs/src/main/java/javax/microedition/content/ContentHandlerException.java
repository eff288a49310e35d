/* Stand-in for the JSR 211 (content handler API) exception, which neither MicroEmulator nor Maven Central has. */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
