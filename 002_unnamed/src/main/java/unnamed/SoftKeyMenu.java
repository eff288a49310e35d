/*
 * Draws a soft-key bar with three slots, 0 left, 1 right and 2 center, each able to hold a Menu
 * that shows as a captioned key widget. With no popup open, layout gives each menu its own key;
 * once a menu with entries is opened, the bar switches to two keys, select or toggle and cancel,
 * placed in the openSlot and cancelSlot positions read from configuration. Key releases are mapped
 * to slots in dispatchCommand and activate the laid-out widget, and the resulting action strings
 * come back through matchesValue to open, select, toggle or cancel. The selected field, -1 when
 * nothing is open, ties layout, key mapping and popup dismissal together.
 */
package unnamed;

public final class SoftKeyMenu extends ToggleableFrame implements ResultListener {
   /**
    * Slot-indexed state: items are the attached menus, keyWidgets their key widgets, keySlots the
    * open/cancel keys shown while a popup is open, and laidOut the widgets currently added as
    * children.
    */
   private Menu[] items = new Menu[3];
   private CaptionedItem[] keyWidgets = new CaptionedItem[3];
   private CaptionedItem[] keySlots = new CaptionedItem[3];
   private CaptionedItem[] laidOut = new CaptionedItem[3];
   private int[] colors = new int[3];
   /**
    * Index of the slot whose popup is showing, or -1 when none is.
    */
   private int selected = -1;
   private int openSlot;
   private int cancelSlot;
   private boolean collapsedInLandscape;
   private boolean inLandscape;
   private boolean hideCenterLabel;
   private CaptionedItem owner;
   private int spacing;
   private boolean toggleMode;

   public SoftKeyMenu() {
      this(false);
   }

   private SoftKeyMenu(boolean toggleMode) {
      this.toggleMode = toggleMode;
      this.colors[0] = -1040187392;
      this.colors[2] = -1039138816;
      this.colors[1] = -1038090240;
      // Settings are loaded before the first layout because loadSettings also builds the key
      // widgets that layout places.
      this.loadSettings();
      this.requestLayout();
   }

   /**
    * Remembers the last CaptionedItem passed in as owner; onDone later disables it. Any other kind
    * of event leaves owner unchanged.
    */
   public final void handleEvent(Object event) {
      if (this.owner != event) {
         if (event instanceof CaptionedItem) {
            this.owner = (CaptionedItem)event;
         }
      }
   }

   private void setSpacing(int spacing) {
      if (this.spacing != spacing) {
         // The change test uses the raw value but the stored value is clamped, so a negative
         // request stores 0.
         this.spacing = Math.max(spacing, 0);
         this.requestLayout();
         this.repaint();
      }
   }

   private CaptionedItem newSoftKey() {
      CaptionedItem item = UiFactory.createCaptionedItem();
      item.setFocusable(true);
      item.setStyle(-1048576000);
      return item;
   }

   /**
    * Fresh widgets are made on every call, so any menu links on the old ones are lost and
    * onPrepare reattaches them. The open key runs select, or toggle in toggle mode, and only the
    * non-toggle cancel key gets an action and target.
    */
   private void buildSoftKeys() {
      UiFactory uiFactory = BaseWidget.getThemeManager();

      for(int i = 0; i < this.items.length; ++i) {
         this.keyWidgets[i] = this.newSoftKey();
         this.keyWidgets[i].action = "com.altarel.mobile.ui.menu.open";
         this.keyWidgets[i].target = this;
         this.keyWidgets[i].setFocusable(false);
      }

      this.keyWidgets[0].setStyle(-1040187392);
      this.keyWidgets[2].setStyle(-1039138816);
      this.keyWidgets[1].setStyle(-1038090240);
      CaptionedItem openKey = this.newSoftKey();
      if (!this.toggleMode) {
         openKey.setTitle(toUpperText(uiFactory.getSoftKeyName(-2)));
         openKey.action = "com.altarel.mobile.ui.menu.select";
      } else {
         openKey.setTitle(toUpperText(uiFactory.getSoftKeyName(-25)));
         openKey.action = "com.altarel.mobile.ui.menu.toggle";
      }

      openKey.target = this;
      openKey.setFocusable(false);
      openKey.setStyle(this.colors[this.openSlot]);
      CaptionedItem cancelKey = this.newSoftKey();
      if (!this.toggleMode) {
         cancelKey.setTitle(toUpperText(uiFactory.getSoftKeyName(-3)));
         cancelKey.action = "com.altarel.mobile.ui.menu.cancel";
         cancelKey.target = this;
      }

      cancelKey.setFocusable(false);
      cancelKey.setStyle(this.colors[this.cancelSlot]);
      // The open key is stored in the configured open position and also in slot 2, then the cancel
      // key is written last into its own position.
      this.keySlots[this.openSlot] = openKey;
      this.keySlots[2] = openKey;
      this.keySlots[this.cancelSlot] = cancelKey;
   }

