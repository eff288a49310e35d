/**
 * Container element with children reachable through firstChild, firstItem and a children array,
 * plus scrolling and optional clipping. A kind chosen at construction picks its behaviour. Kinds 0
 * and 2 route commands to handleSpecialKey, with kind 2 first syncing a tab flag. Kind 1 routes
 * commands to handleSoftKey and sums onRange ordinals, and other kinds fall back to Element. draw
 * shifts the shared DrawableRegion by position minus scroll, draws through GameSprite, then undoes
 * the shift. hitTest moves the point into scrolled child space before asking children. readState
 * fills bounds, scroll, clip and layout from a Frame and attaches the children it reads.
 */
public class Group extends Element {
	public byte kind;
	public boolean dirty;
	public byte flags;
	public Group nextSibling;
	public Element firstItem;
	public int childCount;
	public Group parent;
	public byte layoutMode;
	public int columnIndex, rowIndex, selectedIndex;
	public Group target;
	public Element linked;
	public Element firstChild;
	public Element[] children;
	public short scrollX, scrollY, minWidth;
	public boolean clipped, wrapping;
	public boolean hasLink, wasFocused;
	
	/**
	 * Every kind starts with layoutMode -1. Kind 1 also clears passThrough, so Element.hitTest can
	 * report the group itself. Kind 2 starts with selectedIndex and columnIndex at -1 and flags at
	 * 1.
	 */
	public Group(final int kindVal) {
		kind = (byte)kindVal;
		switch (kindVal) {
			case 2: {
				layoutMode = -1;
				wrapping = true;
				selectedIndex = -1;
				columnIndex = -1;
				flags = 1;
				wrapping = false;
			} break;

			case 1: {
				layoutMode = -1;
				flags = -1;
				passThrough = false;
			} break;

			case 0: {
				layoutMode = -1;
				wrapping = true;
			} break;

			default: {
				layoutMode = -1;
			} break;
		}
	}
	
	@Override
	public final void onToggle(final int messageId, final boolean configure, final Synth sound) {
		applyToggle(messageId, configure, sound);
	}
	
	/**
	 * Message 14 moves the whole group. The old origin is saved before setRect, and the difference
	 * between the new and old origin goes to shiftBy. Example: old x 10 and new rectX 25 give a
	 * shift of 15 on x. Other ids go to Element.onToggle.
	 */
	public final void applyToggle(final int messageId, final boolean configure, final Synth sound) {
		if (configure) {
			switch (messageId) {
				case 14: {
					final short[] rect = Board.getBounds(sound);
					final short rectX = rect[0];
					final short rectY = rect[1];
					final short rectW = rect[2];
					final short rectH = rect[3];
					final short deltaX = this.x;
					final short deltaY = this.y;
					Board.setRect(rectX, rectY, rectW, rectH, this);
					GameSprite.shiftBy((short)(rectX - deltaX), (short)(rectY - deltaY), this);
					return;
				}

				default: {
					super.onToggle(messageId, configure, sound);
				} break;
			}
		} else {
			switch (messageId) {
				case 14: {
					Board.setBoundsArray(this.x, this.y, this.width, this.height,
							sound);
					return;
				}

				default: {
					super.onToggle(messageId, configure, sound);
				} break;
			}
		}
	}
	
	@Override
	public final void setFocused(final boolean enabled) {
		setShown(enabled);
	}
	
	@Override
	public void draw(final DrawableRegion region) {
		// Children are drawn in the group's scrolled space. Position minus scroll is added to the
		// region's offset; for example, x 50 with scrollX 20 adds 30.
		final short shiftX = (short)(this.x - this.scrollX);
		final short shiftY = (short)(this.y - this.scrollY);
		final DrawableRegion drawRegion = region;
		drawRegion.offsetX += shiftX;
		drawRegion.offsetY += shiftY;
		if (this.clipped) {
			final short left = GameSprite.getX(region);
			final short top = Board.getSpan(region);
			final short width = region.width;
			final short height = region.height;
			final short clipX = this.scrollX;
			final short clipY = this.scrollY;
			final short clipW = this.width;
			final short clipH = this.height;
			// Intersects the region's current clip with the group's view rectangle. Example: a
			// region spanning 0 to 100 and a view from 20 to 70 give cX 20 and cW 50.
			final int right = left + width;
			final int right2 = clipX + clipW;
			final int bottom = top + height;
			final int bottom2 = clipY + clipH;
			final int cX = (left > clipX) ? left : clipX;
			final int cY = (top > clipY) ? top : clipY;
			final short cW = (short)(((right < right2) ? right : right2) - cX);
			final short cH = (short)(((bottom < bottom2) ? bottom : bottom2) - cY);
			// An empty intersection draws nothing. Otherwise the earlier clip is restored after
			// drawing, so later drawing is not limited to this group's area.
			if (cW > 0 && cH > 0) {
				GameSprite.clipTo((short)cX, (short)cY, cW, cH,
						region);
				GameSprite.drawNode(region, this);
				GameSprite.clipTo(left, top, width, height, region);
			}
		} else {
			GameSprite.drawNode(region, this);
		}
		final DrawableRegion drawRegion2 = region;
		// The region object is shared with the caller, so the offset is undone here; without this,
		// everything drawn afterwards would be displaced.
		drawRegion2.offsetX += (short)(-shiftX);
		final DrawableRegion drawRegion3 = region;
		drawRegion3.offsetY += (short)(-shiftY);
	}
	
