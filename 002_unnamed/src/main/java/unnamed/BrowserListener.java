package unnamed;

/**
 * Receiver of what the page parser produces: the start and end of a document, its pages and
 * dialogs, the rn1 requests the document makes (download checks, track list and playlist
 * downloads, licence messages) and the error that ends a parse.
 */
public interface BrowserListener {
    void onParseStart();

    void onParseEnd();

    void onPageStart(Page page, int flags);

    /**
     * onPageStart and onPageComplete bracket one page, and a document can have several pages
     * between onParseStart and onParseEnd.
     */
    void onPageComplete(Page page);

    void showDialog(FramePanel dialog);

    /**
     * A request of the document: an rn1 URL, with the data it carries (or null).
     */
    void request(String url, Object data);

    void onError(ErrorCodeException error);
}
