package unnamed;

import java.io.InputStream;

/**
 * Receiver of what the download queue cannot handle itself: a response that is a page instead of
 * a file, and the errors of the tasks.
 */
public interface ConfigVarConsumer {
    /**
     * Takes a page that came as the answer to a download; ON when it was handled.
     */
    Flag writeStream(InputStream in, String url, String contentType);

    /**
     * Reports a failed task with its error code and the HTTP status (-1 for none).
     */
    void onProgress(DownloadTask task, int errorCode, int status);
}
