/**
 * Abstract screen element that holds its position, size, focus flags, the next element in a chain
 * and an owning Group. onToggle works on numbered messages in two directions. When configure is
 * set, it reads values from the Synth's samples and applies them to this element through Board or
 * GameSprite. Otherwise it writes this element's own values back into those samples. Ids it does
 * not handle go to Listener. hitTest, handlePointer and handleCommand give base answers that
 * subclasses override, and each subclass must supply draw.
 */
public abstract class Element extends Listener {
	public short width, height;
	public boolean focusable;
	public short x, y;
	/**
	 * Link to the following element; Group.setShown walks its children through this field.
	 */
	public Element next;
	/**
	 * While true, hitTest never reports this element; a new Element starts with it set.
	 */
	public boolean passThrough;
	public Group owner;
	
	public Element() {
		this.focusable = true;
		this.passThrough = true;
	}
	
	/**
	 * In the configure branch, samples[4] and samples[5] are added to samples[0] and samples[1]
	 * only when sound.mode is nonzero. Ids that reach a default in either branch fall through to
	 * Listener.onToggle.
	 */
	public void onToggle(final int messageId, final boolean configure, final Synth sound) {
		if (configure) {
			switch (messageId) {
				default: {
					break;
				}

				case 4: {
					final short[] rect = Board.getBounds(sound);
					Board.setRect(rect[0], rect[1], rect[2], rect[3], this);
					return;
				}

				case 2: {
					// Example: mode 1 with samples[0] 10 and samples[4] 5 gives x 15, while mode 0
					// gives 10. The sum is cast to short, so it wraps past 32767.
					final short x = (short)((sound.mode != 0)
							? (sound.samples[0] + sound.samples[4])
									: sound.samples[0]);
					final short y = (short)((sound.mode != 0)
							? (sound.samples[1] + sound.samples[5])
									: sound.samples[1]);
					Board.setOffset(x, y, this);
					return;
				}

				case 5: {
					final int value = (sound.mode != 0)
							? (sound.samples[0] + sound.samples[4])
									: sound.samples[0];
					// Only the low bit decides, so a value of 3 passes true and a value of 2
					// passes false.
					final boolean on = (value & 0x1) != 0x0;
					Board.setSelected(on, this);
					return;
				}

				case 1: {
					final short x = (short)((sound.mode != 0)
							? (sound.samples[0] + sound.samples[4])
									: sound.samples[0]);
					final short y = (short)((sound.mode != 0)
							? (sound.samples[1] + sound.samples[5])
									: sound.samples[1]);
					GameSprite.placeAt(x, y, this);
					return;
				}

				case 3: {
					final short w = (short)((sound.mode != 0)
							? (sound.samples[0] + sound.samples[4])
									: sound.samples[0]);
					final short h = (short)((sound.mode != 0)
							? (sound.samples[1] + sound.samples[5])
									: sound.samples[1]);
					// Resizes about the current centre: with x 100, width 40 and a new w of 20, x2
					// is 100 + 20 - 10 = 110.
					final short x2 = (short)(this.x + (this.width >> 1) - (w >> 1));
					final short y2 = (short)(this.y + (this.height >> 1) - (h >> 1));
					Board.setRect(x2, y2, w, h, this);
					return;
				}
			}
		} else {
			switch (messageId) {
				default: {
					break;
				}

				case 4: {
					Board.setBoundsArray(this.x, this.y, this.width,
							this.height, sound);
					return;
				}

				// Ids 2 and 3 both report the size in samples[4] and samples[5]; id 1 reports the
				// position in the same slots.
				case 2:
				case 3: {
					sound.samples[4] = this.width;
					sound.samples[5] = this.height;
					return;
				}

				case 5: {
					// Reports the focusable flag as 1 or 0.
					final int value = this.focusable ? 1 : 0;
					sound.samples[4] = value;
					return;
				}

				case 1: {
					sound.samples[4] = this.x;
					sound.samples[5] = this.y;
					return;
				}
			}
		}
		super.onToggle(messageId, configure, sound);
	}
	
	/**
	 * Gives the element that acts for this one; the base answer is the element itself.
	 */
	public Element resolveTarget() {
		return this;
	}
	
	public Element hitTest(final short x, final short y) {
		Element result = null;
		// The element is hit only while it lets no hit pass through and is focusable, and only when
		// the point lies inside it.
		if (!this.passThrough && this.focusable
				&& GameSprite.containsPoint(x, y, this)) {
			result = this;
		}
		return result;
	}
	
	/**
	 * Base answer is false, meaning the pointer event was not handled here.
	 */
	public boolean handlePointer(final Element source, final int opcode,
			final int depth) {
		return false;
	}
	
	/**
	 * Base answer is false, meaning the command was not handled here.
	 */
	public boolean handleCommand(final Element source, final int commandId,
			final int commandData) {
		return false;
	}
	
	/**
	 * Only losing focus does anything: if this element is the active state's focus,
	 * Board.insertNodes is called with that active state.
	 */
	public void setFocused(final boolean focused) {
		if (!focused) {
			final Element focus = Board.context.activeState.focus;
			if (focus == this) {
				Board.insertNodes((Element)Board.context.activeState,
						Board.context.activeState);
			}
		}
	}
	
	public void onHide() {
	}
	
	public void onShow() {
	}

	public abstract void draw(final DrawableRegion p0);
}
