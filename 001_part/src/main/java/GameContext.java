/*
 * Holds the shared game state that startGame creates and stores in Board.context; pendingTasks
 * starts empty and grows in steps of 32.
 */
import java.util.Vector;

public final class GameContext {
	public GameScreen activeState;
	public Vector pendingTasks;
	public Node gameScreen;
	public Node menuScreen;
	public Slots playerState;
	public ScrabbleApp midlet;
	public int screenIndex;
    public SoundPlayer soundPlayer;
	public SoundSettings boardView;

	public GameContext() {
		this.pendingTasks = new Vector(0, 32);
	}
}
