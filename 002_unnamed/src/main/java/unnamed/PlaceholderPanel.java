/*
 * A panel that always reports itself as neither visible nor activatable; dismiss calls
 * setHidden(false, false) and reveal calls setHidden(true).
 */
package unnamed;

public final class PlaceholderPanel extends ContextPanel {
    public PlaceholderPanel() {
        super(3);
    }

    /**
     * @inheritDoc
     */
    public final void dismiss() {
        setHidden(false, false);
    }

    /**
     * @inheritDoc
     */
    public final void reveal() {
        setHidden(true);
    }

    /**
     * @inheritDoc
     */
    public final boolean isVisible() {
        return false;
    }

    /**
     * @inheritDoc
     */
    public final boolean isActivatable() {
        return false;
    }
}
