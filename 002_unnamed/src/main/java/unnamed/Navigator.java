package unnamed;

/**
 * Opens a URL through the application's page controller, for screens that do not hold it.
 */
public final class Navigator {
    /**
     * Goes through the shared Messenger instance, so that instance must be set before any call.
     */
    public static void openUrl(String url) {
        Messenger.instance.openUrl(url);
    }
}
