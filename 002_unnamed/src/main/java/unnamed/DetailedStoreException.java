/*
 * Error-code exception whose constructors take a database name and detail but pass only code and
 * message on.
 */
package unnamed;

public final class DetailedStoreException
        extends ErrorCodeException {

    public DetailedStoreException(int code, String db, Exception e1, String detail) {

        this(code, db, e1.getMessage(), detail);
    }

    public DetailedStoreException(int code, String db, String message, String detail) {

        super(code, message);

    }
}
