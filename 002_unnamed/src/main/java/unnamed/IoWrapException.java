package unnamed;

import java.io.IOException;

// IOException used for wrapping another exception;
// the original exception is not kept
public final class IoWrapException extends IOException {
    /**
     * The cause is dropped, so the resulting message and stack trace carry nothing from it.
     */
    public IoWrapException(Exception originalException) {
        super();
    }

}