   /**
    * Closes any open popup, rebuilds the keys from settings, then points each new key widget back
    * at its menu.
    */
   public final void onPrepare() {
      if (this.hasSelection()) {
         this.deselect(this.items[this.selected]);
      }

      this.loadSettings();

      for(int i = 0; i < this.items.length; ++i) {
         if (this.items[i] != null) {
            this.keyWidgets[i].data = this.items[i];
         }
      }

      this.requestLayout();
      this.repaint();
   }

   private void loadSettings() {
      AppConfig config = AppConfig.getInstance();
      // Position is read before buildSoftKeys because that method places the open and cancel keys
      // using openSlot and cancelSlot.
      this.loadPositionSetting();
      this.buildSoftKeys();
      this.setCollapsedInLandscape(config.getBoolean("mobile.ui.menu.collapsedInLandscape", false));
      this.setHideCenterLabel(config.getBoolean("mobile.ui.menu.hideCenterKeyLabel", false));
   }

   private boolean hasSelection() {
      return this.selected != -1;
   }

   /**
    * The old menu in the slot is unhooked from this bar before the new one is wired in as listener
    * and callback. A menu with no action of its own is given the open action targeting this bar,
    * so activating its key opens it.
    */
   public final void setItem(Menu menu, int slot) {
      if (slot == this.selected) {
         this.deselect(this.items[this.selected]);
      }

      this.handleEvent((Object)null);
      if (this.items[slot] != null) {
         this.items[slot].callback = null;
         this.items[slot].listener = null;
         this.keyWidgets[slot].data = null;
      }

      this.items[slot] = menu;
      if (this.items[slot] != null) {
         this.keyWidgets[slot].data = menu;
         this.items[slot].listener = this;
         this.items[slot].callback = this;
         if (menu.action == null) {
            menu.action = "com.altarel.mobile.ui.menu.open";
            menu.target = this;
         }
      }

      this.requestLayout();
      this.repaint();
   }

   /**
    * The menu must be in one of the slots, since its index is used directly to reach the key
    * widget.
    */
   public final void refreshItemEnabled(Menu item) {
      int index = this.indexOf(item);
      this.keyWidgets[index].setEnabled(item.isEnabled());
      this.requestLayout();
      this.repaint();
   }

   private static String toUpperText(String text) {
      if (text == null) {
         return null;
      } else {
         return text.toUpperCase();
      }
   }

   /**
    * Every previously placed child is removed first, so each layout starts empty and adds back
    * only the keys for the current mode.
    */
   public final void layout() {
      Rect rect = this.getContentBounds();

      for(int i = 0; i < this.laidOut.length; ++i) {
         if (this.laidOut[i] != null) {
            this.removeChild(this.laidOut[i]);
            this.laidOut[i] = null;
         }
      }

      if (this.collapsedInLandscape && this.inLandscape) {
         this.layoutCollapsed(rect);
      } else if (this.selected == -1) {
         this.layoutThreeWay(rect);
      } else {
         this.layoutTwoWay(rect);
      }

   }

