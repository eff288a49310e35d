/*
 * Marker interface that adds no members to Toggle.
 */
package unnamed;

public interface UiListener extends Toggle {
}
