/*
 * Creates the child widget through the overridable createChild hook on first request and caches
 * it. getParent reads the child's parent, so it returns null until a child exists.
 */
package unnamed;

public class Component extends CommandChain {
   public BaseWidget child;

   public final BaseWidget getChild() {
      if (this.child == null) {
         this.child = this.createChild();
      }

      return this.child;
   }

   public static UiFactory getDisplayHolder() {
      return GameMidlet.getInstance().resources;
   }

   public BaseWidget createChild() {
      return null;
   }

   public void bind(AppConfig config) {
   }

   public void onShow() {
   }

   public final CommandChain getParent() {
      return this.child != null ? this.child.parent : null;
   }
}