   /**
    * The left slot's widget fills the whole bar but is stored under slot 1, so the right key,
    * which -6 also maps to in this mode, activates it.
    */
   private void layoutCollapsed(Rect rect) {
      Rect itemRect = new Rect();
      if (this.items[0] != null) {
         Menu menu = this.items[0];
         String title = menu.title;
         Bitmap content = menu.icon;
         boolean enabled = menu.isEnabled();
         CaptionedItem item = this.keyWidgets[0];
         item.setTitle(toUpperText(title));
         item.setContent(content);
         item.setPaintBackground(false);
         item.setState(0);
         item.setEnabled(enabled);
         this.addChild(item);
         itemRect.x = rect.x;
         itemRect.y = rect.y;
         itemRect.width = rect.width;
         itemRect.height = rect.height;
         item.setBounds(itemRect);
         this.laidOut[1] = item;
      }

   }

   /**
    * Slots 0 and 1 always get a key, even with no menu, while slot 2 appears only if it has a menu
    * and the center label is not hidden. Space is split equally after the gaps, with any remainder
    * going to the center. Example: width 240, spacing 4, three keys: 232 available, share 77,
    * extra 1, giving 77, 78 and 77.
    */
   private void layoutThreeWay(Rect rect) {
      Rect itemRect = new Rect();
      boolean hasThirdItem = this.items[2] != null;
      int itemCount = 0;
      if (this.hideCenterLabel) {
         hasThirdItem = false;
      }

      int leftPreferred = this.keyWidgets[0].constrainSize(Dimension.ZERO).width;
      ++itemCount;
      int centerPreferred = 0;
      if (hasThirdItem) {
         centerPreferred = this.keyWidgets[2].constrainSize(Dimension.ZERO).width;
         ++itemCount;
      }

      int rightPreferred = this.keyWidgets[1].constrainSize(Dimension.ZERO).width;
      ++itemCount;
      int gapCount = Math.max(itemCount - 1, 0);
      int availableWidth = rect.width - this.spacing * gapCount;
      int share = availableWidth / itemCount;
      int extra = availableWidth - itemCount * share;
      int leftWidth = share;
      int centerWidth = share + extra;
      int rightWidth = share;
      // If any key is wider than its equal share, each key gets its preferred width plus an equal
      // part of the leftover. Example: preferred 100, 60 and 50 in 232 leave 22 free, q 7, rem 1,
      // giving 107, 68 and 57.
      if (leftPreferred > leftWidth || centerPreferred > centerWidth || rightPreferred > rightWidth) {
         // equal slots are too narrow: spread the free space over the preferred widths
         int free = Math.max(availableWidth - (leftPreferred + centerPreferred + rightPreferred), 0);
         if (free > 0) {
            int q = free / itemCount;
            int rem = free - itemCount * q;
            leftWidth = leftPreferred + q;
            centerWidth = centerPreferred + q + rem;
            rightWidth = rightPreferred + q;
         } else {
            // no room for three keys: drop the center one
            hasThirdItem = false;
            // With no leftover the center key is dropped and the bar is split in two; if a side
            // key still doesn't fit, the space beyond both preferred widths is shared equally, and
            // when nothing is left over the halves stay as they are.
            int twoWidth = rect.width - this.spacing;
            int half = twoWidth / 2;
            int rest = twoWidth - 2 * half;
            leftWidth = half;
            rightWidth = half + rest;
            int twoFree;
            if ((leftPreferred > leftWidth || rightPreferred > rightWidth) && (twoFree = Math.max(twoWidth - (leftPreferred + rightPreferred), 0)) > 0) {
               int q = twoFree / 2;
               leftWidth = leftPreferred + q;
               rightWidth = rightPreferred + q;
            }
         }
      }

      Menu menu = this.items[0];
      CaptionedItem item = this.keyWidgets[0];
      String title = null;
      Bitmap content = null;
      boolean enabled = false;
      if (menu != null) {
         title = menu.title;
         content = menu.icon;
         enabled = menu.isEnabled();
      }

      item.setTitle(toUpperText(title));
      item.setContent(content);
      item.setPaintBackground(false);
      item.setState(0);
      item.setEnabled(enabled);
      this.addChild(item);
      itemRect.x = rect.x;
      itemRect.y = rect.y;
      itemRect.width = leftWidth;
      itemRect.height = rect.height;
      item.setBounds(itemRect);
      this.laidOut[0] = item;
      if (hasThirdItem) {
         menu = this.items[2];
         title = menu.title;
         content = menu.icon;
         enabled = menu.isEnabled();
         item = this.keyWidgets[2];
         item.setTitle(toUpperText(title));
         item.setContent(content);
         item.setPaintBackground(false);
         item.setState(0);
         item.setEnabled(enabled);
         this.addChild(item);
         itemRect.x = rect.x + leftWidth + this.spacing;
         itemRect.y = rect.y;
         itemRect.width = centerWidth;
         itemRect.height = rect.height;
         item.setBounds(itemRect);
         this.laidOut[2] = item;
      }

      menu = this.items[1];
      item = this.keyWidgets[1];
      title = null;
      content = null;
      enabled = false;
      if (menu != null) {
         title = menu.title;
         content = menu.icon;
         enabled = menu.isEnabled();
      }

      item.setTitle(toUpperText(title));
      item.setContent(content);
      item.setPaintBackground(false);
      item.setState(0);
      item.setEnabled(enabled);
      this.addChild(item);
      // The right key is aligned to the right edge, so any rounding slack falls between keys
      // rather than past the bar's end.
      itemRect.x = rect.getRight() - rightWidth;
      itemRect.y = rect.y;
      itemRect.width = rightWidth;
      itemRect.height = rect.height;
      item.setBounds(itemRect);
      this.laidOut[1] = item;
   }

