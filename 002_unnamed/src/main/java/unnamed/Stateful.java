/*
 * Contract for objects attached to an Owner that keep an integer state.
 */
package unnamed;

public interface Stateful {

    public abstract void attach(Owner item);

    public abstract int getState();

    public abstract void setState(int state);
}
