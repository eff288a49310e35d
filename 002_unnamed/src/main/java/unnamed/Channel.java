/*
 * Marker interface: a Toggle subtype that adds no members of its own.
 */
package unnamed;

public interface Channel extends Toggle { }