   /**
    * Used while a popup is open: the key in the lower of the two configured positions goes left
    * and the other goes right, each taking half of the width left after one gap.
    */
   private void layoutTwoWay(Rect rect) {
      Rect itemRect = new Rect();
      int min = Math.min(this.openSlot, this.cancelSlot);
      int max = Math.max(this.openSlot, this.cancelSlot);
      int availableWidth = rect.width - this.spacing;
      CaptionedItem item;
      if (this.keySlots[min] != null) {
         item = this.keySlots[min];
         item.setPaintBackground(false);
         item.setState(0);
         this.addChild(item);
         itemRect.x = rect.x;
         itemRect.y = rect.y;
         itemRect.width = availableWidth / 2;
         itemRect.height = rect.height;
         item.setBounds(itemRect);
         this.laidOut[min] = item;
      }

      if (this.keySlots[max] != null) {
         item = this.keySlots[max];
         item.setPaintBackground(false);
         item.setState(0);
         this.addChild(item);
         itemRect.x = rect.x + availableWidth / 2 + this.spacing;
         itemRect.y = rect.y;
         itemRect.width = availableWidth / 2;
         itemRect.height = rect.height;
         item.setBounds(itemRect);
         this.laidOut[max] = item;
      }

   }

   /**
    * Acts only on key release and ignores keys that map to no slot. With nothing open, a center
    * press with no center menu is sent to whichever side menu has more than one entry while the
    * other has at most one, and a press on an empty slot is dropped. Layout is validated first so
    * laidOut reflects the current mode before a widget is activated.
    */
   public final void dispatchCommand(Event event) {
      int eventKeyCode = event.keyCode;
      int index = this.mapKeyToSlot(eventKeyCode);
      if (index != -1 && !event.pressed) {
         if (!this.hasSelection()) {
            if (index == 2 && this.items[index] == null) {
               int count0 = 0;
               int count1 = 0;
               if (this.items[0] != null) {
                  count0 = this.items[0].getItemCount();
               }

               if (this.items[1] != null) {
                  count1 = this.items[1].getItemCount();
               }

               if (count0 <= 1 && count1 > 1) {
                  index = 1;
               }

               if (count0 > 1 && count1 <= 1) {
                  index = 0;
               }
            }

            if (this.collapsedInLandscape && this.inLandscape) {
               if (this.items[0] == null) {
                  return;
               }
            } else if (this.items[index] == null) {
               return;
            }
         }

         this.validateLayout();
         if (this.laidOut[index] != null) {
            this.laidOut[index].activate();
         }

      }
   }

