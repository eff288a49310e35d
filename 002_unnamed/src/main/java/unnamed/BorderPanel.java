/*
 * Wraps one target item and can surround it with up to four captioned cells, indexed top, bottom,
 * left and right. Most getters, setters and event hooks go straight to the target, while
 * background and enabled state are set on both the panel and the target. Cells are made lazily by
 * setCellContent and measured at their natural size. setBounds2 carves the cells off the panel's
 * box and gives the rest to the target. When a cell's action id reaches matchesValue, the panel
 * turns it into key events for the target.
 */
package unnamed;

public final class BorderPanel extends FormItem {
   
   private static final String[] CELL_IDS 
         = { "mobile.browser.iqd.top", "mobile.browser.iqd.bottom", "mobile.browser.iqd.left", "mobile.browser.iqd.right" };
   
   // key code sent to the target for each cell
   private static final int[] CELL_KEYS = { -1, -2, -3, -4 }; 
   
   private final FormItem target;
   
   /**
    * One slot per CELL_IDS index. A slot stays null until setCellContent first fills it, and null
    * slots take no space in measuring or layout.
    */
   private final CaptionedItem[] cells;
   
   public BorderPanel(FormItem widget) {
      setFocusable(true);
      addChild(widget);
      
      this.target = widget;
      this.cells = new CaptionedItem[4];
   }
   
   /**
    * cellIndex must be 0 to 3, matching CELL_IDS. The cell is created on the first call and reused
    * after that, so later calls only replace its content.
    */
   public final void setCellContent(int cellIndex, LayoutGrid content) {
      if (cells[cellIndex] == null) {
         cells[cellIndex] = createCell(cellIndex);
      }
      
      CaptionedItem cell = cells[cellIndex];
      cell.setContentValue(content);
      invalidate();
   }

   private CaptionedItem createCell(int cellIndex) {
      CaptionedItem cell = new CaptionedItem(1);
      // The cell reports activation back to this panel, and its action id is what matchesValue
      // compares.
      cell.target = this;
      cell.action = CELL_IDS[cellIndex];
      addChild(cell);
      return cell;
   }
   
   public final void setHandler(Menu listener) {
      target.setHandler(listener);
   }
   
   public final int getSpacing(boolean horizontal) {
      return target.getSpacing(horizontal);
   }

   public final void setSpacing(int value, boolean horizontal) {
      target.setSpacing(value, horizontal);
   }

   public final boolean handleKey(String actionId, int source) {
      return target.handleKey(actionId, source);
   }

   public final void setBackground(Painter value) {
      super.setBackground(value);
      target.setBackground(value);
   }

   public final void setBackground2(Painter value) {
      super.setBackground2(value);
      target.setBackground2(value);
   }

   public final String getAction() {
      return target.getAction();
   }

   public final void setAction(String value) {
      target.setAction(value);
   }

   public final KeyValueMatcher getCommand() {
      return target.getCommand();
   }

   public final void setCommand(KeyValueMatcher value) {
      target.setCommand(value);
   }

   public final Object getPayload() {
      return target.getPayload();
   }

   public final void setData(Object value) {
      target.setData(value);
   }

   public final void setEnabled(boolean value) {
      super.setEnabled(value);
      target.setEnabled(value);
   }

   public final boolean isInteractive() {
      return target.isInteractive();
   }

   public final boolean isSelectable() {
      return target.isSelectable();
   }

   public final void onPositionChanged(int position) {
      target.onPositionChanged(position);
   }

   public final void onActivate() {
      target.onActivate();
   }

   /**
    * Returns false while the target is disabled or not focusable. The id is compared by reference
    * with CELL_IDS, so it matches the very String object that createCell stored as a cell's
    * action. On a match the target gets a command event and then an input event, both carrying
    * that cell's CELL_KEYS code; for example the left cell, index 2, sends -3.
    */
   public final boolean matchesValue(String id, Actionable item) {
      if (!target.isEnabled() || !target.isFocusable2()) {
         return false;
      }
      
      for (int i = 0; i < 4; i++) {
         if (id == CELL_IDS[i]) {
            target.dispatchCommand(new Event(1, CELL_KEYS[i], 0, false));
            target.dispatchInput(new Event(2, CELL_KEYS[i], 0, false));
            return true;
         }
      }
      
      return false;
   }
   
   public final void activate() {
      target.activate();
   }
   
   public final ObjectVector getLayoutInfo() {
      return target.getLayoutInfo();
   }
   
   /**
    * Left and right cells add their natural widths to the target's minimum width. Top and bottom
    * cells do not change the width.
    */
   public final int computePreferredWidth() {
      int width = target.getMinimumWidth();
      
      if (cells[2] != null) {
         width += cells[2].constrainSize(Dimension.ZERO).width;
      }
      
      if (cells[3] != null) {
         width += cells[3].constrainSize(Dimension.ZERO).width;
      }
      
      return width;
   }

   public final int computePreferredHeight(int width) {
      int height = target.computeHeightForWidth(width);
      
      if (cells[0] != null) {
         height += cells[0].constrainSize(Dimension.ZERO).height;
      }
      
      if (cells[1] != null) {
         height += cells[1].constrainSize(Dimension.ZERO).height;
      }
      
      return height;
   }
   
   /**
    * Top and bottom cells are centred horizontally and take their height off the box first; left
    * and right cells are then centred vertically in the height that remains. Example: base
    * (0,0,100,50) with a 20x10 top cell and a 15x8 left cell puts the top cell at (40,0) and the
    * left cell at (0,26), and the target gets (15,10,85,40).
    */
   public final void setBounds2(Rect base) {
      int x = base.x;
      int y = base.y;
      int width = base.width;
      int height = base.height;
      
      if (cells[0] != null) {
         Dimension measured = cells[0].constrainSize(Dimension.ZERO);
         cells[0].setBounds(x + (width - measured.width) / 2, y, measured.width, measured.height);
         y += measured.height;
         height -= measured.height;
      }
      
      if (cells[1] != null) {
         Dimension measured = cells[1].constrainSize(Dimension.ZERO);
         cells[1].setBounds(x + (width - measured.width) / 2, y + height - measured.height, measured.width, measured.height);
         height -= measured.height;
      }
      
      if (cells[2] != null) {
         Dimension measured = cells[2].constrainSize(Dimension.ZERO);
         cells[2].setBounds(x, y + (height - measured.height) / 2, measured.width, measured.height);
         x += measured.width;
         width -= measured.width;
      }

      if (cells[3] != null) {
         Dimension measured = cells[3].constrainSize(Dimension.ZERO);
         cells[3].setBounds(x + width - measured.width, y + (height - measured.height) / 2, measured.width, measured.height);
         width -= measured.width;
      }
      
      target.setBounds(x, y, width, height);
   }
}
