/*
 * Declares no members of its own and only extends Toggle.
 */
package unnamed;

public interface Navigable extends Toggle {
}
