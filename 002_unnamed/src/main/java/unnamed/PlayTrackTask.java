package unnamed;

public final class PlayTrackTask implements Runnable {

   private final Request owner;
   private final Track track;

   public PlayTrackTask(final Request owner, final Track track) {
      this.owner = owner;
      this.track = track;
   }

   public void run() {
      if (Request.getStallTimer(owner) != null) {
         return;
      }
      Request.setSuppressed(owner, false);
      final String getUrl = ServerUrls.getLicenseErrorUrl(track.slot, track.position);
      Request.setStallTimer(owner, new StallTimer(10000L, new TimerListener() {

         public void onFrame(final StallTimer timer, final long interval) {
            Request.resetPlayback(owner);
         }
      }));
      final AppMidlet midlet = AppMidlet.getInstance();
      midlet.scheduleTimer(Request.getStallTimer(owner));
      Request.setAwaitingPlayback(owner, true);
      Request.getHost(owner).handleAction(getUrl);
   }
}
