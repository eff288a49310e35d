package unnamed;

public abstract class ToggleableFrame extends ContextPanel {
    /**
     * The preferred layout mode.
     */
    public int layoutMode = 2;

    /**
     * The state of the screen.
     */
    private int state = 0;

    /**
     * The background used when the frame is not taller than wide.
     */
    private Painter defaultIcon;

    /**
     * The background used when the frame is taller than wide.
     */
    private Painter activeIcon;

    /**
     * Whether the frame is enabled. The default value is true.
     */
    public boolean enabled = true;

    public ToggleableFrame() {
        super(256, 4000);
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        // Only states 0 and 1 are accepted; other values leave the state unchanged but still
        // trigger layout and repaint.
        switch (newState) {
            case 0:
            case 1:
                state = newState;
                break;
            default:
                // keep current state
                break;
        }
        requestLayout();
        repaint();
    }

    public final void setLayoutMode(int mode) {
        if (layoutMode != mode) {
            layoutMode = mode;
            // While the frame is shown the layout is applied here at once; when hidden, the
            // change takes effect on the next visibility change.
            if (!hidden) {
                final ScreenLayout manager = ScreenLayout.getInstance();
                // Passes true because this branch only runs while the frame is shown.
                manager.layoutArea(layoutMode, !hidden);
                notifyFrameChanged();
                syncWithEngine();
                updateBackground();
            }
        }
    }

    public final boolean setHidden(boolean truth, boolean force) {
        if (hidden == truth) {
            return false;
        }
        final ScreenLayout manager = ScreenLayout.getInstance();
        // The area is laid out before the superclass changes visibility, so listeners notified
        // afterwards see the new layout.
        manager.layoutArea(layoutMode, !truth);
        if (!truth) {
            syncWithEngine();
            updateBackground();
        }
        super.setHidden(truth, force);
        notifyFrameChanged();
        return true;
    }

    /**
     * Incorporate the host's enabled state.
     */
    public final void setEnabled(boolean truth) {
        if (truth == enabled) {
            return;
        }
        // The hook runs before the field changes, so it can still read the previous value through
        // enabled.
        onEnabledChanged(truth);
        enabled = truth;
        if (enabled) {
            // Becoming enabled is treated like appearing, so onShow2 is called.
            onShow2();
        }
    }

    public void onEnabledChanged(boolean enabled) {
    }

    private static void notifyFrameChanged() {
        final GameMidlet app = GameMidlet.getInstance();

        // notify listeners that the frame changed
        final EventBus bus = EventBus.getInstance();
        // Listeners receive the layout instance and the application as arguments.
        bus.notifyListeners("mobile.ui.app.frame.didChange", ScreenLayout.getInstance(), app);
    }

    public void handleEvent(Object event) {
    }

    public void handleMessage(Object data) {
    }

    /**
     * Synchronize the controller with the layout settings at the engine.
     */
    public final void syncWithEngine() {
        final ScreenLayout manager = ScreenLayout.getInstance();
        final Rect layoutType = manager.getSideArea();
        applySideArea(layoutType);
    }

    public final int computeSize(int prefDir) {
        final int width;
        final int height;
        switch (prefDir) {
            case 0:
            case 2:
                // Modes 0 and 2 use the dimension lookup with false, all others with true; the
                // larger of width and height is returned.
                width = styleState.getIntOr(-2147483584, false, 25);
                height = styleState.getIntOr(-2147483586, false, 25);
                break;
            default:
                width = styleState.getIntOr(-2147483584, true, 25);
                height = styleState.getIntOr(-2147483586, true, 25);
                break;
        }
        return Math.max(width, height);
    }

    /**
     * Called when the Frame is appearing or becomes enabled.
     */
    public void onShow2() {
    }

    public void onHide2() {
    }

    public void layout2(Rect bounds) {
        syncWithEngine();
        updateBackground();
        onShow2();
    }

    public void onPrepare() {
    }

    public final boolean isEnabled2() {
        return false;
    }

    public final boolean isTransparent() {
        return true;
    }

    public void dispatchCommand(Event event) {
    }

    public final void dispatchInput(Event event) {
    }

    public void handlePointerDown(Event event) {
    }

    public void handlePointerUp(Event event) {
    }

    public void handlePointerMove(Event event) {
    }

    public final void handlePointerHold(Event event) {
    }

    public void handlePointerFlick(Event event) {
    }

    /**
     * Apply style settings from the current theme.
     */
    public void applyStyleState() {
        Padding padding = styleState.getInsets();
        setPadding(padding);
        setBorder(styleState.getDecoration());
        defaultIcon = styleState.getBorder();
        activeIcon =  styleState.getBorderInherited();

        updateBackground();
    }

    /**
     * Returns true if the frame is taller than wide.
     */
    public final boolean isCompact() {
        // A square frame counts as not compact and uses the default icon.
        return width < height;
    }

    public void updateBackground() {
        final Painter icon = (isCompact() ? activeIcon : defaultIcon);
        if (icon != null) {
            setBackground(icon);
            setBackgroundEnabled(true);
            // Background mode 1 makes the background use the parent's bounds.
            setUseParentBounds(styleState.getFlags() == 1);
        } else {
            setBackground((Painter) null);
            setUseParentBounds(false);
        }
    }
}
