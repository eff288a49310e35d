/**
 * Holds two parallel fixed-capacity arrays, Track objects and int positions, both sized
 * Board.bestScore2, plus an int size counter.
 */
public final class Playlist {
    public Track[] tracks = new Track[Board.bestScore2];
    public int[] positions = new int[Board.bestScore2];
    public int size;
}
