/*
 * Base node of a widget tree drawn with MIDP Graphics: each widget holds its place in the parent's
 * space, the origin and size of its own local space, a growable children array and a short of
 * state bits. insertChild, removeChildAt and setParent keep the root Window, observer
 * registration, show/hide callbacks and style resolver links in step across a subtree. setBounds
 * drives anchor layout of children and a deferred layout pass. Repaint requests are clipped,
 * mapped up the parent chain and queued on the shared WidgetManager, and paintTree draws
 * background, border, content, children and overlay. Style resolvers chain past unstyled
 * ancestors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseWidget extends CommandChain implements ItemListener {
    /**
     * When non-null, getParent returns this instead of parent, so input and commands leave the
     * widget tree's own parent chain.
     */
    public CommandChain delegate;
    /**
     * x and y place the widget in its parent's local space; containsPoint, getBounds and
     * findComponentAt compare against them there.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * absX and absY are the origin of the widget's own local space: its area there is (absX, absY,
     * width, height), and adding x - absX, y - absY maps a local point into the parent's space.
     * paintTree translates by that offset, and repaintArea and the convert methods sum it per
     * ancestor.
     */
    public int absX;
    public int absY;
    /**
     * Number of used slots in children; every loop over children stops at childCount, not at
     * children.length.
     */
    public short childCount;
    public BaseWidget parent;
    public BaseWidget[] children;
    public Painter background;
    public StyleSheet styleSheet;
    /**
     * Non-null only while styleId differs from its initial value; its parent link points to the
     * resolver of the nearest styled ancestor.
     */
    public StyleResolver styleState;
    public Decoration border;
    public boolean hidden = false;
    /**
     * Window the subtree is attached to, copied down by setRootContainer; null makes
     * isHiddenInTree true and turns dispatchEvent, repaintArea and scrollRegion into no-ops.
     */
    public Window root;


    /**
     * Bits used below: 1 anchor-resize children, 2 background enabled, 4 paint overlay, 8 layout
     * requested, 16 layout running, 32 hit transparent, 64 post frame-change events, 0x80 clip to
     * own area, 0x100 pending mark, 0x200 resize propagation running, 0x400 background uses owner
     * frame bounds, 0x800 observer registered with root, 0x1000 hidden by style.
     */
    public short state;

    /**
     * Padding is stored as short; setPadding clamps each side to the short range before narrowing.
     */
    private short paddingTop;
    private short paddingLeft;
    private short paddingBottom;
    private short paddingRight;
    /**
     * The initial value marks a widget without a style of its own: setStyle drops styleState for
     * it, and the style link, refresh and theme methods skip such widgets.
     */
    public int styleId = -805306369;
    /**
     * Read by applyAnchorLayout: 2, 8 and 16 share horizontal growth, 4, 32 and 64 share vertical
     * growth; zero turns anchoring off.
     */
    public byte anchorFlags = 0;

    // Shared result returned by getContentBoundsCached()
    private static Rect tempBounds = new Rect();

    public BaseWidget() {
        // clipsChildren is called from the constructor, so an override runs before any subclass
        // field initializers and sees default values; its result is fixed into bit 0x80 here.
        if (clipsChildren()) {
            state |= 0x80;
        }
    }

    public boolean clipsChildren() {
        return false;
    }

    public int getKind()
    {
        return 0;
    }

    public final boolean isHitTransparent() {
        // Bit 32 makes findComponentAt skip this widget itself, while its children can still be
        // hit.
        if ((state & 32) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setHitTransparent(boolean v) {
        if (v) {
            state |= 32;
        } else {
            state &= ~32;
        }
    }

    public final void dispatchEvent(int type) {
        // A detached widget sends nothing; otherwise this widget and the type go to the screens
        // manager's setEventTarget.
        if (root != null) {
            GameMidlet.getInstance().screens
                    .setEventTarget(this, type);
        }
    }

    public static void dispatchGlobalEvent() {
        // Same call with a null target and type 0.
        GameMidlet.getInstance().screens
                .setEventTarget(null, 0);
    }

    public final boolean isFocusable() {
        if ((state & 2048) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setFocusable(boolean focusable) {
        short newState = state;
        if (focusable) {
            newState |= 2048;
        } else {
            newState &= ~2048;
        }
        // The root's observer list is touched only when the bit actually flips, so repeated calls
        // do not register twice; a detached widget only records the bit and setRootContainer
        // registers it on attach.
        if ((newState ^ state) != 0) {
            state = newState;
            if (root != null) {
                if (focusable) {
                    root.addObserver(this);
                } else {
                    root.removeObserver(this);
                }
            }
        }
    }

    public boolean handleInput(Event event) {
        return false;
    }

    /**
     * Whether a pointer press makes this widget the key view of its window.
     */
    public boolean isActivatable() {
        return false;
    }

    public boolean isOpaque() {
        // Opaque only when the background bit (2) is set and a painter exists; the answer then
        // comes from the painter's isSelectable.
        if ((state & 2) != 0 && background != null) {
            return background.isSelectable();
        } else {
            return false;
        }
    }

    /**
     * A widget that is not attached to a root counts as hidden. Otherwise the result is true as
     * soon as any node in the parent chain has hidden set.
     */
    public final boolean isHiddenInTree() {
        BaseWidget node = this;
        // Only this widget's root is checked; setRootContainer copies root through the whole
        // subtree, so ancestors carry the same value.
        if (root == null) {
            return true;
        } else {
            do {
                if (node.hidden) {
                    return true;
                }
                node = node.parent;
            } while (node != null);
            return false;
        }
    }

    /**
     * A style-hidden widget (0x1000) is always treated as effectively hidden here. Returns true
     * only when the hidden field actually changed.
     */
    public boolean setHidden(boolean hidden) {
        // 0x1000: hidden by style
        boolean effectiveHidden = hidden || (state & 0x1000) != 0;

        // Example: with bit 0x1000 set, setHidden(false) on a shown widget computes
        // effectiveHidden as true and hides it; applyStyleState relies on this.
        if (this.hidden != effectiveHidden) {
            // notifyHidden and notifyShown return early once hidden is true, so notifyHidden must
            // run before the flag is set and notifyShown after it is cleared; repaint likewise
            // queues nothing while hidden is true.
            if (effectiveHidden) {
                // Hide path: clear pending marks and repaint the area it covers in the parent
                // before setting the flag. Show path: repaint while the flag is already false,
                // then mark pending if bit 0x100 is set.
                if (parent != null) {
                    // Callbacks go out only when the parent's chain is visible, so widgets already
                    // under a hidden ancestor are not told again.
                    if (!parent.isHiddenInTree()) {
                        notifyHidden();
                    }
                    clearPending();
                    // getBounds is in the parent's local space, which is the space
                    // parent.repaintRect clips in.
                    parent.repaintRect(getBounds());
                }
                this.hidden = true;
            } else {
                this.hidden = false;
                if (parent != null) {
                    repaint();
                    if (!parent.isHiddenInTree()) {
                        notifyShown();
                    }
                    if ((state & 0x100) != 0) {
                        markPending();
                    }
                }
            }
            if (parent != null) {
                // The parent is told after the flag holds its new value, with index 0 on both
                // paths.
                parent.onChildUpdated(this, 0);
            }
            return true;
        }
        return false;
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * Does nothing when hidden is already true, so subtrees that already count as hidden are
     * skipped. Exceptions thrown by onHide are swallowed so that one failing widget cannot stop
     * the rest of the subtree from being notified.
     */
    public final void notifyHidden() {
        if (hidden) {
            return;
        } else {
            try {
                onHide();
            } catch (Exception ex) {
            }

            // Pre-order: this widget's onHide runs before any child's.
            for (int i = 0; i < childCount; i++) {
                children[i].notifyHidden();
            }
        }
    }

    /**
     * Same hidden check and exception swallowing as notifyHidden, applied to onShow.
     */
    public final void notifyShown() {
        if (hidden) {
            return;
        } else {
            try {
                onShow();
            } catch (Exception ex) {
            }

            for (int i = 0; i < childCount; i++) {
                children[i].notifyShown();
            }
        }
    }

    public final Rect getBounds() {
        // A new Rect in the parent's local space, so callers may change it freely.
        return new Rect(x, y, width, height);
    }

    public final void setLocation(Point location) {
        // The setters compare with current values first, so setBounds with its event, anchor pass
        // and layout runs only on a real change.
        if (location.x != x || location.y != y) {
            setBounds(location.x, location.y, width, height);
        }
    }

    public final void setLocation(int x, int y) {
        if (x != this.x || y != this.y) {
            setBounds(x, y, width, height);
        }
    }

    public final Dimension getSize() {
        return new Dimension(width, height);
    }

    public final void setSize(Dimension size) {
        if (size.width != width || size.height != height) {
            setBounds(x, y, size.width, size.height);
        }
    }

    public final void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            setBounds(x, y, width, height);
        }
    }

    public final void setBounds(Rect bounds) {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void setBounds(int x, int y, int width, int height) {
        // The old size is saved before the fields are overwritten: propagateResize needs it, while
        // each child's applyAnchorLayout reads this widget's new width and height, so the
        // assignments must come first.
        int temp = this.width;
        int temp2 = this.height;
        boolean flag = temp != width || temp2 != height;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // When bit 64 is set the frame-change event is posted on every call, even when nothing
        // changed, since notifyFrameChange posts regardless of its argument.
        notifyFrameChange(flag);
        if (flag) {
            if ((state & 1) != 0) {
                propagateResize(temp, temp2);
            }

            // Layout is requested and run at once only when the size changed; a pure move leaves
            // layout alone.
            requestLayout();
            validateLayout();
        }
    }

    private void notifyFrameChange(boolean sizeChanged) {
        if ((state & 64) != 0) {
            EventBus.getInstance()
                    .notifyListeners("mobile.ui.view.frameChange", null, this);
        }
    }

    public final void setFrameChangeNotify(boolean enabled) {
        if (enabled) {
            state |= 64;
        } else {
            state &= ~64;
        }
    }

    public final Rect getScreenBounds() {
        return new Rect(absX, absY, width, height);
    }

    public final Point getScreenLocation() {
        return new Point(absX, absY);
    }

    public final void setScreenLocation(Point location) {
        if (location.x != absX || location.y != absY) {
            setScreenBounds(location.x, location.y, width, height);
        }
    }

    public final void setScreenLocation(int x, int y) {
        if (x != absX || y != absY) {
            setScreenBounds(x, y, width, height);
        }
    }

    public void setScreenBounds(int x, int y, int width, int height) {
        // Moves the origin of the local space. The origin is always stored, but the size fields,
        // event, anchor pass and layout follow only when the size changed, and nothing here queues
        // a repaint.
        int temp = this.width;
        int temp2 = this.height;
        boolean flag = temp != width || temp2 != height;

        this.absX = x;
        this.absY = y;

        if (flag) {
            this.width = width;
            this.height = height;
            notifyFrameChange(true);

            if ((state & 1) != 0) {
                propagateResize(temp, temp2);
            }

            requestLayout();
            validateLayout();
        }
    }

    public final Padding getPadding() {
        return new Padding(this.paddingTop, this.paddingLeft, this.paddingBottom, this.paddingRight);
    }

    public final void setPadding(Padding padding) {
        if (padding != null) {
            // Each side is clamped before the cast so a large value saturates instead of wrapping:
            // 40000 becomes 32767, -40000 becomes -32768. Null resets all four sides to zero.
            paddingTop = (short) Math.max(Math.min(padding.top, 32767), -32768);
            paddingLeft = (short) Math.max(Math.min(padding.left, 32767), -32768);
            paddingBottom = (short) Math.max(Math.min(padding.bottom, 32767), -32768);
            paddingRight = (short) Math.max(Math.min(padding.right, 32767), -32768);
        } else {
            paddingTop = paddingLeft = paddingBottom = paddingRight = 0;
        }
        // Layout is only requested here; it runs at the next validateLayout, such as the ones in
        // paintTree and findComponentAt.
        requestLayout();
        repaint();
    }

    public final int getInnerWidth() {
        // Border widths use the side bits getInsets shows: 1 top, 8 left, 4 bottom, 2 right.
        // Example: width 100, padding 5 and 5, border 2 and 2 gives 86; a negative result is
        // reported as 0.
        int innerWidth = width - paddingLeft - paddingRight;
        if (border != null) {
            innerWidth -= border.getItemWidth(8) + border.getItemWidth(2);
        }
        return (innerWidth < 0) ? 0 : innerWidth;
    }

    public final int getInnerHeight() {
        int innerHeight = height - paddingTop - paddingBottom;
        if (border != null) {
            innerHeight -= border.getItemWidth(1) + border.getItemWidth(4);
        }
        return (innerHeight < 0) ? 0 : innerHeight;
    }

    /**
     * Unlike getInnerWidth and getContentBounds, these sums are not clamped at zero.
     */
    public final Padding getInsets() {
        int top = paddingTop;
        int left = paddingLeft;
        int bottom = paddingBottom;
        int right = paddingRight;

        if (border != null) {
            top += border.getItemWidth(1);
            left += border.getItemWidth(8);
            bottom += border.getItemWidth(4);
            right += border.getItemWidth(2);
        }
        return new Padding(top, left, bottom, right);
    }

    public final Rect getContentBounds() {
        // Content rectangle measured from 0,0 with padding and border removed on each side; width
        // and height are clamped at 0, while x and y keep the full left and top insets.
        int x = paddingLeft;
        int y = paddingTop;
        int width = this.width - paddingRight - paddingLeft;
        int height = this.height - paddingBottom - paddingTop;

        if (border != null) {
            int left = border.getItemWidth(8);
            int top = border.getItemWidth(1);
            int right = border.getItemWidth(2);
            int bottom = border.getItemWidth(4);

            x += left;
            y += top;
            width -= left + right;
            height -= top + bottom;
        }

        if (width < 0) width = 0;
        if (height < 0) height = 0;

        return new Rect(x, y, width, height);
    }

    /**
     * Same values as getContentBounds without allocating: they are written into the one static
     * Rect shared by all widgets, so the next call on any widget overwrites them and a caller must
     * copy what it keeps.
     */
    public final Rect getContentBoundsCached() {
        int x = paddingLeft;
        int y = paddingTop;
        int width = this.width - paddingRight - paddingLeft;
        int height = this.height - paddingBottom - paddingTop;

        if (border != null) {
            int left = border.getItemWidth(8);
            int top = border.getItemWidth(1);
            int right = border.getItemWidth(2);
            int bottom = border.getItemWidth(4);

            x += left;
            y += top;
            width -= left + right;
            height -= top + bottom;
        }

        if (width < 0) width = 0;
        if (height < 0) height = 0;

        tempBounds.x = x;
        tempBounds.y = y;
        tempBounds.width = width;
        tempBounds.height = height;

        return tempBounds;
    }

    public Dimension constrainSize(Dimension size) {
        return size;
    }

    public void applyDefaultSize() {
        // Size comes from constrainSize applied to 0 by 0; with the base constrainSize that is
        // simply 0 by 0.
        setSize(constrainSize(new Dimension(0, 0)));
    }

    public final ScrollPane getOwnerPanel() {
        // Starts at the parent, so a ScrollPane never finds itself; returns the nearest ScrollPane
        // ancestor or null.
        for (BaseWidget node = parent; node != null; node = node.parent) {
            if (node instanceof ScrollPane) {
                return (ScrollPane) node;
            }
        }
        return null;
    }

    public final ScrollPanel getOwnerFrame() {
        ScrollPane panel = getOwnerPanel();
        if (panel != null) {
            return panel.view;
        }
        return null;
    }

    public final boolean scrollBy(Dimension offset, boolean smooth) {
        ScrollPanel frame = getOwnerFrame();
        if (frame != null) {
            // getScreenLocation returns a new Point, so it can be shifted in place; the frame's
            // origin moves by offset and moveTo's result is returned.
            Point loc = frame.getScreenLocation();
            loc.x += offset.width;
            loc.y += offset.height;
            return frame.moveTo(loc, smooth);
        }
        return false;
    }

    public final boolean scrollTo(Point point, boolean smooth) {
        ScrollPanel frame = getOwnerFrame();
        if (frame != null) {
            // point is in this widget's space and is mapped into the frame's space before moveTo.
            return frame.moveTo(convertPoint(point, frame), smooth);
        }
        return false;
    }

    public final boolean scrollToReveal(Rect target, boolean smooth) {
        ScrollPanel frame = getOwnerFrame();
        if (frame != null) {
            Rect visible = frame.getVisibleRect();
            Point loc = new Point(visible.x, visible.y);
            if (visible.width == 0 && visible.height == 0) {
                return false;
            }
            // Each delta is how far the target sticks out past that edge of the visible rectangle,
            // positive when it does. The smaller-magnitude correction is chosen per axis. Example:
            // visible x 0 width 100, target x 120 width 30: leftDelta -120, rightDelta 50, so x
            // moves by +50 to 50, bringing the target's right edge into view.
            int leftDelta = visible.x - target.x;
            int rightDelta = target.getRight() - visible.getRight();
            int topDelta = visible.y - target.y;
            int bottomDelta = target.getBottom() - visible.getBottom();
            // A product of zero or more means the target is inside on that axis, touches an edge,
            // or overhangs both sides; that axis is then not scrolled.
            if (leftDelta * rightDelta >= 0) {
                leftDelta = rightDelta = 0;
            }
            if (bottomDelta * topDelta >= 0) {
                bottomDelta = topDelta = 0;
            }
            // Example: target x -20 width 30 against visible 0 to 100: leftDelta 20, rightDelta
            // -90, so -20 is chosen and x becomes -20.
            loc.x += Math.abs(leftDelta) < Math.abs(rightDelta) ? -leftDelta : rightDelta;
            loc.y += Math.abs(topDelta) < Math.abs(bottomDelta) ? -topDelta : bottomDelta;
            // Returns true only when a move was requested; moveTo's own result is not used here.
            if (loc.x != visible.x || loc.y != visible.y) {
                frame.moveTo(convertPoint(loc, frame), smooth);
                return true;
            }
            return false;
        }
        return false;
    }

    public final void scrollRegion(Rect area, Dimension offset) {
        // Does nothing for an empty area, a zero offset or a detached widget.
        if (area.isEmpty() || (offset.width == 0 && offset.height == 0)) {
            return;
        } else if (root == null) {
            return;
        } else {
            // area is copied so the caller's Rect is untouched; after the shift it is cut to this
            // widget's local area (absX, absY, width, height).
            Rect rect = new Rect(area);
            rect.translate(offset.width, offset.height);
            rect.intersection(absX, absY, width, height);
            if (rect.isEmpty()) {
                return;
            } else {
                WidgetManager manager = GameMidlet
                        .getInstance().screens;
                Graphics g = root.getGraphics();
                // With a null target the rectangle gets every ancestor's x - absX and y - absY
                // added, the same space repaintArea passes to addDirtyRect.
                rect = convertRect(rect, null);
                // Pixels come from the rectangle shifted back by offset and land on rect; anchor
                // 20 is Graphics.TOP | Graphics.LEFT. Example: offset (0, 10) with destination y
                // 50 copies from y 40.
                g.copyArea(rect.x - offset.width, rect.y - offset.height,
                        rect.width, rect.height,
                        rect.x, rect.y,
                        20);
                // The destination rectangle is then passed to addPendingRect.
                manager.addPendingRect(
                        rect.x, rect.y,
                        rect.width, rect.height);
                return;
            }
        }
    }

    public final boolean hasBackground() {
        if ((state & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void setBackgroundEnabled(boolean enabled) {
        short oldState = state;
        if (enabled) {
            state |= 2;
        } else {
            state &= ~2;
        }
        // Repaints only when bit 2 actually flipped; the other toggles below follow the same
        // pattern.
        if ((oldState ^ state) != 0) {
            repaint();
        }
    }

    /**
     * Bit 0x400 makes paintBackground use the owner frame's area instead of this widget's.
     */
    public final void setUseParentBounds(boolean useParent) {
        short oldState = state;
        if (useParent) {
            state |= 0x400;
        } else {
            state &= ~0x400;
        }
        if ((oldState ^ state) != 0) {
            repaint();
        }
    }

    public void setBackground(Painter background) {
        if (this.background != background) {
            this.background = background;
            // A new painter triggers a repaint only when the background bit is set, since
            // paintTree draws the background only then.
            if (hasBackground()) {
                repaint();
            }
        }
    }

    public final void setBorder(Decoration border) {
        if (this.border != border) {
            this.border = border;
            repaint();
        }
    }

    public final void setPaintsOverlay(boolean hasOverlay) {
        short oldState = this.state;
        if (hasOverlay) {
            this.state |= 4;
        } else {
            this.state &= ~4;
        }
        if ((oldState ^ this.state) != 0) {
            repaint();
        }
    }

    /**
     * Bit 1 makes setBounds and setScreenBounds pass size changes to the children's
     * applyAnchorLayout.
     */
    public final void setNotifyOnResize(boolean notify) {
        if (notify) {
            state |= 1;
        } else {
            state &= ~1;
        }
    }

    public final void setAnchor(int anchorFlags) {
        this.anchorFlags = (byte) anchorFlags;
    }

    public void propagateResize(int oldWidth, int oldHeight) {
        // Bit 512 is set while the children are adjusted, so a nested propagateResize on this same
        // widget during that loop returns at once instead of re-entering.
        if (childCount == 0 || (state & 512) != 0) {
            return;
        } else {
            state |= 512;
            for (int i = 0; i < childCount; i++) {
                children[i].applyAnchorLayout(oldWidth, oldHeight);
            }
            state &= ~512;
            return;
        }
    }

    /**
     * Splits the parent's size change evenly among the set flags of each axis. Example: flags 26
     * (2, 8, 16) and a parent width going from 100 to 130: delta 30 over 3 shares is 10, so width
     * grows by 10 and x moves by 10; the share of flag 16 is not applied to anything. setBounds
     * runs only if some bound changed.
     */
    public final void applyAnchorLayout(int oldWidth, int oldHeight) {
        int newWidth = 0;
        int newHeight = 0;
        Rect bounds = getBounds();
        boolean hasChanges = false;

        // Return immediately if no anchoring flags are set (nothing to do)
        if (anchorFlags == 0) {
            return;
        }

        // If parent exists, use its size as the reference dimensions
        if (parent != null) {
            newWidth = parent.width;
            newHeight = parent.height;
        }

        // Horizontal part
        int horizCount = 0;

        // Without a parent newWidth stays 0, so the delta becomes minus the old width.
        if ((anchorFlags & 2) != 0) {
            horizCount++;
        }

        if ((anchorFlags & 8) != 0) {
            horizCount++;
        }

        if ((anchorFlags & 16) != 0) {
            horizCount++;
        }

        if (horizCount > 0) {
            float deltaWidth = (float) (newWidth - oldWidth);
            float stepWidth = deltaWidth / horizCount;

            if ((anchorFlags & 2) != 0) {
                // The cast truncates toward zero: a delta of -5 over 2 shares gives -2 each, and
                // leftover pixels are dropped.
                bounds.width += (int) stepWidth;
                hasChanges = true;
            }
            if ((anchorFlags & 8) != 0) {
                bounds.x += (int) stepWidth;
                hasChanges = true;
            }
        }

        // Vertical part
        int vertCount = 0;
        // Same split for height: 4 grows height, 32 moves y, 64 only takes a share.
        if ((anchorFlags & 4) != 0) {
            vertCount++;
        }

        if ((anchorFlags & 32) != 0) {
            vertCount++;
        }

        if ((anchorFlags & 64) != 0) {
            vertCount++;
        }

        if (vertCount > 0) {
            float deltaHeight = (float) (newHeight - oldHeight);
            float stepHeight = deltaHeight / vertCount;

            if ((anchorFlags & 4) != 0) {
                bounds.height += (int) stepHeight;
                hasChanges = true;
            }
            if ((anchorFlags & 32) != 0) {
                bounds.y += (int) stepHeight;
                hasChanges = true;
            }
        }

        // setBounds gives the child its own frame event, anchor pass and layout.
        if (hasChanges) {
            setBounds(bounds);
        }
    }

    public void requestLayout() {
        // Requests made while layout() is running (bit 16) are ignored, because validateLayout
        // clears bit 8 when it finishes anyway.
        if ((state & 16) == 0) {
            state |= 8;
        }
    }

    public final void validateLayout() {
        if ((state & 8) != 0) {
            if ((state & 16) == 0) {
                // A zero-sized widget keeps its request in bit 8 and lays out later, once it has a
                // size.
                if (width != 0 && height != 0) {
                    state |= 16;
                    try {
                        layout();
                    } finally {
                        // finally clears both bits even when layout throws, so a failed layout is
                        // not retried until requested again.
                        state &= ~16;
                        state &= ~8;
                    }
                } else {
                    return;
                }
            }
        }
    }

    public void layout() {
    }

    /**
     * Maps a point from this widget's space into component's space. Toward an ancestor, or null
     * for the space above the topmost widget, it walks up adding x - absX; toward a descendant it
     * walks up from that descendant and subtracts; otherwise it goes through findCommonAncestor.
     * Example: child x 10, parent x 5, both absX 0: (2, 0) becomes (12, 0) in the parent and (17,
     * 0) for null. For component == this the same instance comes back.
     */
    public final Point convertPoint(Point point, BaseWidget component) {
        BaseWidget node = this;
        BaseWidget target = component;
        int dx = 0;
        int dy = 0;
        int direction = 1;
        if (component == this) {
            return point;
        } else {
            if (component == null) {
                target = null;
            } else if (component.hasAncestor(this)) {
                node = component;
                target = this;
                direction = -1;
            } else if (!hasAncestor(component)) {
                BaseWidget common = findCommonAncestor(component);
                return common.convertPoint(convertPoint(point, common), component);
            }

            do {
                if (node == null || node == target) {
                    return new Point(point.x + dx * direction, point.y + dy * direction);
                }
                dx += node.x - node.absX;
                dy += node.y - node.absY;
                node = node.parent;
            } while (true);
        }
    }

    /**
     * Inverse of convertPoint: maps a point given in component's space into this widget's space by
     * subtracting the same sums, so (12, 0) in the parent above becomes (2, 0) in the child.
     */
    public final Point convertPointFrom(Point point, BaseWidget component) {
        BaseWidget node = this;
        BaseWidget target = component;
        int dx = 0;
        int dy = 0;
        int direction = 1;
        if (component == this) {
            return point;
        } else {
            if (component == null) {
                target = null;
            } else if (component.hasAncestor(this)) {
                node = component;
                target = this;
                direction = -1;
            } else if (!hasAncestor(component)) {
                BaseWidget common = findCommonAncestor(component);
                Point converted = convertPointFrom(common.convertPointFrom(point, component), common);
                return converted;
            }

            do {
                if (node == null || node == target) {
                    return new Point(point.x - dx * direction, point.y - dy * direction);
                }
                dx += node.x - node.absX;
                dy += node.y - node.absY;
                node = node.parent;
            } while (true);
        }
    }

    /**
     * Moves only the corner as convertPoint does; width and height are kept, and the same instance
     * is returned when component is this.
     */
    public final Rect convertRect(Rect rect, BaseWidget component) {
        BaseWidget node = this;
        BaseWidget target = component;
        int dx = 0;
        int dy = 0;
        int direction = 1;
        if (component == this) {
            return rect;
        } else {
            if (component == null) {
                target = null;
            } else if (component.hasAncestor(this)) {
                node = component;
                target = this;
                direction = -1;
            } else if (!hasAncestor(component)) {
                BaseWidget common = findCommonAncestor(component);
                return common.convertRect(convertRect(rect, common), component);
            }

            do {
                if (node == null || node == target) {
                    return new Rect(rect.x + dx * direction, rect.y + dy * direction, rect.width, rect.height);
                }
                dx += node.x - node.absX;
                dy += node.y - node.absY;
                node = node.parent;
            } while (true);
        }
    }

    /**
     * Queues the whole local area; repaintArea does the clipping and the walk up.
     */
    public final void repaint() {
        repaintArea(absX, absY, width, height);
    }

    /**
     * rect is in this widget's local space.
     */
    public final void repaintRect(Rect rect) {
        repaintArea(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Clipped to this widget's own area. Nothing is queued when the widget is detached, when
     * it is hidden (the field hidden is set, see setHidden), or when a size is zero. The
     * rectangle is then shifted up every ancestor before it is added to the manager.
     */
    public void repaintArea(int x, int y, int width, int height) {
        WidgetManager manager = GameMidlet.getInstance().screens;
        BaseWidget node = this;
        if (root == null) {
            return;
        } else if (hidden) {
            return;
        } else if (this.width == 0) {
            return;
        } else if (this.height == 0) {
            return;
        } else {
            // Example: absX 0, absY 0, size 50 by 20 and a request (40, 10, 30, 30): clamped to x
            // 40 to 50 and y 10 to 20, so a 10 by 10 rectangle at (40, 10) is queued.
            int clampedX = Math.max(x, absX);
            int clampedY = Math.max(y, absY);
            int clampedRight = Math.min(x + width, absX + this.width);
            int clampedBottom = Math.min(y + height, absY + this.height);
            int finalWidth = clampedRight - clampedX;
            int finalHeight = clampedBottom - clampedY;
            int finalX = clampedX;
            int finalY = clampedY;

            if (finalWidth > 0 && finalHeight > 0) {
                // The loop adds x - absX of this widget and every ancestor, topmost included,
                // giving the same space as convertRect with a null target.
                do {
                    if (node == null) {
                        manager.addDirtyRect(finalX, finalY, finalWidth, finalHeight);
                        return;
                    }
                    finalX += node.x - node.absX;
                    finalY += node.y - node.absY;
                    node = node.parent;
                } while (true);
            } else {
                return;
            }
        }
    }

    public void paintBackground(Graphics g, Rect clip) {
        if (background != null) {
            // Painted at 0,0 with the widget's size; with bit 0x400 and an owner frame, the
            // frame's absX, absY, width and height are used instead. clip is not consulted.
            boolean useParentBounds = (state & 0x400) != 0;
            BaseWidget targetComponent = null;
            int backgroundX = 0;
            int backgroundY = 0;
            int backgroundWidth = width;
            int backgroundHeight = height;
            if (useParentBounds && (targetComponent = getOwnerFrame()) != null) {
                backgroundX = targetComponent.absX;
                backgroundY = targetComponent.absY;
                backgroundWidth = targetComponent.width;
                backgroundHeight = targetComponent.height;
            }
            background.paint(g, backgroundX, backgroundY, backgroundWidth, backgroundHeight);
        }
    }

    public void paintBorder(Graphics g, Rect clip) {
        if (border != null) {
            // Drawn over the full widget size at 0,0; paintTree calls it after the background and
            // before content.
            border.paint(g, 0, 0, width, height);
        }
    }

    public void paintContent(Graphics g, Rect clip) {
    }

    public void paintOverlay(Graphics g) {
    }

    private void setRootContainer(Window newRoot) {
        if (root == newRoot) {
            return;
        } else {
            // onRootChanged sees the old root still in the field and the new one as argument; an
            // exception from it is swallowed.
            try {
                onRootChanged(newRoot);
            } catch (Exception ex) {
            }

            if (root != null) {
                // When leaving a root, a key view or pending view inside this subtree (hasAncestor
                // counts this widget too) is reset to the root window, so the window does not keep
                // pointing into a subtree it no longer holds.
                CommandChain oldKeyView = root.keyView;
                BaseWidget oldPendingView = root.pendingView;
                boolean shouldResetKeyView = false;
                if (oldKeyView != null && oldKeyView instanceof BaseWidget && oldKeyView != root && ((BaseWidget) oldKeyView).hasAncestor(this)) {
                    shouldResetKeyView = true;
                }
                if (shouldResetKeyView) {
                    root.setKeyView(root);
                }
                if (oldPendingView != null && oldPendingView.hasAncestor(this)) {
                    root.setPendingView(root);
                }
                // Observer registration moves from the old root to the new one.
                if (isFocusable()) {
                    root.removeObserver(this);
                }
            }

            root = newRoot;
            if (root != null && isFocusable()) {
                root.addObserver(this);
            }
            // Every descendant gets the same new root, recursively.
            for (int i = 0; i < childCount; i++) {
                children[i].setRootContainer(newRoot);
            }
        }
    }

    public final boolean hasAncestor(BaseWidget component) {
        // Counts the widget itself: a.hasAncestor(a) is true.
        BaseWidget node = this;
        do {
            if (node == component) {
                return true;
            }
            node = node.parent;
        } while (node != null);
        return false;
    }

    public final BaseWidget findCommonAncestor(BaseWidget component) {
        // Returns the first node on this widget's chain, itself included, that is also on
        // component's chain; null when they share no tree.
        BaseWidget node = this;
        do {
            if (component.hasAncestor(node)) {
                return node;
            }
            node = node.parent;
        } while (node != null);
        return null;
    }

    public final BaseWidget getChild(int index) {
        return children[index];
    }

    public final void removeAllChildren() {
        if (childCount == 0) {
            return;
        } else {
            // Iterates over a copy because each removeChildAt shifts the children array and lowers
            // childCount.
            BaseWidget[] copy = new BaseWidget[childCount];
            System.arraycopy(children, 0, copy, 0, copy.length);
            for (int i = 0; i < copy.length; i++) {
                removeChild(copy[i]);
            }
        }
    }

    public final void insertChild(BaseWidget widget, int index) {
        if (children == null || childCount == children.length) {
            // Grows to 4 slots first, then doubles (4, 8, 16), copying existing entries.
            int newCapacity = (children == null || children.length == 0) ? 4 : 2 * children.length;
            BaseWidget[] newArray = new BaseWidget[newCapacity];
            if (children != null) {
                System.arraycopy(children, 0, newArray, 0, children.length);
            }
            children = newArray;
        }
        // index must be between 0 and childCount. The tail shifts right by one; the slot pushed
        // off the end is always empty since childCount is below capacity here. Example: capacity 4
        // holding a, b and index 0 gives a, a, b, null before widget fills slot 0.
        if (index < childCount) {
            System.arraycopy(children, index, children, index + 1, children.length - (index + 1));
        }
        children[index] = widget;
        childCount++;
        // setParent runs first, so the child already has its root and style links when onShow
        // reaches it.
        widget.setParent(this);
        // A child attached under a tree that does not count as hidden is told it is shown right
        // away.
        if (!isHiddenInTree()) {
            widget.notifyShown();
        }
    }

    public final void insertChildAfter(BaseWidget widget, BaseWidget existingWidget) {
        int index;
        // A null existingWidget appends at index childCount; one that is not a child throws
        // IllegalArgumentException.
        if (existingWidget != null) {
            index = indexOf(existingWidget);
            if (index == -1) {
                throw new IllegalArgumentException();
            }
        } else {
            index = childCount - 1;
        }
        insertChild(widget, index + 1);
    }

    public final void insertChildBefore(BaseWidget widget, BaseWidget existingWidget) {
        int index;
        if (existingWidget != null) {
            index = indexOf(existingWidget);
            if (index == -1) {
                throw new IllegalArgumentException();
            }
        } else {
            // Null inserts at the front.
            index = 0;
        }
        insertChild(widget, index);
    }

    public final void addChild(BaseWidget widget) {
        insertChild(widget, childCount);
    }

    public void onChildAdded(BaseWidget parent) {
    }

    public void onRootChanged(Window root) {
    }

    public final void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public final void removeChild(BaseWidget widget) {
        int index = indexOf(widget);
        // Removing a widget that is not a child does nothing.
        if (index == -1) {
            return;
        } else {
            removeChildAt(index);
        }
    }

    public final BaseWidget removeChildAt(int index) {
        BaseWidget child = children[index];
        // Pending marks are cleared and onHide is delivered while the child is still attached;
        // setParent(null) then calls cancelTasksFor and clears root across its subtree.
        child.clearPending();
        if (!isHiddenInTree()) {
            child.notifyHidden();
        }
        child.setParent(null);
        System.arraycopy(children, index + 1, children, index, childCount - (index + 1));
        childCount--;
        // The freed last slot is nulled so the array keeps no reference to the removed child.
        children[childCount] = null;
        return child;
    }

    public final int indexOf(BaseWidget widget) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == widget) {
                return i;
            }
        }
        return -1;
    }

    public final boolean hasChild(BaseWidget widget) {
        // Checks only the widget's parent field, not the children array.
        if (widget.parent == this) {
            return true;
        } else {
            return false;
        }
    }

    private void setParent(BaseWidget parent) {
        if (this.parent == parent) {
            return;
        } else {
            try {
                // onChildAdded is called on this widget with the new parent, which is null on
                // removal; exceptions from it are swallowed.
                this.onChildAdded(parent);
            } catch (Exception ex) {

            }

            // cancelTasksFor(this) runs on every parent change, attach or detach.
            FrameRateTimer.getInstance().cancelTasksFor(this);

            // Root is cleared first and then taken from the new parent, so a move between windows
            // passes through a full detach and attach in setRootContainer.
            setRootContainer(null);
            this.parent = parent;
            if (this.parent != null) {
                setRootContainer(this.parent.root);
            }
            if (parent != null) {
                // Style links are rebuilt only on attach: this widget's resolver is pointed at the
                // nearest styled ancestor, descendants are relinked, then the subtree's style is
                // reapplied.
                linkParentStyle();
                linkParentStyles();
                refreshStyle();
            }
            return;
        }
    }

    public void onSelect(Tween widget) {
    }

    public void onSelectFlagged(Tween widget, boolean flagged) {
    }

    public void onSelectValue(Tween widget, Object value) {
    }

    /**
     * Next handler of the input and command chain: the delegate (a page) if set, else the parent.
     */
    public final CommandChain getParent() {
        if (delegate == null) {
            return parent;
        } else {
            return delegate;
        }
    }

    public static UiFactory getThemeManager() {
        // Resources of the running GameMidlet, typed as UiFactory.
        return GameMidlet.getInstance().resources;
    }

    public static boolean isReady() {
        return ScreenLayout.getInstance().isAlternateMode();
    }

    public void onChildUpdated(BaseWidget child, int index) {
    }

    public final BaseWidget findComponentAt(Point point, Event event) {
        // point is in the parent's local space, the same space as x and y; layout is validated
        // first so child bounds are current.
        if (!hidden && width != 0 && height != 0) {
            if (!containsPoint(point)) {
                return null;
            } else {
                validateLayout();
                int dx = point.x - (x - absX);
                int dy = point.y - (y - absY);
                Point localPoint = new Point(dx, dy);
                // Children are tried last to first, the reverse of paint order, so the one drawn
                // on top wins.
                for (int i = childCount - 1; i >= 0; i--) {
                    BaseWidget child = children[i];
                    BaseWidget found = child.findComponentAt(localPoint, event);
                    if (found != null) {
                        return found;
                    }
                }
                // With bit 32 set the widget itself never hits, though its children were still
                // tried above.
                if ((state & 32) == 0) {
                    return this;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public final boolean containsPoint(Point point) {
        // Half-open: x + width and y + height are outside. Example: x 10, width 20 covers 10 to
        // 29.
        if (point.x >= x && point.x < x + width && point.y >= y && point.y < y + height) {
            return true;
        } else {
            return false;
        }
    }

    public final void paintTree(Graphics g, int parentX, int parentY, int parentWidth, int parentHeight, Rect clip) {
        if (!hidden && width != 0 && height != 0) {
            // clip is a scratch Rect shared by the whole traversal. The parent's visible area
            // arrives in the parent's space as four ints, is moved into this widget's space by
            // subtracting x - absX, then cut to (absX, absY, width, height).
            int translateX = x - absX;
            int translateY = y - absY;
            clip.x = parentX - translateX;
            clip.y = parentY - translateY;
            clip.width = parentWidth;
            clip.height = parentHeight;
            boolean intersects = clip.intersection(absX, absY, width, height);
            if (!intersects) {
                return;
            } else {
                int clipX = 0;
                int clipY = 0;
                int clipWidth = 0;
                int clipHeight = 0;
                // The Graphics clip is saved only when bit 0x80 is set and restored at the end.
                boolean shouldClip = (state & 0x80) != 0;
                validateLayout();
                if (shouldClip) {
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipWidth = g.getClipWidth();
                    clipHeight = g.getClipHeight();
                }
                g.translate(translateX, translateY);
                if (shouldClip) {
                    // clipRect comes after translate, so its rectangle is given in this widget's
                    // space.
                    g.clipRect(clip.x, clip.y, clip.width, clip.height);
                }
                if ((state & 2) != 0) {
                    paintBackground(g, clip);
                }
                paintBorder(g, clip);
                paintContent(g, clip);
                // The visible area is kept in locals because each child's paintTree overwrites the
                // shared clip Rect; the copies feed every child and restore clip before
                // paintOverlay.
                int finalX = clip.x;
                int finalY = clip.y;
                int finalWidth = clip.width;
                int finalHeight = clip.height;
                for (int i = 0; i < childCount; i++) {
                    BaseWidget child = children[i];
                    child.paintTree(g, finalX, finalY, finalWidth, finalHeight, clip);
                }
                if ((state & 4) != 0) {
                    clip.x = finalX;
                    clip.y = finalY;
                    clip.width = finalWidth;
                    clip.height = finalHeight;
                    paintOverlay(g);
                }
                g.translate(-translateX, -translateY);

                if (shouldClip) {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    /**
     * The pending bit is stored only where hidden is true. A node where hidden is false clears
     * its own bit and passes the mark down to its children.
     */
    public void markPending() {
        // setHidden re-applies the mark on show when bit 0x100 is set, which pushes it down to
        // children that are still hidden.
        if (!hidden) {
            state &= ~256;
            for (int i = 0; i < childCount; i++) {
                children[i].markPending();
            }
        } else {
            state |= 256;
        }
    }

    /**
     * Clears the bit through the whole subtree regardless of hidden; setHidden and removeChildAt
     * call it before hiding or detaching.
     */
    public void clearPending() {
        state &= ~256;
        for (int i = 0; i < childCount; i++) {
            children[i].clearPending();
        }
    }

    public void handleChange(Bitmap source) {
        onChange(source);
    }

    /**
     * notifyChange calls handleChange, which calls onChange; the base onChange repaints the whole
     * widget.
     */
    public final void notifyChange(Bitmap source) {
        handleChange(source);
    }

    public void onChange(Bitmap source) {
        repaint();
    }

    public static PropertyBag lookupStyle(int styleId) {
        // Rule from the current theme's property sheet.
        ThemeRef themeRef = ThemeManager.getInstance().current;
        return themeRef.properties.getRule(styleId);
    }

    public final PropertyBag getLocalStyle(int styleId) {
        // null when the widget has no StyleSheet of its own.
        if (styleSheet != null) {
            return styleSheet.getRule(styleId);
        } else {
            return null;
        }
    }

    public final void setStyle(int styleId) {
        if (this.styleId != styleId) {
            this.styleId = styleId;
            // Going back to the initial value drops the resolver and relinks children, so their
            // resolvers skip this widget.
            if (styleId == -805306369) {
                styleState = null;
                linkParentStyles();
            }
            if (styleId != -805306369) {
                // A resolver is created only on the first style, linked to the nearest ancestor
                // that has one; a later style change reuses it and keeps its parent link.
                if (styleState == null) {
                    styleState = new StyleResolver();
                    BaseWidget node = parent;
                    do {
                        if (node == null) {
                            break;
                        }
                        if (node.styleState != null) {
                            styleState.parent = node.styleState;
                            break;
                        }
                        node = node.parent;
                    } while (true);
                }

                // fallbackProperties comes from the theme and properties from this widget's
                // StyleSheet, then children are relinked to this resolver.
                styleState.fallbackProperties = lookupStyle(styleId);
                styleState.properties = getLocalStyle(styleId);
                linkParentStyles();
            }
            // onStyleChanged runs before refreshStyle reapplies the subtree's style.
            onStyleChanged(styleId);
            refreshStyle();
        }
    }


    public void onStyleChanged(int newStyleId) {
    }

    public final void setStyleSheet(StyleSheet sheet) {
        // Returns early only when both old and new sheet are null; setting the same non-null sheet
        // again still refreshes.
        if (styleSheet == null && sheet == null) {
            return;
        } else {
            styleSheet = sheet;
            if (styleId != -805306369) {
                PropertyBag bag = sheet != null ? sheet.getRule(styleId) : null;
                styleState.properties = bag;
            }
            refreshStyle();
            return;
        }
    }

    public void applyTheme() {
        // Replaces each styled widget's fallback rule from the current theme across the subtree
        // and applies the resulting states.
        ThemeRef ref = ThemeManager.getInstance().current;
        applyStyleRecursive(ref.properties);
    }

    private void applyStyleRecursive(StyleSheet sheet) {
        if (styleId != -805306369) {
            PropertyBag rule = sheet.getRule(styleId);
            styleState.fallbackProperties = rule;
        }
        // Children are handled before this widget applies its own state, the same bottom-up order
        // as refreshStyle.
        for (int i = 0; i < childCount; i++) {
            children[i].applyStyleRecursive(sheet);
        }
        if (styleId != -805306369) {
            applyStyleState();
        }
    }

    public void applyStyleState() {
        // Resolved insets become padding, getDecoration becomes the border and getBorder the
        // background painter. A painter also turns the background bit on, with bit 0x400 following
        // getFlags() == 1; without a painter the background bit keeps its old value.
        Padding padding = styleState.getInsets();
        setPadding(padding);
        Decoration border = styleState.getDecoration();
        setBorder(border);

        Painter painter = styleState.getBorder();
        if (painter != null) {
            setBackground(painter);
            setBackgroundEnabled(true);
            setUseParentBounds(styleState.getFlags() == 1);
        } else {
            setBackground(null);
            setUseParentBounds(false);
        }

        // Visibility flag from the resolver, true when the property is absent.
        boolean visible = styleState.getBoolean(-2147483597, true);

        if (!visible) {
            state |= 0x1000; // Set hidden bit
            // setHidden(false) on a shown widget hides it here, because bit 0x1000 was just set
            // and setHidden counts it as hidden.
            if (!this.hidden) {
                setHidden(this.hidden);
                return;
            }
        } else {
            // Clearing the bit does not show the widget again; it stays hidden until
            // setHidden(false) is called.
            state &= ~0x1000; // Clear hidden bit
        }
    }

    public final void refreshStyle() {
        // Children first, then this widget; unstyled widgets apply nothing but their subtrees are
        // still walked.
        for (int i = 0; i < childCount; i++) {
            children[i].refreshStyle();
        }
        if (styleId != -805306369) {
            applyStyleState();
        }
    }

    public final void linkParentStyles() {
        // Unstyled children are passed through so their descendants get linked. A styled child is
        // relinked alone: its descendants' nearest styled ancestor is that child or lies below it,
        // so their links do not change.
        for (int i = 0; i < childCount; i++) {
            BaseWidget child = children[i];
            if (child.styleId != -805306369) {
                child.linkParentStyle();
            } else {
                child.linkParentStyles();
            }
        }
    }

    public final void linkParentStyle() {
        // Walks up to the first ancestor with a style and takes its resolver, or null at the top.
        if (styleId == -805306369) {
            return;
        } else {
            StyleResolver parentResolver = null;
            BaseWidget node = parent;
            do {
                if (node == null) {
                    break;
                }
                if (node.styleId != -805306369) {
                    parentResolver = node.styleState;
                    break;
                }
                node = node.parent;
            } while (true);
            styleState.parent = parentResolver;
            return;
        }
    }

    public final StyleResolver createStyleState(StyleResolver parent, int styleId, int defaultStyle) {
        if (styleId == -805306369) {
            return null;
        } else {
            // Builds a resolver without storing it on this widget: the id is repacked by IdCodec
            // from styleId's kind and index with defaultStyle as the third part, and both rules
            // are looked up with that id. The initial styleId value yields null.
            int normalizedStyleId = IdCodec.pack(IdCodec.getKind(styleId), IdCodec.getIndex(styleId), defaultStyle);
            StyleResolver styleResolver = new StyleResolver();
            styleResolver.parent = parent;
            styleResolver.fallbackProperties = lookupStyle(normalizedStyleId);
            styleResolver.properties = getLocalStyle(normalizedStyleId);
            return styleResolver;
        }
    }
}