	@Override
	public void onRange(final int messageId, final int ordinal) {
		switch (this.kind) {
			case 1: {
				// Kind 1 adds up ordinals. Once the sum exceeds 150, it notifies the chain with
				// -125 and resets to 0; for example, 100 and then 60 trigger the reset at 160.
				this.selectedIndex += ordinal;
				if (this.selectedIndex > 150) {
					Board.notifyChain(this, -125, 2, this);
					this.selectedIndex = 0;
				}
			} break;

			default: {
				super.onRange(messageId, ordinal);
			} break;
		}
	}
	
	@Override
	public Element hitTest(final short x, final short y) {
		return findChildAt(x, y);
	}
	
	@Override
	public boolean handleCommand(final Element source, final int commandId,
			final int commandData) {
		switch (this.kind) {
			case 2: {
				// For command -124, the first child that contains the source gets its tab flag
				// set, with bit 0x4 of flags as the forward argument, and -104 is sent down the
				// chain. handleSpecialKey still runs afterwards.
				if (-124 == commandId) {
					for (int i = 0; i < this.childCount; ++i) {
						final Element child = (Element)Board.getChildAt(i, this);
						if (Board.containsNode(source, (Element)child)) {
							final boolean forward = (this.flags & 0x4) != 0x0;
							GameSprite.setTabFlag(i, forward, this);
							Board.notifyChain(this, -104, commandData, this);
							break;
						}
					}
				}
				return this.handleSpecialKey(source, commandId, commandData);
			}
			
			case 1: {
				return this.handleSoftKey(source, commandId, commandData);
			}

			case 0: {
				return this.handleSpecialKey(source, commandId, commandData);
			}

			default: {
				return super.handleCommand(source, commandId, commandData);
			}
		}
	}
	
	@Override
	public final Element resolveTarget() {
		Element result = this;
		switch (this.kind) {
			default: {
				result = super.resolveTarget();
			} break;
			case 1: {
				if (this.hasLink && this.linked != null) {
					result = this.linked;
				}
			} break;
			case 2: {
				if (this.selectedIndex != -1) {
					result = this.children[this.selectedIndex].resolveTarget();
				}
			} break;
		}
		return result;
	}

	/**
	 * Children are updated before the group itself. The chain is then notified with -122 and 1 or
	 * 0.
	 */
	public final void setShown(final boolean enabled) {
		for (Element child = this.firstChild; child != null; child = child.next) {
			child.setFocused(enabled);
		}
		super.setFocused(enabled);
		final int i = enabled ? 1 : 0;
		Board.notifyChain(this, -122, i, this);
	}
	
	/**
	 * The stream must hold these items in this order: axis bounds, scrollX, scrollY, the clip
	 * flag, the layout byte, a child count, then that many children. A count of zero or less reads
	 * no children.
	 */
	public final void readState(final Frame source) {
		Board.readAxisBounds(source, (Element)this);
		this.scrollX = GameSprite.readCoord(source);
		this.scrollY = GameSprite.readCoord(source);
		this.clipped = GameSprite.readFlag(source);
		this.layoutMode = Board.readByte(source);
		final short count = GameSprite.readCoord(source);
		for (int i = 0; i < count; ++i) {
			final Element child = (Element)Board.readChild((byte)67, true, false, source);
			Board.attachNode(this, (Element)child);
		}
	}
	
	public final boolean handleSoftKey(final Element source, final int commandId,
			final int commandData) {
		// Commands -121 to -119 with data 5 pass false to setVisibleFlag for -121, and true for
		// -120 and -119.
		if (commandId >= -121 && commandId <= -119 && commandData == 5) {
			final boolean enabled = -121 != commandId;
			Board.setVisibleFlag(enabled, this);
			return true;
		}
		switch (commandId) {
			case -118: {
				Board.hideContainer(this);
				return true;
			}

			case -117: {
				// -117 acts only when both hasLink and wrapping are set, but it counts as handled
				// either way.
				if (this.hasLink && this.wrapping) {
					Board.setVisibleFlag(false, this);
				}
				return true;
			}

			case -116:
			case -115: {
				if (this.hasLink) {
					GameSprite.setChildFocus(true, true, this);
					Board.setVisibleFlag(true, this);
				}
				return true;
			}

			case -114:
			case -113: {
				Board.hideContainer(this);
				return true;
			}

			default: {
				return super.handleCommand(source, commandId, commandData);
			}
		}
	}
	
