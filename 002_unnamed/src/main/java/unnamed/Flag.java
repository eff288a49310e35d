/*
 * Provides two fixed instances, ON and OFF, and isOn reports whether the state is 1.
 */
package unnamed;

public final class Flag {
   public static final Flag ON = new Flag(1);
   public static final Flag OFF = new Flag(0);
   private int state = 0;

   private Flag(int state) {
      this.state = state;
   }

   public final boolean isOn() {
      return this.state == 1;
   }
}
