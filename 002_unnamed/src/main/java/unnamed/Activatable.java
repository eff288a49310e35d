/*
 * Declares one query that reports whether an implementing object can be activated.
 */
package unnamed;

public interface Activatable {

    boolean canActivate();
}
