/*
 * Unchecked fault carrying an integer error code, which is built into the message and kept in a
 * public final field.
 */
package unnamed;

public class ErrorCodeException extends RuntimeFault {

    public final int errorCode;

    public ErrorCodeException(final int errorCode)
    {
        super("exception:" + errorCode);
        this.errorCode = errorCode;
    }

    public ErrorCodeException(final int errorCode, final String s) {
        super("exception: " + errorCode + ": " + s);
        this.errorCode = errorCode;
    }

    public final int getErrorCode()
    {
        return errorCode;
    }
}
