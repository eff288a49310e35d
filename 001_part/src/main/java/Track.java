/*
 * Bundles a title, a Bytes state allocated per instance, and a Java ME media Player.
 */
import javax.microedition.media.Player;

public final class Track {
    public Bytes state;
    public String title = new String();
    /**
     * Stays null after construction, since the constructor only allocates state.
     */
    public Player player;

    public Track() {
        state = new Bytes();
    }
}
