/*
 * Runtime fault carrying a download error code and, when known, an HTTP status, with -1 meaning
 * none was given. Each constructor builds a readable message: codes 5 and 404 with a null last
 * argument give "error code :5, HTTP Status: 404, URL: null".
 */
package unnamed;

public class DownloadException extends RuntimeFault {

    public int errorCode;

    public int httpStatus;

    public DownloadException(int errorCode, String reasonPhrase) {
        super(new StringBuffer().append("error code ").append(errorCode).append(": ").append(reasonPhrase).toString());
        this.errorCode = errorCode;
        httpStatus = -1;
    }

    public DownloadException(int errorCode, int httpStatus, String reasonPhrase) {
        super(new StringBuffer().append("error code :").append(errorCode).append(", HTTP Status: ").append(httpStatus).append(", URL: ").append(reasonPhrase).toString());
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    public DownloadException(int errorCode) {
        super(new StringBuffer().append("error code :").append(errorCode).toString());
        this.errorCode = errorCode;
        httpStatus = -1;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
