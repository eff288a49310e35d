/*
 * Drives the play queue from cache 5 over five tracks rebuilt before every test, recording which
 * list index is current after each skipNext or skipPrevious as a string of digits. Each test sets
 * shuffle and repeat, then starts play at a chosen index; the last test closes cache 6 and reopens
 * it to see the set volume carried over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play queue (PlayQueue, cache 5) under the next and previous keys in the shuffle and repeat
 * modes, and the volume kept by the media player (cache 6).
 */
public class PlayerQueueTest {
    private PlayQueue player;
    private DownloadList queue;

    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
    }

    @Before
    public void fiveTracks() {
        ObjectVector tracks = new ObjectVector();
        for (int i = 0; i < 5; i++) {
            // Tracks t0 to t4 get ids 0 to 4, so a list index is also the digit a run records.
            MemberInfo track = MemberInfo.create("t" + i, "", "", "", "file:///Music/t" + i
                    + ".mp3", "", -1, -1, -1, -1, 1000);
            track.id = i;
            tracks.add(track);
        }
        queue = ElementList.fromStream(tracks);
        player = (PlayQueue) CacheManager.getOrCreateCache(5);
    }

    private int current() {
        return queue.indexOf(player.getCurrentItem());
    }

    /** The tracks the next key reaches, from the current one, until it stops or after n. */
    private String nextRun(int n) {
        // A run begins with the starting index; the loop ends early once skipNext returns false.
        StringBuffer run = new StringBuffer().append(current());
        for (int i = 1; i < n && player.skipNext(true); i++) {
            run.append(current());
        }
        return run.toString();
    }

    private static void assertEveryTrackOnce(String run) {
        // Five characters holding all five digits means each track appears exactly once.
        assertEquals(5, run.length());
        for (int i = 0; i < 5; i++) {
            assertTrue(run, run.indexOf('0' + i) >= 0);
        }
    }

    @Test
    public void shufflePlaysTheChosenTrackFirstThenEachOnceAndRepeatReshuffles() {
        player.setRepeat(false);
        player.setShuffle(true);
        player.play(queue, 2, false);
        // Asking for six steps lets the run show that a sixth skip fails without repeat.
        String run = nextRun(6);
        assertEquals('2', run.charAt(0));
        assertEveryTrackOnce(run);
        assertNotEquals("the rest is never left in order", "20134", run);
        assertFalse(player.skipNext(true));
        assertTrue(player.skipPrevious(true));
        // After the refused skip the fifth track is current, so going back lands on the run's
        // fourth.
        assertEquals(run.charAt(3), '0' + current());

        player.setRepeat(true);
        player.skipNext(true);
        assertTrue(player.skipNext(true));
        assertFalse("no way back past the start while shuffling", player.hasPrevious());
        assertEveryTrackOnce(nextRun(5));
    }

    @Test
    public void repeatWrapsBothWaysAndShuffleOffKeepsTheTrack() {
        player.setShuffle(false);
        player.setRepeat(true);
        player.play(queue, 4, false);
        // Starting at 4 with repeat, next wraps: 4, then 0, then 1.
        assertEquals("401", nextRun(3));
        // From 1, two steps back reach 0 and then wrap to 4.
        assertTrue(player.skipPrevious(true) && player.skipPrevious(true));
        assertEquals(4, current());

        player.setRepeat(false);
        assertFalse(player.skipNext(true));
        player.setShuffle(true);
        player.skipNext(true);
        int shuffledTo = current();
        player.setShuffle(false);
        assertEquals(shuffledTo, current());
        assertTrue(player.skipNext(true));
        assertEquals(shuffledTo + 1, current());
    }

    @Test
    public void shuffleOnAfterAShufflePlayKeepsTheTrack() {
        player.setShuffle(false);
        player.setRepeat(false);
        // The library's shuffle play: the whole queue in a shuffled order.
        player.playQueue(queue, -1, false, true);
        // Skips until the current track's list index differs from its queue position, so the order
        // shown is really shuffled.
        while (current() == player.getPosition() && player.skipNext(true)) {
        }
        int playing = current();
        player.setShuffle(true);
        assertEquals(playing, current());
    }

    @Test
    public void theVolumeSetIsTheNextPlayersVolume() {
        ((MediaPlayer) CacheManager.getOrCreateCache(6)).setVolume(35);
        // The reopened player in cache 6 must read back the volume of 35 set before closing.
        CacheManager.closeCache(6, true);
        assertEquals(35, ((MediaPlayer) CacheManager.getOrCreateCache(6)).getVolume());
    }
}
