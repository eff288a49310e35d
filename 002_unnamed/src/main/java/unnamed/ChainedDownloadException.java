/*
 * An error-code exception that keeps an optional cause and prints both after "Download exception".
 */
package unnamed;

public final class ChainedDownloadException extends ErrorCodeException {
	
	public Exception cause;
	
	public ChainedDownloadException(int code, Exception cause) {
		super(code);
		this.cause = cause;
	}

	public final String toString() {
		String ex = cause != null ? cause.toString() : "";
		return "Download exception " + errorCode + " " + ex;
	}
	
}
