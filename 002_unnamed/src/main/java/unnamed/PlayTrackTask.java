/*
 * Runs on the UI thread to start one track request. It does nothing while the owner's stall timer
 * is set. Otherwise it clears suppression, arms and posts a timer that resets the owner's playback
 * state, marks the owner as awaiting playback, and opens the track's server URL.
 */
package unnamed;

public final class PlayTrackTask implements Runnable {

   private final Request owner;
   private final MemberInfo track;

   public PlayTrackTask(final Request owner, final MemberInfo track) {
      this.owner = owner;
      this.track = track;
   }

   public void run() {
      if (Request.getStallTimer(owner) != null) {
         return;
      }
      Request.setSuppressed(owner, false);
      final String getUrl = ServerUrls.getLicenseErrorUrl(track.slot, track.position);
      Request.setStallTimer(owner, new TimedEntry(10000L, new FrameListener() {

         public void onFrame(final TimedEntry timer, final long interval) {
            Request.resetPlayback(owner);
         }
      }));
      final GameMidlet midlet = GameMidlet.getInstance();
      midlet.postEvent(Request.getStallTimer(owner));
      Request.setAwaitingPlayback(owner, true);
      Request.getHost(owner).openUrl(getUrl);
   }
}
