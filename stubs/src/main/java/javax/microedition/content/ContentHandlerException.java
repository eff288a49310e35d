/* Stand-in for the JSR 211 (content handler API) exception, which neither MicroEmulator nor Maven Central has. */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public static final int NO_REGISTERED_HANDLER = 1;
    public static final int TYPE_UNKNOWN = 2;

    private final int errorCode;

    public ContentHandlerException(String reason, int errorCode) {
        super(reason);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