   /**
    * Runs only while the bar is enabled; each attached menu is offered to the midlet's
    * dispatchCommand, and menus it reports false for are disabled.
    */
   public final void onShow2() {
      GameMidlet midlet = GameMidlet.getInstance();
      if (this.enabled) {
         this.validateLayout();

         for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
               Menu item = this.items[i];
               if (!midlet.dispatchCommand(item.target, item, null)) {
                  item.setEnabled(false);
               }
            }
         }

      }
   }

   /**
    * Disabling the bar disables every key currently laid out; enabling does not re-enable them
    * here.
    */
   public final void onEnabledChanged(boolean enabled) {
      if (!enabled) {
         this.validateLayout();

         for(int i = 0; i < this.laidOut.length; ++i) {
            if (this.laidOut[i] != null) {
               this.laidOut[i].setEnabled(false);
            }
         }
      }

   }

   /**
    * Action names are compared by reference, which matches the same string literals this class
    * assigns; a match enables the item.
    */
   public final boolean matchesKey(String method, Actionable item) {
      if (method != "com.altarel.mobile.ui.menu.open" && method != "com.altarel.mobile.ui.menu.toggle" && method != "com.altarel.mobile.ui.menu.select" && method != "com.altarel.mobile.ui.menu.cancel") {
         return false;
      } else {
         item.setEnabled(true);
         return true;
      }
   }

   /**
    * Open goes through handleOpen in collapsed landscape so the single key both opens and closes
    * the menu; unknown actions return false so other handlers can take them.
    */
   public final boolean matchesValue(String method, Actionable source) {
      if (method == "com.altarel.mobile.ui.menu.open") {
         if (this.collapsedInLandscape && this.inLandscape) {
            this.handleOpen(source);
         } else {
            this.openItem(source);
         }
      } else if (method == "com.altarel.mobile.ui.menu.toggle") {
         this.handleOpen(source);
      } else if (method == "com.altarel.mobile.ui.menu.select") {
         this.selectItem(source);
      } else {
         if (method != "com.altarel.mobile.ui.menu.cancel") {
            return false;
         }

         this.cancelSelection();
      }

      return true;
   }

   private void handleOpen(Actionable source) {
      Menu menu = (Menu)source.getPayload();
      if (!this.hasSelection()) {
         this.openItem(source);
      } else {
         this.deselect(menu);
      }

   }

   /**
    * A menu with entries is shown as a popup; an empty but enabled menu runs its own action at
    * once instead.
    */
   private void openItem(Actionable source) {
      Menu menu = (Menu)source.getPayload();
      if (menu.getItemCount() > 0) {
         this.focusItem(menu);
      } else if (menu.isEnabled()) {
         GameMidlet.getInstance().dispatchAction(menu.action, menu.target, menu, null);
      }

   }

   /**
    * The popup is closed before the chosen entry's action is dispatched; a disabled entry leaves
    * the popup open and does nothing.
    */
   private void selectItem(Actionable source) {
      Menu menu = (Menu)source.getPayload();
      int index = menu.getSelectedIndex();
      Widget item = menu.getItem(index);
      if (item.isEnabled()) {
         this.deselect(menu);
         GameMidlet.getInstance().dispatchAction(item.action, item.target, item, null);
      }

   }

   private void cancelSelection() {
      this.deselect(this.items[this.selected]);
   }

   /**
    * Maps -7 to slot 1, -6 to slot 0 (slot 1 in collapsed landscape) and -5 to slot 2. For -10003
    * the first slot whose menu has entries is returned; if none has any, control falls through to
    * default and returns -1.
    */
   private int mapKeyToSlot(int keyCode) {
      switch(keyCode) {
      case -10003:
         // first slot whose menu has entries
         for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null && this.items[i].getItemCount() > 0) {
               return i;
            }
         }

      default:
         return -1;
      case -7:
         return 1;
      case -6:
         if (this.collapsedInLandscape && this.inLandscape) {
            return 1;
         } else {
            return 0;
         }
      case -5:
         return 2;
      }
   }

   private int indexOf(Menu menu) {
      for(int i = 0; i < this.items.length; ++i) {
         if (this.items[i] == menu) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Any configured value other than 0 leaves cancel in slot 0, so only the 0/1 pair is ever set
    * up here.
    */
   private void loadPositionSetting() {
      this.openSlot = AppConfig.getInstance().getInt("menu.position", 1);
      if (this.openSlot == 0) {
         this.cancelSlot = 1;
      } else {
         this.cancelSlot = 0;
      }

   }

   /**
    * The popup anchor is the horizontal middle of the slot's key, one pixel above its top edge.
    * Setting selected switches the next layout to two-way mode, and the open key's data is pointed
    * at this menu so select and toggle act on it.
    */
   private void focusItem(Menu menu) {
      int slot = this.indexOf(menu);
      Rect screenRect = this.keyWidgets[slot].getScreenBounds();
      Rect localRect = this.keyWidgets[slot].convertRect(screenRect, (BaseWidget)null);
      Point hotspot = new Point(localRect.x + localRect.width / 2, localRect.y - 1);
      menu.showAt(hotspot, 33);
      this.selected = slot;
      this.keySlots[this.openSlot].data = menu;
      this.requestLayout();
      this.repaint();
   }

   /**
    * A null menu is a no-op; otherwise the open key's link is cleared and the bar goes back to its
    * normal layout.
    */
   private void deselect(Menu menu) {
      if (menu != null) {
         this.selected = -1;
         this.keySlots[this.openSlot].data = null;
         menu.dismiss();
         this.requestLayout();
         this.repaint();
      }
   }

   public final void onDone(Menu source) {
      if (this.owner != null) {
         this.owner.setEnabled(false);
      }

   }

   /**
    * An index of -1 only closes the popup; otherwise the chosen entry is read first, the popup is
    * closed, and the entry's action runs if it is enabled.
    */
   public final void onProgress(Menu source, int index) {
      Widget item = null;
      if (index != -1) {
         item = source.getItem(index);
      }

      this.deselect(source);
      if (index != -1) {
         if (item.isEnabled()) {
            GameMidlet.getInstance().dispatchAction(item.action, item.target, item, null);
         }

      }
   }

   /**
    * Any open popup is closed before the parent lays out, then reopened at the new key position.
    * In collapsed mode a change in the isReady() value counts as an orientation change: menus are
    * restored, onShow2 runs again, and the popup is not reopened.
    */
   public final void layout2(Rect rect) {
      int idx = -1;
      if (this.selected != -1) {
         idx = this.selected;
         this.deselect(this.items[this.selected]);
      }

      super.layout2(rect);
      if (this.collapsedInLandscape) {
         boolean current = BaseWidget.isReady();
         if (this.inLandscape != current) {
            this.inLandscape = current;
            this.requestLayout();
            ((CommandMenu)GameMidlet.getInstance().stateTracker).restoreMenus();
            this.onShow2();
            idx = -1;
         }
      }

      if (idx != -1) {
         this.focusItem(this.items[idx]);
      }

   }

   public final int getState() {
      return 0;
   }

   public final void setState(int state) {
   }

   /**
    * Accepts either a key widget, resolved to its owner menu, or a menu, and activates that slot's
    * key unless it is the slot already open.
    */
   public final void handleMessage(Object message) {
      Menu menu;
      if (message instanceof CaptionedItem) {
         CaptionedItem widget = (CaptionedItem)message;
         menu = widget.getOwnerScreen();
      } else {
         menu = (Menu)message;
      }

      int slot = -1;

      for(int i = 0; i < this.items.length; ++i) {
         if (this.items[i] == menu) {
            slot = i;
            break;
         }
      }

      if (slot != -1 && slot != this.selected) {
         this.keyWidgets[slot].activate();
      }
   }

   private void setCollapsedInLandscape(boolean value) {
      if (this.collapsedInLandscape != value) {
         this.collapsedInLandscape = value;
         if (value) {
            this.inLandscape = BaseWidget.isReady();
         } else {
            this.inLandscape = false;
         }

         this.requestLayout();
         this.repaint();
      }
   }

   private void setHideCenterLabel(boolean value) {
      if (this.hideCenterLabel != value) {
         this.hideCenterLabel = value;
         this.requestLayout();
         this.repaint();
      }
   }

   /**
    * Spacing comes from the style state, defaulting to 0; setSpacing relayouts only when the value
    * changes.
    */
   public final void applyStyleState() {
      super.applyStyleState();
      this.setSpacing(this.styleState.getIntOr(-2147483634, true, 0));
   }
}
