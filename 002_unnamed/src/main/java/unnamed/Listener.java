/*
 * Adds no members to Toggle; it only gives that type a second name.
 */
package unnamed;

public interface Listener extends Toggle {}
