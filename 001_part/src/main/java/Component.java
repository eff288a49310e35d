/**
 * Abstract base whose constructor gives each instance its own new Bytes state.
 */
public abstract class Component {
	public Bytes state;
	
	public Component() {
		this.state = new Bytes();
	}
}
