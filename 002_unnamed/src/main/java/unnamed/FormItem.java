/*
 * Implements a focusable item that packs its highlight, enabled, background and long-press state
 * into two bit fields and reacts to keys and pointer events. Pointer down turns the background on.
 * When a handler menu is set, it also starts a 500 ms timer whose firing in onFrame shows that
 * menu at the item's centre. Pointer up stops the timer and drops the background unless the item
 * is locked or the menu already opened. Activation, by releasing key code -5 or through the select
 * option, forwards the item's action and command to GameMidlet. Changes go to empty hooks for
 * subclasses and to the parent group and root container.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FormItem extends SizedWidget implements Actionable, FrameListener {
    /**
     * Bit 1 focusable, 4 highlighted (isSelectable), 8 backdrop allowed (isSelectable2), 16
     * locked, 32 set once a long press has opened the handler menu.
     */
    public byte layoutFlags;
    // state info
    public short stateBits;
    /**
     * Number of states, at least 1; setState clamps the state index into 0..stateCount-1.
     */
    public byte stateCount;
    // ui data
    private ObjectVector listeners;
    /**
     * Menu shown on long press; while null, pointer down starts no timer.
     */
    private Menu handler;
    /**
     * Pending long-press timer, non-null only between startTimer and stopTimer, so at most one is
     * posted at a time.
     */
    private TimedEntry timer;
    /**
     * Two 4-bit spacing values: the high nibble applies while highlighted, the low nibble
     * otherwise.
     */
    public byte spacing;
    // management data
    public String action;
    public KeyValueMatcher command;
    public Object data;
    public Painter backdrop;
    public FormItem() {
        this(1, 0);
    }
    public FormItem(int states, int initialState) {
        // A states value below 1 becomes 1, so FormItem() has the single state 0.
        this.stateCount = (byte) Math.max(states, 1);
        // stateBits keeps the state index in its low nibble, 256 for painting the background and
        // 512 for disabled; the initial state is masked to 4 bits but not clamped to stateCount.
        this.stateBits = (short) (initialState & 15);
        // New items start focusable with backdrop painting allowed.
        this.layoutFlags |= 1;
        this.layoutFlags |= 8;
        // -112 is 0x90 as a byte and OR 1 makes 0x91, so the default spacing is 9 when highlighted
        // and 1 otherwise.
        this.spacing = -112;
        this.spacing |= 1;
        ObjectVector created;
        // Initial items from createListeners each go through addListener, so items of the same
        // type (other than 7) replace one another.
        if ((created = this.createListeners()) != null) {
            for(int i = 0, size = created.size(); i < size; ++i) {
                this.addListener((MenuItem)created.get(i));
            }
        }
    }
    /**
     * Same test as isActivatable plus the hidden and zero-size checks.
     */
    public boolean isInteractive() {
        // A hidden flag or a zero width or height makes the item non-interactive before enabled
        // or focusable is checked.
        if (this.hidden || this.width == 0 || this.height == 0) {
            return false;
        }
        if (this.isEnabled() && this.isFocusable2()) {
            return true;
        }
        return false;
    }
    public boolean isSelectable() {
        if ((this.layoutFlags & 4) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Highlights only once; a repeat call while bit 4 is set returns before setHighlight runs
     * again.
     */
    public void onPositionChanged(int position) {
        if ((this.layoutFlags & 4) != 0) {
            return;
        }
        this.layoutFlags |= 4;
        this.setHighlight(true, position);
    }
    /**
     * Reverse of onPositionChanged: clears bit 4 and removes the highlight, or does nothing if the
     * item is not highlighted.
     */
    public void onActivate() {
        if ((this.layoutFlags & 4) == 0) {
            return;
        }
        this.layoutFlags &= ~4;
        this.setHighlight(false, 0);
    }
    public void setHighlight(boolean highlighted, int position) {
        // Position 0 keeps the background unpainted even when highlighted, while the spacing still
        // switches to the highlighted nibble.
        boolean paint = highlighted;
        if (position == 0) {
            paint = false;
        }
        this.setPaintBackground(paint);
        this.onSpacingChanged(this.getSpacing(highlighted));
        // Only a highlighted item whose root is set becomes the key view.
        if (highlighted && this.root != null) {
            this.root.setKeyView((CommandChain)this);
        }
    }
    // upper nibble: spacing when highlighted, lower nibble: otherwise
    public int getSpacing(boolean highlighted) {
        // The byte is sign-extended before >>>, but & 15 keeps only the nibble; for 0x91 this
        // yields 9 highlighted and 1 otherwise.
        if (highlighted) {
            return this.spacing >>> 4 & 15;
        } else {
            return this.spacing >>> 0 & 15;
        }
    }
    public void setSpacing(int value, boolean highlighted) {
        if (this.getSpacing(highlighted) != value) {
            if (highlighted) {
                // Keeps the low nibble and writes the value into the high one.
                this.spacing &= 15;
                this.spacing |= value << 4;
            } else {
                this.spacing &= ~15;
                this.spacing |= value << 0;
            }
            // The new spacing is applied at once only if it belongs to the current highlight
            // state; otherwise setHighlight applies it later.
            if (this.isSelectable() == highlighted) {
                this.onSpacingChanged(value);
            }
        }
    }
    public void onSpacingChanged(int value) {
    }
    public void setHandler(Menu handler) {
        this.handler = handler;
    }
    public void dispatchCommand(Event event) {
        // Key code -5 activates on release, not on press; every other key goes to the superclass.
        if (event.keyCode == -5) {
            if (!event.pressed) {
                this.activate();
            }
        } else {
            super.dispatchCommand(event);
        }
    }
    public boolean handleKey(String key, int code) {
        return false;
    }
    public void setBackground2(Painter painter) {
        if (this.backdrop != painter) {
            this.backdrop = painter;
            this.onBackgroundChanged(painter);
            // A repaint is needed only while the background bit is set, since paintContent draws
            // the backdrop only then.
            if ((this.stateBits & 256) != 0) {
                this.repaint();
            }
        }
    }
    public void onBackgroundChanged(Painter painter) {
    }
    public void paintBackground(Graphics graphics) {
        // Drawn across the full item bounds, and only while layout bit 8 allows it.
        if (this.backdrop != null && (this.layoutFlags & 8) != 0) {
            this.backdrop.paint(graphics, 0, 0, this.width, this.height);
        }
    }
    public void paintContent2(Graphics graphics, Rect clip) {
    }
    public final void paintContent(Graphics graphics, Rect clip) {
        if ((this.stateBits & 256) != 0) {
            this.paintBackground(graphics);
        }
        this.paintContent2(graphics, clip);
    }
    public String getAction() {
        return this.action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public KeyValueMatcher getCommand() {
        return this.command;
    }
    public void setCommand(KeyValueMatcher command) {
        this.command = command;
    }
    public Object getPayload() {
        return this.data;
    }
    public void setData(Object data) {
        this.data = data;
    }
    public void onStateBitsChanged(int bits, int change) {
    }
    public final int getState() {
        return this.stateBits & 15;
    }
    public final void setState(int state) {
        if (state != (this.stateBits & 15)) {
            // Clamps into 0..stateCount-1 and keeps the upper bits, e.g. with 3 states setState(7)
            // stores 2; change code 4 marks a state change.
            this.stateBits = (short)((short)Math.max(Math.min(state, this.stateCount - 1), 0) | (short)(this.stateBits & ~15));
            this.onStateBitsChanged((int) this.stateBits, 4);
            this.repaint();
        }
    }
    public final boolean isEnabled() {
        if ((this.stateBits & 512) == 0) {
            return true;
        }
        return false;
    }
    public void setEnabled(boolean enabled) {
        short bits = this.stateBits;
        if (enabled) {
            bits = (short)(bits & ~512);
        } else {
            // Disabling also clears the background bit, so a pressed look is dropped; change code
            // 2 reports it.
            bits = (short)((short)(bits & ~256) | 512);
        }
        if ((this.stateBits ^ bits) != 0) {
            this.stateBits = bits;
            this.onStateBitsChanged((int) this.stateBits, 2);
            // A highlighted item that becomes disabled reports this through notifyParentOfChange.
            if (this.isSelectable() && !enabled) {
                this.notifyParentOfChange();
            }
            this.repaint();
        }
    }
    public final boolean isFocusable2() {
        if ((this.layoutFlags & 1) != 0) {
            return true;
        }
        return false;
    }
    public final void setFocusable2(boolean focusable) {
        if (focusable) {
            this.layoutFlags |= 1;
        } else {
            this.layoutFlags &= ~1;
        }
    }
    public final boolean isPaintBackground() {
        if ((this.stateBits & 256) != 0) {
            return true;
        }
        return false;
    }
    public final void setPaintBackground(boolean paint) {
        short bits = this.stateBits;
        if (paint) {
            bits = (short)(bits | 256);
        } else {
            bits = (short)(bits & ~256);
        }
        if ((this.stateBits ^ bits) != 0) {
            this.stateBits = bits;
            // Change code 1 marks a background-bit change.
            this.onStateBitsChanged((int) this.stateBits, 1);
            this.repaint();
        }
    }
    public final boolean isLocked() {
        if ((this.layoutFlags & 16) != 0) {
            return true;
        }
        return false;
    }
    public final void setLocked(boolean locked) {
        if (locked) {
            this.layoutFlags |= 16;
        } else {
            this.layoutFlags &= ~16;
        }
    }
    public final boolean isSelectable2() {
        if ((this.layoutFlags & 8) != 0) {
            return true;
        }
        return false;
    }
    public final void setSelectable(boolean selectable) {
        byte flags = this.layoutFlags;
        if (selectable) {
            flags = (byte)(flags | 8);
        } else {
            flags = (byte)(flags & ~8);
        }
        // Repaints only when bit 8 actually changes.
        if ((flags ^ this.layoutFlags) != 0) {
            this.layoutFlags = flags;
            this.repaint();
        }
    }
    public final boolean dispatchCommand(String action, KeyValueMatcher command, Actionable source) {
        return GameMidlet.getInstance().dispatchAction(action, command, source, this);
    }
    public final boolean dispatchCommandTo(KeyValueMatcher command, Actionable source) {
        return GameMidlet.getInstance().dispatchCommand(command, source, this);
    }
    public boolean isActivatable() {
        if (this.isEnabled() && this.isFocusable2()) {
            return true;
        }
        return false;
    }
    public void activate() {
        // A disabled item ignores activation; otherwise its action and command go to GameMidlet
        // with this item as source.
        if (this.isEnabled()) {
            this.dispatchCommand(this.getAction(), this.getCommand(), this);
        }
    }
    public void onBoundsChanged(Point point) {
    }
    public void onPointerEvent(Event event, Point point) {
    }
    public void onRelease() {
    }
    public void onHover(Point point, boolean inside) {
    }
    public void onPointerDrag(Event event, Point point, boolean longPressed) {
    }
    public void handlePointerDown(Event event) {
        if (this.isEnabled() && this.isFocusable2()) {
            // Clears any stale long-press bit before a new press.
            this.layoutFlags &= ~32;
            this.fireEnter();
            this.setPaintBackground(true);
            if (this.handler != null) {
                // Long-press timing runs only when there is a menu to show.
                this.startTimer();
            }
            this.onBoundsChanged(this.convertPointFrom(event.region, null));
            // With the trackpad flag set, onRelease is called right away on press.
            if (Event.isTrackpadFlag()) {
                this.onRelease();
            }
        }
    }
    public final void handlePointerMove(Event event) {
        if (this.isEnabled() && this.isFocusable2()) {
            Point point = this.convertPointFrom(event.region, null);
            // The background follows the pointer: on while inside the screen bounds, off once
            // dragged outside.
            this.setPaintBackground(this.getScreenBounds().containsPoint(point));
            this.onPointerEvent(event, point);
        }
    }
    public final void handlePointerUp(Event event) {
        if (this.isEnabled() && this.isFocusable2()) {
            // Read before stopTimer, which clears bit 32.
            boolean longPressed = (this.layoutFlags & 32) != 0;
            this.stopTimer();
            // A locked item, or one whose long-press menu opened, keeps its background painted.
            if (!this.isLocked() && !longPressed) {
                this.setPaintBackground(false);
            }
            this.fireExit();
            Point point = this.convertPointFrom(event.region, null);
            boolean inside = this.getScreenBounds().containsPoint(point);
            if (Event.isTrackpadFlag() && !longPressed) {
                this.onHover(point, inside);
            }
            this.onPointerDrag(event, point, longPressed);
        }
    }
    public final void handlePointerCancel(Event event) {
        if (this.isEnabled() && this.isFocusable2()) {
            this.stopTimer();
            this.setPaintBackground(false);
            this.fireFocus();
            // A cancel is reported to onPointerDrag as a long press at Point.NONE.
            this.onPointerDrag(event, Point.NONE, true);
        }
    }
    public final void handlePointerHold(Event event) {
        if (this.isEnabled() && this.isFocusable2()) {
            this.convertPointFrom(event.region, null);
            this.getScreenBounds();
            this.onRelease();
        }
    }
    public final void handlePointerFlick(Event event) {
        if (this.isEnabled() && this.isFocusable2()) {
            Point point = this.convertPointFrom(event.region, null);
            Rect bounds = this.getScreenBounds();
            this.onHover(point, bounds.containsPoint(point));
        }
    }
    // long-press timer fired: show the handler menu
    public void onFrame(TimedEntry entry, long time) {
        // Ignores stale timers. stopTimer runs first because it clears bit 32, which is then set
        // so handlePointerUp sees the long press.
        if (entry == this.timer && this.handler != null) {
            this.stopTimer();
            this.layoutFlags |= 32;
            this.invokeHandler(this.handler);
        }
    }
    public Menu wrapHandler(Menu menu) {
        return menu;
    }
    public final void invokeHandler(Menu menu) {
        if (menu != null) {
            // Shown at the item's centre in screen coordinates, e.g. a 40x20 item uses (20, 10);
            // wrapHandler may return a different menu.
            this.wrapHandler(menu).showMenu(this.convertPoint(new Point(this.width / 2, this.height / 2), (BaseWidget)null), 3, this);
        }
    }
    private void startTimer() {
        if (this.timer == null) {
            // 500 ms timer with this item as listener; onFrame matches the entry against this
            // field by identity.
            this.timer = new TimedEntry(500L, this);
            GameMidlet.getInstance().postEvent(this.timer);
        }
    }
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.invalidate();
            this.timer = null;
        }
        // The long-press bit is cleared even when no timer was pending.
        this.layoutFlags &= ~32;
    }
    // fire compatible component events
    public final void fireEnter() {
        // Pointer down reports here via notifyItemAdded, pointer up via notifyRefresh, cancel via
        // notifyItemChanged; without a parent group nothing happens.
        FilterableListScreen group;
        if ((group = this.getParentGroup()) != null) {
            group.notifyItemAdded(this);
        }
    }
    public final void fireExit() {
        FilterableListScreen group;
        if ((group = this.getParentGroup()) != null) {
            group.notifyRefresh();
        }
    }
    public final void fireFocus() {
        FilterableListScreen group;
        if ((group = this.getParentGroup()) != null) {
            group.notifyItemChanged(this);
        }
    }
    public void onChildUpdated(BaseWidget child, int change) {
        // Change codes 2, 3 and 4 are relayed as enter, exit and focus notifications; other codes
        // are ignored.
        switch(change) {
            case 2:
                this.fireEnter();
                break;
            case 3:
                this.fireExit();
                break;
            case 4:
                this.fireFocus();
                break;
            default:
                break;
        }
    }
    public ObjectVector createListeners() {
        return null;
    }
    public ObjectVector getLayoutInfo() {
        return this.listeners;
    }
    // replaces an item of the same type, except type 7, which is always appended
    public final void addListener(MenuItem item) {
        // Searches from the end, so the last item of that type is replaced. A replacement returns
        // early without notifyParent; only an append notifies the root container.
        byte type = item.type;
        MenuItem existing;
        if (this.listeners == null) {
            this.listeners = new ObjectVector();
        }
        if (type != 7) {
            for (int i = this.listeners.count - 1; i >= 0; --i) {
                if ((existing = (MenuItem)this.listeners.get(i)).type == type) {
                    this.listeners.set(i, item);
                    return;
                }
            }
        }
        this.listeners.add(item);
        this.notifyParent();
    }
    public final void notifyParent() {
        BrowserPage page;
        if ((page = this.getRootContainer()) != null) {
            page.notifyChanged();
        }
    }
    public boolean matchesKey(String option, Actionable target) {
        // Compares by reference, so only the identical string instance matches. For the select
        // option, the target's enabled state mirrors this item.
        if ("mobile.browser.select" == option) {
            target.setEnabled(this.isEnabled());
            return true;
        }
        return super.matchesKey(option, target);
    }
    public boolean matchesValue(String option, Actionable target) {
        // The select option activates this item, subject to the enabled check in activate.
        if ("mobile.browser.select" == option) {
            this.activate();
            return true;
        }
        return super.matchesValue(option, target);
    }
    public void onChildAdded(BaseWidget child) {
        super.onChildAdded(child);
        // Adding a child cancels any pending long press.
        this.stopTimer();
    }
    public void onHide() {
        super.onHide();
        // Hiding cancels any pending long press and clears bit 32.
        this.stopTimer();
    }
    public void applyStyleState() {
        super.applyStyleState();
        // The backdrop painted while highlighted is the style's highlight colour or image
        // (inherited). Both spacing nibbles are refreshed from the style, and the one matching
        // the current highlight state is applied immediately.
        this.setBackground2(styleState.getInheritedBorder());
        this.setSpacing(styleState.getAlign(false), false);
        this.setSpacing(styleState.getAlign(true), true);
    }
}
