/*
 * Turns MenuItem entries into ActionItem buttons on the app's soft-key Toolbar and sends presses
 * back to the registry. buildItems lays out the toolbar for the given width. It builds one
 * ActionItem for each item whose type is not 6 and stores it in the item's firstListener, which
 * getValue returns. Each ActionItem carries the MenuItem as data and this builder through setIcon.
 * When a key or value match arrives, the MenuItem is read back from the source's payload, and its
 * listener or action is sent to the registry.
 */
package unnamed;

public final class ToolbarMenuBuilder extends MenuBuilder implements KeyValueMatcher {
   private GameMidlet registry;
   private Toolbar menu;

   public ToolbarMenuBuilder() {
      // Passes a capacity of 6 to MenuBuilder.
      this(6);
   }

   private ToolbarMenuBuilder(int capacity) {
      super(capacity);
      this.registry = GameMidlet.getInstance();
   }

   public final Object getValue(MenuItem item) {
      return item.firstListener;
   }

   public final void buildItems(ObjectVector items, boolean[] flags, int width) {
      if (this.menu == null) {
         // The toolbar is fetched on the first build and kept afterwards, and the cast requires
         // getSoftKeys to return a Toolbar.
         this.menu = (Toolbar)this.registry.getSoftKeys();
      }

      byte screenMode = ScreenLayout.getInstance().mode;
      int layoutMode = UiFactory.pickLayoutMode(screenMode, width);
      this.menu.setState(width);
      this.menu.setLayoutMode(layoutMode);
      int count = items.size();
      ObjectVector actions = new ObjectVector(count);

      for(int i = 0; i < count; ++i) {
         MenuItem item = (MenuItem)items.get(i);
         // Items of type 6 get no button, and their firstListener is left unchanged.
         if (item.type != 6) {
            item.firstListener = this.createMenuItem(item);
            actions.add(item.firstListener);
         }
      }

      this.menu.setItems(actions);
   }

   private ActionItem createMenuItem(MenuItem item) {
      ActionItem action = new ActionItem();
      action.addDefaultText(item.title);
      action.applyStyle(item.images);
      action.applyAlternateStyle(item.overlayImages);
      action.addAlternateText(item.detail);
      action.title = item.hint;
      action.setAction("com.altarel.mobile.ui.command");
      action.setIcon(this);
      action.setData(item);
      action.setEnabled(item.enabled);
      action.setOpacity(item.flags);
      return action;
   }

   public final boolean matchesKey(String command, Actionable source) {
      MenuItem item = (MenuItem)source.getPayload();
      // Sends the item's listener to dispatchCommand with no CommandChain and returns its result.
      return this.registry.dispatchCommand(item.listener, item, (CommandChain)null);
   }

   public final boolean matchesValue(String command, Actionable source) {
      MenuItem item = (MenuItem)source.getPayload();
      return this.registry.dispatchAction(item.action, item.listener, item, (CommandChain)null);
   }
}
