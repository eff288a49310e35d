package unnamed;

/**
 * Arbitrary listener for panel events.
 */
public interface PanelListener extends Toggle {
}
