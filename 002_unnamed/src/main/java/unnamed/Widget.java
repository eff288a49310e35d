/*
 * A control that keeps a clamped state index and several flag bits, highlights its background
 * while pressed, and turns key or pointer input into an action dispatched through GameMidlet.
 * stateFlags holds the state in its low 4 bits, 256 for a shown highlight and 512 for disabled.
 * flags4 holds 1 for selectable, 2 for attached and 8 for suppressed. eventMask bit 1 tracks the
 * press highlight, bit 2 notifies the parent and bit 4 allows background painting. Each pointer
 * handler does nothing unless the widget is enabled and attached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A View subclass that acts as an interactive button/control.
// Handles input (tap, drag, keyboard), dispatches actions,
// and manages whether it can be selected for action targets.
public class Widget extends BaseWidget implements Actionable {

    /// Background painter for the control
    public Painter background2;

    /**
     * The number of states, at least 1; setState clamps into 0..maxState-1.
     */
    public byte maxState;
    public short stateFlags;

    public short eventMask;

    public String action;
    public KeyValueMatcher target;
    public Object data;
    public byte flags4;
    /**
     * The key code that activates the widget in handleInput; 0 means none.
     */
    public int code;

    public Widget() {
        this(1, 0);
    }

    public Widget(int stateCount, int initialState) {
        // The initial state is only masked to 4 bits, not clamped, so Widget(2, 5) starts at state
        // 5 even though setState would cap it at 1.
        maxState = (byte)Math.max(stateCount, 1);
        stateFlags = (short)(initialState & 15);
        // By default the widget is attached, with press highlighting and background painting on;
        // it is not selectable.
        flags4 |= 2;
        eventMask |= 1;
        eventMask |= 4;
    }

    public final void setCode(int codeToSet) {
        code = codeToSet;
        // A code of 0 binds no key, so the widget is then not focusable.
        setFocusable(codeToSet != 0);
    }

    /**
     * Only a type 1 event whose value equals code and that is not pressed activates the control,
     * and only when hidden is false.
     */
    public final boolean handleInput(Event event) {
        // Besides hidden being false, the widget must also be enabled and attached; it acts on the
        // key's release.
        if (!hidden && isEnabled() && isAttached()) {
            if (event.type == 1 && event.keyCode == code && event.pressed == false) {
                activate();
                return true;
            }
        }
        return false;
    }

    public final void setBackground3(Painter background) {
        if (background2 != background) {
            background2 = background;
            // A repaint is needed only while the highlight is shown, because only then is the
            // background drawn.
            if ((stateFlags & 256) != 0) {
                repaint();
            }
        }
    }

    public final void paintBackground(Graphics graphics) {
        // eventMask bit 4 can turn the background off even while it is highlighted.
        if (background2 != null && (eventMask & 4) != 0) {
            background2.paint(graphics, 0, 0, width, height);
        }
    }

    public void paintContent3(Graphics graphics, Rect clip) {
    }

    public void paintContent(Graphics graphics, Rect clip) {
        // The background is drawn before the content so that the content paints over it.
        if ((stateFlags & 256) != 0) {
            paintBackground(graphics);
        }

        paintContent3(graphics, clip);
    }

    public final void setSuppressed(boolean suppressed) {
        if (suppressed) {
            flags4 |= 8;
        } else {
            flags4 &= -9;
        }
    }

    public final String getAction() {
        return action;
    }

    public final Object getPayload() {
        return data;
    }

    public void onStateChanged(int flags, int change) {
    }

    public final int getState() {
        return stateFlags & 15;
    }

    public final void setState(int state) {
        if (state != (stateFlags & 15)) {
            // With maxState 3, setState(7) stores min(7, 2) = 2 and keeps the bits above the low
            // four; onStateChanged gets change code 4.
            stateFlags = (short)((short)Math.max(Math.min(state, maxState - 1), 0) | (short)(stateFlags & -16));
            onStateChanged(stateFlags, 4);
            repaint();
        }

    }

    public final boolean isEnabled() {
        return (stateFlags & 512) == 0;
    }

    public final void setEnabled(boolean enabled) {
        short oldFlags = stateFlags;
        short newFlags;
        if (enabled) {
            // -513 clears only bit 512, so enabled means the bit is clear; a real change reports
            // change code 2.
            newFlags = (short)(oldFlags & -513);
        } else {
            newFlags = (short)(oldFlags | 512);
        }

        if ((stateFlags ^ newFlags) != 0) {
            stateFlags = newFlags;
            onStateChanged(stateFlags, 2);
            repaint();
        }
    }

    public final boolean isAttached() {
        return (flags4 & 2) != 0;
    }

    public final void setAttached(boolean attached) {
        if (attached) {
            flags4 |= 2;
        } else {
            flags4 &= -3;
        }
    }

    public final boolean isPaintBackground() {
        return (stateFlags & 256) != 0;
    }

    public final void setPaintBackground(boolean value) {
        short oldFlags = stateFlags;
        // This local hides the field, so this.stateFlags is the field; a real change reports
        // change code 1.
        short stateFlags;
        if (value) {
            stateFlags = (short)(oldFlags | 256);
        } else {
            stateFlags = (short)(oldFlags & -257);
        }

        if ((this.stateFlags ^ stateFlags) != 0) {
            this.stateFlags = stateFlags;
            onStateChanged(this.stateFlags, 1);
            repaint();
        }

    }

    public final boolean isSelectable() {
        return (flags4 & 1) != 0;
    }

    public final void setSelectable(boolean selectable) {
        if (selectable) {
            flags4 |= 1;
        } else {
            flags4 &= -2;
            // onDeselected runs on every clear, even when the widget was already unselectable.
            onDeselected();
        }
    }

    public void onDeselected() {
    }

    public final void setFlags(int set, int clear) {
        // The clear mask is applied before the set mask, so a bit in both ends up set: eventMask 5
        // with setFlags(2, 4) gives 2 | 1 = 3.
        eventMask = (short)(set | eventMask & ~clear);
    }

    public boolean dispatch(String action, KeyValueMatcher target, Actionable source) {
        return GameMidlet.getInstance().dispatchAction(action, target, source, this);
    }

    public final boolean isInteractive() {
        // Suppression blocks interaction whatever the enabled and attached bits say.
        if ((flags4 & 8) != 0) {
            return false;
        } else {
            return isEnabled() && isAttached();
        }
    }

    public void activate() {
        // Activation checks enabled but not attached or suppressed.
        if (isEnabled()) {
            dispatch(action, target, this);
        }
    }

    public void onPress(Point point) {
    }

    public void onDrag(Point point, boolean inside) {
    }

    public void onTapped() {
    }

    public void onDragEvent(Event event, Point point, boolean inside) {
    }

    public void onPointerEvent(Event event, Point point, boolean inside, boolean cancelled) {
    }

    public final void handlePointerDown(Event event) {
        if (isEnabled() && isAttached()) {
            // The parent is told of a pointer down with code 2; up and cancel use 3 and 4.
            if (parent != null && (eventMask & 2) != 0) {
                parent.onChildUpdated(this, 2);
            }

            if ((eventMask & 1) != 0) {
                setPaintBackground(true); //currently in a pressed state
            }

            onPress(convertPointFrom(event.region, (BaseWidget)null));
            // With trackpad input, a press also counts as a tap.
            if (Event.isTrackpadFlag()) {
                onTapped();
            }
        }

    }

    public final void handlePointerMove(Event event) {
        if (isEnabled() && isAttached()) {
            Point point = convertPointFrom(event.region, (BaseWidget)null);
            // While dragging, the highlight follows whether the pointer is inside the screen
            // bounds.
            boolean isInside = getScreenBounds().containsPoint(point);

            if ((eventMask & 1) != 0) {
                setPaintBackground(isInside);
            }

            onDrag(point, isInside);
        }

    }

    public final void handlePointerUp(Event event) {
        if (isEnabled() && isAttached()) {
            if ((eventMask & 1) != 0) {
                setPaintBackground(false);
            }

            if (parent != null && (eventMask & 2) != 0) {
                parent.onChildUpdated(this, 3);
            }

            Point point = convertPointFrom(event.region, (BaseWidget)null);
            boolean inside = getScreenBounds().containsPoint(point);
            // A trackpad release is also delivered as a drag event before the normal pointer
            // event.
            if (Event.isTrackpadFlag()) {
                onDragEvent(event, point, inside);
            }

            onPointerEvent(event, point, inside, false);
        }

    }

    public final void handlePointerCancel(Event event) {
        if (isEnabled() && isAttached()) {
            if ((eventMask & 1) != 0) {
                setPaintBackground(false);
            }

            if (parent != null && (eventMask & 2) != 0) {
                parent.onChildUpdated(this, 4);
            }

            // A cancel reports point (0, 0), outside and cancelled.
            onPointerEvent(event, new Point(0, 0), false, true);
        }

    }

    public final void handlePointerHold(Event event) {
        if (isEnabled() && isAttached()) {
            convertPointFrom(event.region, (BaseWidget)null);
            getScreenBounds();
            // A hold is reported as a tap wherever the pointer is.
            onTapped();
        }

    }

    public final void handlePointerFlick(Event event) {
        if (isEnabled() && isAttached()) {
            Point point = convertPointFrom(event.region, (BaseWidget)null);
            onDragEvent(event, point, getScreenBounds().containsPoint(point));
        }

    }

    public void applyStyleState() {
        super.applyStyleState();
        // Painted while highlighted: the style's highlight colour or image (inherited).
        setBackground3(styleState.getInheritedBorder());
    }

}
