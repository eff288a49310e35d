/**
 * Top-level Group of kind 3 whose behaviour depends on the mode passed to it. In any mode other
 * than 1 it only marks itself dirty, and drawing, range and pointer handling go to Group. In mode
 * 1 the constructor builds the game state: frames, scores, layers, pressed keys, a root Frame, an
 * input Board and a menu Node. It then loads or saves setting 4, attaches itself to the active
 * state's graphics and emits opcode 20. Drawing stays off while blocked is set. The first onRange
 * call that arrives with phase 0 clears blocked and emits an opcode.
 */
public final class GameScreen extends Group {
	public int level;
	public boolean paused, muted, over, waiting, started;
	public Board input;
	public Node menu;
	public boolean loaded;
	public boolean ready;
	public byte phase;
	public boolean running, ended, won;
	public int score;
	public int[] scores;
	public int lives;
	public long[] timers;
	public boolean[] pressed;
	public int tickCount;
	public Bytes[] layers;
	public Element focus;
	public GameSprite display;
	public int count;
	public byte mode;
	public int[] order;
	public int selected;
	public boolean locked;
	public Frame root;
	public boolean blocked;
	public Frame[] frames;
	public boolean soundOn;
	public Scroller graphics;
	public boolean dirtyFlag;
	public short[] codes;
	public short[] tiles;
	
	public GameScreen(final int modeVal) {
		super(3);
		this.mode = (byte)modeVal;
		if (modeVal != 1) {
			Board.markDirty((Group)this);
		}
		else {
			Board.markDirty((Group)this);
			this.frames = new Frame[31];
			this.order = new int[32];
			this.scores = new int[9];
			this.layers = new Bytes[3];
			// Gives each of the three layer slots its own Bytes, so no slot is null.
			for (int i = 0; i < this.layers.length; ++i) {
				this.layers[i] = new Bytes();
			}
			this.pressed = new boolean[3];
			final Bytes stream = new Bytes();
			this.root = new Frame(GameSprite.setBytes(Board.toBytes("s").data, stream));
			// -1 marks that no entry of order is selected.
			this.selected = -1;
			this.running = true;
			this.ready = true;
			this.started = true;
			this.level = 0;
			this.loaded = false;
			this.count = 0;
			this.blocked = true;
			this.input = new Board(5);
			Board.clearLevel(this);
			for (int j = 0; j < this.pressed.length; ++j) {
				this.pressed[j] = false;
			}
			this.menu = new Node(this, 2);
			// Setting 4 is applied from storage when a stored value exists; otherwise it is
			// written out through saveSetting.
			if (Board.isStored(Board.stringForKey(4, this))) {
				GameSprite.applySetting(4, this);
			} else {
				Board.saveSetting(4, this);
			}
			// The millisecond clock is truncated to int, so the stored value wraps and can be
			// negative.
			final int now = (int)System.currentTimeMillis();
			Board.context.screenIndex = now;
			Board.attachNode(this, Board.context.activeState.graphics);
			Board.getRegistry().loaded = true;
			Board.emitOpcode(20, this);
		}
	}
	
	@Override
	public final void draw(final DrawableRegion region) {
		// Outside mode 1 this is plain Group drawing; in mode 1, drawBoard draws nothing while
		// blocked is set.
		if (this.mode != 1) {
			super.draw(region);
		} else {
			this.drawBoard(region);
		}
	}
	
	@Override
	public final void onRange(final int messageId, final int ordinal) {
		if (this.mode != 1) {
			super.onRange(messageId, ordinal);
			return;
		}
		// Work is done only while blocked is set and phase is 0. Clearing blocked here means later
		// calls skip this block.
		if (this.blocked) {
			if (this.phase != 0) {
				return;
			}
			// The gate is passed only once.
			this.blocked = false;
			// If the active state matches 240 by 400, an opcode is emitted only when waiting was
			// already set. Otherwise waiting is raised and opcode 14 is emitted.
			if (Board.matchesPosition(240, 400, Board.context.activeState)) {
				if (this.waiting) {
					Board.emitOpcode(this.order[this.selected], this);
					this.waiting = false;
				}
			} else {
				this.waiting = true;
				Board.emitOpcode(14, this);
			}
		}
	}
	
	@Override
	public final Element hitTest(final short x, final short y) {
		return this.hitTestBase(x, y);
	}
	
	@Override
	public final boolean handlePointer(final Element source, final int action,
			final int index) {
		if (this.mode != 1) {
			return super.handlePointer(source, action, index);
		}
		return this.handleGameKey(source, action, index);
	}
	
	private void drawBoard(final DrawableRegion region) {
		if (!this.blocked) {
			super.draw(region);
		}
	}
	
	private Element hitTestBase(final short x, final short y) {
		return super.hitTest(x, y);
	}
	
	private boolean handleGameKey(final Element source, final int action,
			final int index) {
		// Action -49 refreshes the scene and counts as handled. All other actions fall through to
		// Group's pointer handling.
		if (action == -49) {
			Board.updateScene();
			return true;
		}
		return super.handlePointer(source, action, index);
	}
}
