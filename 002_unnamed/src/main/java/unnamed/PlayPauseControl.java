package unnamed;

/**
 * Inline preview player for one ringtone: a play or pause icon that plays, pauses and resumes the
 * item through the player and follows the media player's state. Mode 0 puts the icon at the left
 * edge, mode 1 at the right edge.
 */
public final class PlayPauseControl extends TitleBarItem implements EventListener {
    public boolean autoPlay;
    private ItemRecord item;
    private int mode;

    /**
     * State 0 shows the play icon, state 1 (the item is loading or playing) the pause icon.
     */
    public PlayPauseControl() {
        super(2, 0);
        setIconSourceAt(ThemeImages.getImage("pad_play", 0), 0);
        setIconSourceAt(ThemeImages.getImage("pad_pause", 0), 1);
    }

    public final void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public final void setItem(ItemRecord item) {
        this.item = item;
        updateState();
    }

    private static MediaPlayer getMediaPlayer() {
        return (MediaPlayer) CacheManager.getOrCreateCache(6);
    }

    /** The media player's current request is this item's file. */
    private boolean isPlayingItem() {
        return item != null && item.uri != null && item.uri.equals(getMediaPlayer().getContentType());
    }

    private void updateState() {
        int state = getMediaPlayer().getState();
        // Media player states 1 and 2 count as playing. Any other state, or another file in the
        // player, shows the play icon.
        setState(isPlayingItem() && (state == 1 || state == 2) ? 1 : 0);
    }

    /**
     * The preview plays once: repeat and shuffle are cleared for the one-item queue.
     */
    private void play() {
        PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
        player.stopPlayback();
        player.play(ElementList.fromElement(item), 0, false);
        player.setRepeat(false);
        player.setShuffle(false);
        player.resumePlayback(true);
    }

    public final void activate() {
        if (!isEnabled() || item == null) {
            return;
        }
        MediaPlayer mediaPlayer = getMediaPlayer();
        int state = mediaPlayer.getState();
        // Pauses in state 1 or 2 and resumes from state 3. In any other state, or for another
        // file, the preview starts afresh.
        if (isPlayingItem() && (state == 1 || state == 2)) {
            mediaPlayer.pause();
        } else if (isPlayingItem() && state == 3) {
            mediaPlayer.resume();
        } else {
            play();
        }
    }

    /** Ends the preview of this item; the media player reports the stop with event 606. */
    public final void stop() {
        if (isPlayingItem()) {
            ((PlayQueue) CacheManager.getOrCreateCache(5)).stopPlayback();
            getMediaPlayer().stop();
        }
    }

    public final void onHide() {
        super.onHide();
        // Subscribes here and refreshes at once, because events were not received while
        // unsubscribed.
        getMediaPlayer().addListener(this);
        updateState();
        // Auto play starts only when this item is not already the player's request, so a repeated
        // call does not restart it.
        if (autoPlay && item != null && !isPlayingItem()) {
            play();
        }
    }

    public final void onShow() {
        getMediaPlayer().removeListener(this);
        super.onShow();
    }

    /** Media player events come from its own thread. */
    public final void onEvent(int type, Flag flag, Object source, Object value) {
        // The event arguments are ignored; the state is read again on the UI thread.
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                updateState();
            }
        });
    }

    public final void setBounds2(Rect bounds) {
        super.setBounds2(bounds);
        int width = icon.getMinimumWidth();
        int height = icon.getMinimumHeight();
        // The icon keeps its minimum size and is centred vertically. For example, a height of 40
        // with an icon of 24 gives a y offset of 8.
        int x = mode == 0 ? bounds.x : bounds.x + bounds.width - width;
        actionBar.setBounds(x, bounds.y + (bounds.height - height) / 2, width, height);
    }
}
