package unnamed;

/**
 * Resources of the music client: adds the image sets the framework asks for by id to the
 * generic factory.
 */
public final class NowPlayingCommands extends UiFactory {
    /**
     * -1014 is the badge of a download whose files are all present, -1015 the badge of a failed
     * download (state slots 3 and 5 of a download row).
     */
    public final String getImagesetBasename(int imageType) {
        switch (imageType) {
        case -1014:
            return "download_done";
        case -1015:
            return "download_failed";
        default:
            // Ids other than the two download badges fall through to the generic factory.
            return super.getImagesetBasename(imageType);
        }
    }

    /** -20 and -21 are the size units of the memory page (TitledSizeRow): MB, then GB. */
    public final String getSoftKeyName(int commandIndex) {
        // These ids label size units rather than keys, though they share the soft-key name lookup.
        switch (commandIndex) {
        case -20:
            return "MB";
        case -21:
            return "GB";
        default:
            return super.getSoftKeyName(commandIndex);
        }
    }
}
