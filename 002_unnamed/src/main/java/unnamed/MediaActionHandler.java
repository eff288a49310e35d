/*
 * Maps action strings to playback and volume operations on a media player, a play queue and a
 * key-input dispatcher, all looked up once in the constructor. handleAction reports whether the
 * string was recognised. Toggle and skip-backward choose between the player and the queue based on
 * player state and position. Volume actions are posted as synthetic key presses.
 */
package unnamed;

public final class MediaActionHandler {
    // Runtime components
    private GameMidlet manager;
    private MediaPlayer mediaPlayer;
    private KeyInputHandler volumeControl;
    private PlayQueue playlist;
    /**
     * Decides whether skip-backward, outside the previous-item case, seeks to the start of the
     * current media or asks the queue to resume playback.
     */
    private boolean restartOnPrevious;

    public MediaActionHandler() {
        super();

        AppConfig prefs = AppConfig.getInstance();

        // Setting setmediatime2 overrides
        // setmediatime
        int setmediatime2 = prefs.getInt(
                "player.setmediatime2",
                -1
        );

        // Any value other than -1 wins: for example, 0 gives false and 5 gives true, and
        // player.setmediatime (default true) is then not read.
        if (setmediatime2 != -1) {
            restartOnPrevious = (setmediatime2 != 0);
        } else {
            restartOnPrevious = prefs.getBoolean(
                    "player.setmediatime",
                    true
            );
        }

        this.mediaPlayer = (MediaPlayer) CacheManager.getOrCreateCache(6);
        this.playlist = (PlayQueue) CacheManager.getOrCreateCache(5);
        this.manager = GameMidlet.getInstance();
        this.volumeControl = manager.dispatcher;
    }

    /**
     * Branches compare with ==, so only a String instance identical to these literals matches;
     * unmatched actions return false and change nothing.
     */
    public final boolean handleAction(String action) {
        if (action == "com.altarel.mobile.media.action.play.pause") {
            togglePlay();
        } else if (action == "com.altarel.mobile.media.action.pause") {
            pausePlayback();
        } else if (action == "com.altarel.mobile.media.action.resume") {
            resumePlayback();
        } else if (action == "com.altarel.mobile.media.action.stop") {
            stopPlayback();
        } else if (action == "com.altarel.mobile.media.action.skip.backward") {
            skipBackward();
        } else if (action == "com.altarel.mobile.media.action.skip.forward") {
            skipForward();
        } else if (action == "com.altarel.mobile.media.action.volume.up") {
            volumeUp();
        } else if (action == "com.altarel.mobile.media.action.volume.down") {
            volumeDown();
        } else if (action == "com.altarel.mobile.media.action.volume.up.repeat") {
            volumeUpRepeat();
        } else if (action == "com.altarel.mobile.media.action.volume.down.repeat") {
            volumeDownRepeat();
        } else {
            return false;
        }

        return true;
    }


    // Implementation details


    private void pausePlayback() { mediaPlayer.pause(); }

    private void resumePlayback() { mediaPlayer.resume(); }

    private void togglePlay() {
        // State 2 pauses. State 3 resumes in place only if the player still holds the queue's
        // current item; otherwise the queue restarts playback. State 0 starts from the queue, and
        // any other state does nothing.
        if (mediaPlayer.getState() == 2) {
            mediaPlayer.pause();
        } else if (mediaPlayer.getState() == 3) {
            if (mediaPlayer.getMediaObject() == playlist.getCurrentItem()) {
                mediaPlayer.resume();
            } else {
                playlist.resumePlayback(true);
            }
        } else if (mediaPlayer.getState() == 0) {
            playlist.resumePlayback(true);
        }
    }

    private void stopPlayback() { playlist.stopPlayback(); }

    private void skipForward() {
        if (playlist.hasNext()) {
            playlist.skipNext(true);
        }
    }

    private void skipBackward() {
        // At or below 2000000 units of media time, with an earlier entry available, moves to the
        // previous item; otherwise (for example at 5000000) restarts the current one as
        // restartOnPrevious selects.
        if ((mediaPlayer.getMediaTime() <= 2000000) && playlist.hasPrevious()) {
            playlist.skipPrevious(true);
        } else {
            if (restartOnPrevious) {
                mediaPlayer.requestSeek(0);
            } else {
                playlist.resumePlayback(true);
            }
        }
    }

    /**
     * Volume codes -10001 (up) and -10002 (down) go through the dispatcher; the second argument is
     * true only for the repeat variants.
     */
    private void volumeUp() { this.volumeControl.postKeyPressed(-10001, false, false); }

    private void volumeUpRepeat() { this.volumeControl.postKeyPressed(-10001, true, false); }

    private void volumeDown() { this.volumeControl.postKeyPressed(-10002, false, false); }

    private void volumeDownRepeat() { this.volumeControl.postKeyPressed(-10002, true, false); }

}
