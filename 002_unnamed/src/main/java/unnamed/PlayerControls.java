package unnamed;

/**
 * Player controls placed in a page bar. PlayerPageWatcher finds them among the bar's children,
 * shows them only while playback runs on a page that has no progress element of its own, and
 * forwards the media player and player events to them.
 */
public interface PlayerControls {
    /** False when the controls cannot be used on this page; the watcher then looks further. */
    boolean isAvailable();

    /**
     * Hides or shows the controls.
     */
    boolean setHidden(boolean hidden);

    /**
     * False drops the label and leaves the control itself in place.
     */
    void setTitleShown(boolean shown);

    /** MediaPlayer events (600-603) with their data. */
    void handleEvent(int event, Object data, MediaPlayer player);

    /** PlayQueue events, e.g. 1202. */
    void onSpecial(int event);
}
