package unnamed;

/**
 * Indicates that the task failed because it needs to be redirected.
 */
public final class RedirectException extends DownloadException {
    /**
     * The location of the redirect.
     */
    public final String target;

    public RedirectException(String target) {
        // Error code 12 marks a redirect failure; the target is also kept for the caller.
        super(12, "Cannot redirect to " + target);
        this.target = target;
    }
}
