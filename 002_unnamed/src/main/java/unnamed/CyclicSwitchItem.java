package unnamed;

/**
 * One alternative of a CyclicSwitch: the image shown while it is the chosen one and the action
 * run when it is activated.
 */
public final class CyclicSwitchItem {
    /**
     * Both fields are null until the owner sets them.
     */
    public Bitmap view;
    public String action;
}
