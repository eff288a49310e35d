package unnamed;

/**
 * Base handler: each input event is passed to getParent() until it returns null, which the
 * default does. Window.handleEvent calls one method per event type: 1 key press (dispatchCommand),
 * 2 key release (dispatchInput), 3 to 8 pointer down, move, up, cancel, hold and flick
 * (handlePointer*). By default a handler is not interactive, is enabled and matches no command.
 */
public abstract class CommandChain implements KeyValueMatcher {
    public void dispatchCommand(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.dispatchCommand(event);
        }
    }

    public void dispatchInput(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.dispatchInput(event);
        }
    }

    public void handlePointerDown(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.handlePointerDown(event);
        }
    }

    public void handlePointerMove(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.handlePointerMove(event);
        }
    }

    public void handlePointerUp(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.handlePointerUp(event);
        }
    }

    public void handlePointerCancel(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.handlePointerCancel(event);
        }
    }

    public void handlePointerHold(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.handlePointerHold(event);
        }
    }

    public void handlePointerFlick(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.handlePointerFlick(event);
        }
    }

    /**
     * Asked by Window.setKeyView before this handler becomes the key view; false keeps the old one.
     */
    public boolean acquireFocus() {
        return true;
    }

    /**
     * Asked before this handler stops being the key view; false keeps it.
     */
    public boolean releaseFocus() {
        return isEnabledDefault();
    }

    public boolean canInteract() {
        return false;
    }

    /**
     * Overriding canInteract changes both methods.
     */
    public boolean isInteractive() {
        return canInteract();
    }

    public static boolean isEnabledDefault() {
        return true;
    }

    /**
     * Stays true unless overridden.
     */
    public boolean isEnabled() {
        return isEnabledDefault();
    }

    public CommandChain getParent() {
        return null;
    }

    public boolean matchesKey(String key, Actionable item) {
        return false;
    }

    public boolean matchesValue(String value, Actionable item) {
        return false;
    }

    public boolean isCommandAvailable(String command) {
        return false;
    }
}
