/**
 * Record of execution state: locals, stack pointer, program counter, constants and linked parent
 * and child frames. The Bytes constructor stores a new Bytes built from the source, then has
 * Board.readTable fill the fields from it.
 */
public final class Frame {
	public byte kind;
	public Bytes state;
	public int localCount, argCount, maxLocals;
	public Object[] locals;
	public int sp;
	public int pc;
	public Object[] constants;
	public Frame[] children;
	public Frame parent;
	public short flags;
	public ResourceReader reader;
	public int depth;
	
	public int[] offsets;
	
	public Frame() {
		this.kind = 0;
	}
	
	public Frame(final Bytes source) {
		this.offsets = null;
		this.state = new Bytes(source);
		Board.readTable(this);
	}
}
