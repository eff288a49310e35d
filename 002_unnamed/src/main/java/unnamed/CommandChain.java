package unnamed;

/**
 * Base handler: each lifecycle event is passed to getParent() until it returns null, which the
 * default does. By default a handler is not interactive, is enabled and matches no command.
 */
public abstract class CommandChain implements KeyValueMatcher {
    public void onShow(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onShow(event);
        }
    }

    public void onHide(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onHide(event);
        }
    }

    public void onPause(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onPause(event);
        }
    }

    public void onResume(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onResume(event);
        }
    }

    public void onDestroy(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onDestroy(event);
        }
    }

    public void onFocus(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onFocus(event);
        }
    }

    public void onBlur(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onBlur(event);
        }
    }

    public void onLayout(Event event) {
        CommandChain parent;
        if ((parent = getParent()) != null) {
            parent.onLayout(event);
        }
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

    public boolean matchesKey(String key, ActionItem2 item) {
        return false;
    }

    public boolean matchesValue(String value, ActionItem2 item) {
        return false;
    }

    public boolean isCommandAvailable(String command) {
        return false;
    }
}