	public final boolean handleSpecialKey(final Element source, final int commandId,
			final int action) {
		// -107 marks the group dirty and counts as handled. -128 updates both target and
		// nextSibling but returns false, reporting the command as not handled.
		if (commandId == -107) {
			Board.markDirty(this);
			return true;
		}
		if (commandId == -128) {
			if (this.target != null) {
				final boolean enabled = 0 != action;
				GameSprite.setChildFocus(enabled, false, this.target);
				GameSprite.setChildFocus(enabled, false, this.nextSibling);
			}
			return false;
		}
		// For -125, actions 0 and 3 from inside target or nextSibling notify -104. Actions 1 and 2
		// shift focus by +1 for target or -1 for the sibling, unless wasFocused is set. The
		// command then falls through to Element.
		if (commandId == -125) {
			final boolean targetMatch = this.target != null && Board
					.containsNode(source, (Element)this.target);
			final boolean siblingMatch = this.nextSibling != null && Board
					.containsNode(source, (Element)this.nextSibling);
			if ((0 == action || 3 == action)
					&& (targetMatch || siblingMatch)) {
				Board.notifyChain(this, -104, 1, this);
			} else if ((1 == action || 2 == action) && !this.wasFocused) {
				if (targetMatch) {
					GameSprite.shiftFocus(1, this);
				} else if (siblingMatch) {
					GameSprite.shiftFocus(-1, this);
				}
			}
		}
		else if (commandId == -121 || commandId == -120
				|| commandId == -119) {
			// The mapping depends on wrapping. A wrapping group maps action 1 to -1 and action 2
			// to +1; other groups map action 3 to -1 and action 4 to +1. Any other action gives 0.
			int direction = 0;
			if (this.wrapping) {
				if (action == 1) {
					direction = -1;
				} else if (action == 2) {
					direction = 1;
				}
			} else if (action == 3) {
				direction = -1;
			} else if (action == 4) {
				direction = 1;
			}
			if (direction != 0) {
				// A group with no children takes a directional command without doing anything.
				if (this.childCount <= 0) {
					return true;
				}
				if (this.target != null) {
					// With a target, +1 picks target and -1 picks nextSibling. wasFocused records
					// whether the command was -120 or -119, and while it is set, -125 shifts no
					// focus.
					final Group child = (direction == 1) ? this.target
							: this.nextSibling;
					final boolean enabled = -121 != commandId;
					this.wasFocused = enabled;
					Board.setVisibleFlag(enabled, child);
				} else if (-121 == commandId) {
					Board.notifyChain(this, -104, 1, this);
				}
				// Only -119 shifts focus in the chosen direction.
				if (commandId == -119) {
					GameSprite.shiftFocus(direction, this);
				}
				return true;
			}
			boolean handled = false;
			// With no direction, a kind 2 group switches to the first child whose flags equal the
			// action. When bit 0x1 of flags is set, children without a link are skipped. Each
			// entry of children must be a Group here, or the cast fails.
			if (this.kind == 2) {
				boolean skipInvisible = (this.flags & 0x1) != 0x0;
				for (int j = 0; j < this.childCount; ++j) {
					final Group child2 = (Group)this.children[j];
					if ((child2.hasLink || !skipInvisible) && action == child2.flags) {
						Board.switchPage(j, true, true, true, this);
						final boolean enabled = -121 != commandId;
						Board.setVisibleFlag(enabled, child2);
						handled = true;
						break;
					}
				}
			}
			if (handled) {
				return true;
			}
		}
		return super.handleCommand(source, commandId, action);
	}
	
	/**
	 * The point is first checked against the group's own bounds, then moved into child space.
	 * Example: x 60, group x 50 and scrollX 20 give 30. Children are tried from firstItem via
	 * Board.findPrevious, and the first hit wins. If no child is hit, Element.hitTest lets the
	 * group answer for itself.
	 */
	public final Element findChildAt(final short x, final short y) {
		Element found = null;
		if (this.focusable
				&& GameSprite.containsPoint(x, y, (Element)this)) {
			final short localX = (short)(x - this.x + this.scrollX);
			final short localY = (short)(y - this.y + this.scrollY);
			for (Element element = this.firstItem; element != null;
					element = Board
					.findPrevious(element, (Element)this)) {
				found = element.hitTest(localX, localY);
				if (found != null) {
					break;
				}
			}
			if (found == null) {
				found = super.hitTest(x, y);
			}
		}
		return found;
	}
}
