/*
 * Tracks which attached item is current. The first added item becomes current and gets state 1,
 * and a later item added already in state 1 is made current. setCurrent gives the previous current
 * item state 0 before switching, and does nothing if the item is already current.
 */
package unnamed;

public final class Playlist implements Owner {
   private ObjectVector items = new ObjectVector();
   private int currentIndex = -1;

   public final void add(Stateful item) {
      this.items.add(item);
      item.attach(this);
      if (this.currentIndex == -1) {
         this.currentIndex = this.items.count - 1;
         item.setState(1);
      } else if (item.getState() == 1) {
         this.setCurrent(item);
      }

   }

   public final void setCurrent(Stateful item) {
      int index;
      if ((index = this.items.identityIndexOf(item)) == this.currentIndex) {
         return;
      } else {
         if (this.currentIndex != -1) {
            Stateful previous = (Stateful)this.items.get(this.currentIndex);
            previous.setState(0);
         }

         this.currentIndex = index;
      }
   }
}
