/*
 * Shows a storage usage screen: a chart bound to the SizeCalculator singleton followed by four
 * size rows. onEnter creates the rows through buildItems. setRunning(true) subscribes this form to
 * the calculator and refreshes the rows, and setRunning(false) unsubscribes it. Calculator events
 * 200 and 201 with their flag on carry a Long, which is passed to the UI thread and applied by
 * updateSizes. updateSizes dereferences the rows, so buildItems must have run before it.
 */
package unnamed;

public final class MemoryMeterForm extends LibraryBrowser implements EventListener {

   private SizeCalculator memoryInfo;
   private CacheUsagePanel chart;
   private TitledSizeRow myLibItem;
   private TitledSizeRow otherItem;
   private TitledSizeRow freeItem;
   private TitledSizeRow totalItem;

   public MemoryMeterForm(String title) {
      super(title);

      setShown(true);

      memoryInfo = SizeCalculator.getInstance();
   }

   public final void onEnter() {
      buildItems(getMenuBar());

      navigateToIndex(128);
   }

   private void buildItems(FilterableListScreen screen) {
      chart = screen.addChoiceItem(memoryInfo, null);
      chart.setFocusable(false);

      long mylibSize = memoryInfo.getCachedSize();
      long freeSize = memoryInfo.totalSize;
      long otherSize = memoryInfo.currentSize;

      int iconID;
      if (AppConfig.getInstance().getBoolean("mode.store", true)) {
         iconID = 207;
      } else {
         iconID = 131;
      }

      // For example, cached size 1000, totalSize 300 and currentSize 200 give size_mylib 200,
      // size_other max(1000-300-200, 0) = 500 and size_free 300, with the total row showing 1000;
      // if the difference is negative, the clamp shows 0.
      myLibItem = screen.addTimedItem("size_mylib", iconID, otherSize);
      otherItem = screen.addTimedItem("size_other", 133,
            Math.max(mylibSize - freeSize - otherSize, 0L));
      freeItem = screen.addTimedItem("size_free", 132, freeSize);

      screen.addSeparator();

      totalItem = screen.addTimedItem(null, 134, mylibSize);
   }

   /**
    * Uses the same formula as buildItems, but takes the size_mylib value from the caller. The
    * other row is set to cached size minus totalSize minus that value.
    */
   private void updateSizes(long otherSize) {
      long mylibSize = memoryInfo.getCachedSize();
      long freeSize = memoryInfo.totalSize;

      myLibItem.setSizeBytes(otherSize);
      otherItem.setSizeBytes(mylibSize - freeSize - otherSize);
      freeItem.setSizeBytes(freeSize);
      totalItem.setSizeBytes(mylibSize);
   }

   public final void onEvent(int event, final Flag flag, final Object value,
         Object arg) {
      switch (event) {
         case 200 :
         case 201 : {
            if (flag.isOn()) {
               // The event arrives off the UI thread, so the update is posted through runOnUi.
               // value must be a Long, or the cast throws when the Runnable runs.
               GameMidlet.getInstance().runOnUi(new Runnable() {

                  private final Object data = value;
                  private final MemoryMeterForm owner = MemoryMeterForm.this;

                  public final void run() {
                     long longValue = ((Long) data).longValue();
                     MemoryMeterForm.refreshUsed(owner, longValue);
                  }

               });
            }
            break;
         }
      }

   }

   /**
    * Listens to the calculator only while running, and refreshes immediately from currentSize so
    * the rows are current on resume.
    */
   public final void setRunning(boolean toggle) {
      super.setRunning(toggle);

      if (toggle) {
         memoryInfo.addListener(this);
         updateSizes(memoryInfo.currentSize);
      } else {
         memoryInfo.removeListener(this);
      }
   }

   public static void refreshUsed(MemoryMeterForm meter, long value) {
      meter.updateSizes(value);
   }

}
