/*
 * Shows RingtoneItem entries as one row of title cells, each sending the browser to its item's
 * url, with one cell marked as selected by style.
 */
package unnamed;

public final class PlaylistMenu extends GridLayout {
 private int selectedIndex = -1;

 public PlaylistMenu() {
  setRowCount(1);
 }

 public final void setItems(ObjectVector items) {
  // Columns are set to zero while cells are added and to the item count afterwards; the first cell
  // is selected when the list is not empty.
  removeAllChildren2();
  setColumnCount(0);
  selectedIndex = -1;
  int count = items.count;
  for (int i = 0; i < count; i++) {
   RingtoneItem item = (RingtoneItem)items.get(i);
   addChild(buildItem(item));
  }
  setColumnCount(count);
  if (count > 0) {
   setSelected(0);
  }
  invalidate();
 }

 private SizedWidget buildItem(RingtoneItem item) {
  TitleBarItem titleItem = new TitleBarItem();
  titleItem.setStyle(IdCodec.withSub(styleId, 22));
  titleItem.setTitle(item.title);
  titleItem.setIconSource(item.iconSource);
  titleItem.setTitleFont(item.titleFont);
  titleItem.setAction("com.altarel.mobile.ui.browser.goto");
  titleItem.setData(item.url);
  titleItem.setCommand((KeyValueMatcher)null);
  return titleItem;
 }

 /**
  * Gives the old cell sub-style 22 and the new one 23; -1 means nothing is selected.
  */
 public final void setSelected(int i) {
  if (selectedIndex != i) {
   if (selectedIndex != -1) {
    SizedWidget cell = getCell(0, selectedIndex);
    cell.setStyle(IdCodec.withSub(styleId, 22));
   }
   selectedIndex = i;
   if (selectedIndex != -1) {
    SizedWidget cell = getCell(0, selectedIndex);
    cell.setStyle(IdCodec.withSub(styleId, 23));
   }
  }
 }

 /**
  * Reapplies both sub-styles for a new base style so the selected cell stays marked.
  */
 public final void onStyleChanged(int styleId) {
  int normalStyle = IdCodec.withSub(styleId, 22);
  int selectedStyle = IdCodec.withSub(styleId, 23);
  int count = columnCount;
  for (int i = 0; i < count; i++) {
   BaseWidget cell = getCell(0, i);
   if (i != selectedIndex) {
    cell.setStyle(normalStyle);
   } else {
    cell.setStyle(selectedStyle);
   }
  }
 }
}
