package unnamed;

/**
 * Now-playing bar of a store page (normal or mini). It shows one label per player state (0
 * stopped or paused, 1 loading, 2 playing); a link opens its URL when the bar is activated, and
 * with the transport controls shown the bar carries a play or pause icon and pauses or resumes
 * playback instead. PlayerPageWatcher passes the player events on to it.
 */
public final class PlayerBar extends TitleBarItem implements PlayerControls {
    public boolean showControls;
    private final String[] labels = new String[3];
    private boolean titleShown = true;

    public PlayerBar() {
        super(3, 0);
        // With no player cached the bar keeps the state it was built with; otherwise the label
        // matches a player that is already running.
        MediaPlayer player = (MediaPlayer) CacheManager.peekCache(6);
        if (player != null) {
            setState(stateOf(player.getState()));
        }
    }

    /**
     * Maps player states onto label indexes: 1 and 2 pass through, while 0 and 3 both show label 0
     * (e.g. paused 3 gives 0).
     */
    private static int stateOf(int playerState) {
        // player states: 0 no item, 1 item without player yet, 2 playing, 3 paused
        return playerState == 1 || playerState == 2 ? playerState : 0;
    }

    public final void setLabel(String label, int state) {
        // The state must be 0, 1 or 2, the size of labels; any other value throws.
        labels[state] = label;
        updateTitle();
    }

    /** Only a URL link (type 1) is followed. */
    public final void setLink(Link link) {
        if (link.type == 1) {
            setData(link.url);
        }
    }

    private void updateTitle() {
        // A hidden title and a state with no label set both pass null.
        setTitle(titleShown ? labels[getState()] : null);
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void setTitleShown(boolean shown) {
        titleShown = shown;
        updateTitle();
    }

    public final void handleEvent(int event, Object data, MediaPlayer player) {
        setState(stateOf(player.getState()));
    }

    /** 1202: the player stopped. */
    public final void onSpecial(int event) {
        if (event == 1202) {
            setState(0);
        }
    }

    public final void onStateBitsChanged(int state, int changes) {
        super.onStateBitsChanged(state, changes);
        updateTitle();
    }

    public final void onHide() {
        super.onHide();
        // Icons are set only once: the first time the bar hides with controls on and no icon yet.
        // States 0 and 1 get the play icon and state 2 gets pause.
        if (showControls && !hasIcon()) {
            Bitmap play = ThemeImages.getImage("pad_play", 0);
            setIconSourceAt(play, 0);
            setIconSourceAt(play, 1);
            setIconSourceAt(ThemeImages.getImage("pad_pause", 0), 2);
        }
    }

    public final void activate() {
        if (!isEnabled()) {
            return;
        }
        MediaPlayer player = (MediaPlayer) CacheManager.peekCache(6);
        // Controls act only without a payload and with a cached player. During loading (state 1)
        // the bar does nothing; in every other case the default activation runs.
        if (showControls && getPayload() == null && player != null) {
            if (player.getState() == 2) {
                player.pause();
            } else if (player.getState() == 3) {
                player.resume();
            }
        } else {
            super.activate();
        }
    }
}
