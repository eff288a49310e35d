/**
 * Holder created with active set, a new Store handler, a two-entry coords array and a one-slot
 * items array left empty.
 */
public final class Slots {
	public boolean active;
	public boolean modified;
	public Store handler;
	public short[] coords;
	public Element[] items;
	
	public Slots() {
		active = true;
		this.handler = new Store();
		this.coords = new short[2];
		this.items = new Element[1];
		for (int i = 0; i < 1; ++i) {
			this.items[i] = null;
		}
	}
}
