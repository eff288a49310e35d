/*
 * Single callback that pushes a boolean checked state into an implementer.
 */
package unnamed;

public interface Toggle {
   void setChecked(boolean pressed);
}
