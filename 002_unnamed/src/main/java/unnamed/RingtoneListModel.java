/*
 * Exposes a list of track ids as a media list whose items are loaded on demand from a
 * RecordStoreBase; the descriptive getters return fixed placeholder values.
 */
package unnamed;

import java.util.Enumeration;

public final class RingtoneListModel extends AbstractMediaList {
 private final IntList ids;
 private final RecordStoreBase source;

 public RingtoneListModel(IntList ids, RecordStoreBase source) {
  this.source = source;
  this.ids = ids;
 }

 public final int getIndex() { return 0; }
 public final String getFooter() { return null; }
 public final int getCount() { return 0; }
 public final String getSubtitle() { return null; }
 public final int getSize() { return -65537; }
 public final String getTitle() { return null; }
 public final String getSummary() { return null; }
 public final String getDetail() { return null; }
 public final Enumeration elements() { return null; }
 /**
  * Maps the position to a track id and loads that single track.
  */
 public final Labeled get(int itemIndex) { return source.getTrack(ids.get(itemIndex), false); }

 /**
  * Collects the ids at positions start up to start + end - 1 and loads those tracks in one call.
  */
 public final ObjectVector getRange(int start, int end) {
  IntList subset = new IntList(end);
  for (int i = start; i < start + end; i++) {
   subset.add(ids.get(i));
  }
  return source.loadTracksWithNames(subset);
 }
 
 public final int size() { return ids.size; }

 /**
  * Only MemberInfo items can match, found by their id; anything else gives -1.
  */
 public final int indexOf(Labeled item) {
  if (item instanceof MemberInfo) {
   int id = ((MemberInfo)item).id;
   return ids.indexOf(id);
  }
  return -1;
 }

 public final Bitmap getImage() { return null; }
 public final String getExtra() { return null; }
}
