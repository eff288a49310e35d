/*
 * Adapts an int-producing iterator to Enumeration by boxing each nextIndex result into an Integer.
 */
package unnamed;

import java.util.Enumeration;

public abstract class IntEnumeration implements Enumeration {
 public final Object nextElement() {
  return new Integer(nextIndex());
 }

 public abstract int nextIndex();

 public abstract boolean hasMoreElements();

 public abstract void remove();
}
