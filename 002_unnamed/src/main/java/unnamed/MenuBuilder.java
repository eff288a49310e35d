/*
 * Picks and drives a menu presenter. create chooses the subclasses from configuration, and build
 * filters a window's controls by a bit mask, sorts them and passes them to the subclass's
 * buildItems. Soft-key updates and input go through the shared soft-key frame of GameMidlet.
 */
package unnamed;

public abstract class MenuBuilder {
   /**
    * One flag per menu item type, set when an item of that type passes the mask. Item types must
    * be 0 to 7.
    */
   private boolean[] flags = new boolean[8];

   private ObjectVector items;

   private int mask;

   private MenuItem target;

   /**
    * Returns a MenuScreen when only the native menu is on, a ToolbarMenuBuilder when only the
    * navigation bar is on, and a ChainedTask around a MenuScreen when both are on. It returns null
    * when neither is on.
    */
   public static MenuBuilder create() {
      boolean hasNativeMenu = hasNativeMenu();
      boolean hasNavigationBar = hasNavigationBar();
      MenuBuilder primary = null;

      if (hasNativeMenu) {
         primary = new MenuScreen();
      }

      if (hasNavigationBar) {
         if (primary != null) {
            primary = new ChainedTask(primary);
         } else {
            primary = new ToolbarMenuBuilder();
         }
      }

      return primary;
   }

   public static boolean hasNavigationBar() {
      AppConfig config = AppConfig.getInstance();

      // When the first key is true, it forces both this result and hasNativeMenu to true.
      boolean isSkPhone = config.getBoolean("sk.blackberry", false);
      boolean navigationBar = config.getBoolean("com.mobile.ui.enable.navigation.bar", false);

      if (isSkPhone) {
         navigationBar = true;
      }

      return navigationBar;
   }

   public static boolean hasNativeMenu() {
      AppConfig config = AppConfig.getInstance();

      boolean isSkPhone = config.getBoolean("sk.blackberry", false);
      boolean nativeMenu = config.getBoolean("com.mobile.ui.enable.native.menu", false);

      if (isSkPhone) {
         nativeMenu = true;
      }

      return nativeMenu;
   }

   public MenuBuilder(int bitmask) {
      this.items = new ObjectVector();
      this.mask = bitmask;
   }

   /**
    * Every control must be a MenuItem. A null context gives an empty list and layout mode 0. The
    * list and flags are cleared after buildItems returns, so a subclass that keeps references to
    * them will later find them empty.
    */
   public void build(Window context) {
      int layoutMode = 0;

      if (context != null) {
         ObjectVector itemList;
         int itemCount = (itemList = context.controls).size();
         this.items.ensureCapacity(itemCount);

         for (int i = 0; i < itemCount; i++) {
            MenuItem item;
            int index = (item = (MenuItem) itemList.get(i)).type;
            int itemInternals;

            if (((itemInternals = item.flags) & this.mask) != 0) {
               flags[index] = true;
               this.items.add(item);
            }
         }

         layoutMode = context.getLayoutMode();
      }

      Sorter.sortList(this.items, MenuItemComparator.INSTANCE);
      buildItems(this.items, this.flags, layoutMode);

      for (int i = 0; i < this.flags.length; i++) {
         this.flags[i] = false;
      }

      this.items.clear();
   }

   public void onResume() {
      GameMidlet.getInstance().getSoftKeys().onShow2();
   }

   public abstract void buildItems(ObjectVector items, boolean[] flags, int layoutMode);

   public void setTarget(MenuItem target) {
      this.target = target;
   }

   public Object getValue(MenuItem menuItem) {
      return null;
   }

   public void applyConfig(AppConfig config) {
   }

   /**
    * Sends the target's value from getValue, or null when there is no target, to the soft keys.
    * Does nothing when there are no soft keys.
    */
   public void refreshIfDirty() {
      ToggleableFrame softKeys = GameMidlet.getInstance().getSoftKeys();
      if (softKeys == null) {
         return;
      }

      Object value = null;
      if (this.target != null) {
         value = this.getValue(this.target);
      }

      softKeys.handleEvent(value);
   }

   public boolean canHandle(Event event) {
      ToggleableFrame softKeys;
      // Only event type 1 is forwarded, and only while the soft keys are enabled but not hidden.
      if (event.type == 1 && (softKeys = GameMidlet.getInstance().getSoftKeys()) != null
            && !softKeys.hidden && softKeys.enabled) {
         return softKeys.handleInput(event);
      }
      return false;
   }
}
