/*
 * Saves the string resources for one name and locale in a single RMS record and reads them back.
 * store() has buildRecord write every string value into a binary image: a header of sorted
 * key/offset entries, then the UTF-8 data. That image is written, length-prefixed, into a freshly
 * recreated record store. One constructor loads from a given stream. The other reopens that store
 * and loads its first record, keeping it only when the stored revision is newer than the version
 * passed in; otherwise it throws UiException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordResource extends RecordBase {

  private final String resourceName;
  private final String resourceLocale;

  public RecordResource(String resourceName, String resourceLocale, String version) {
    this.resourceName = resourceName;
    this.resourceLocale = resourceLocale;
    loadIfCurrent(version);
  }

  public RecordResource(String resourceName, String resourceLocale, ByteArrayInputStream is) {
    this.resourceName = resourceName;
    this.resourceLocale = resourceLocale;
    load(is);
  }

  /**
   * E.g. name "ui" and locale "en" give the store name "ui_rsc_en".
   */
  private static String recordStoreName(String name, String locale) {
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    sb.append("_rsc_");
    sb.append(locale);
    return sb.toString();
  }

  // An index entry is the key followed by the data offset with the value type in the top byte.
  private static void writeEntry(ByteStream bs, int offset, int key, byte valueType) {
    bs.writeInt(key);
    // Offsets must stay below 2^24, or their high bits would mix with the type byte.
    bs.writeInt(offset | valueType << 24);
  }

  private ByteStream buildRecord() {
    IntList ids = new IntList();
    ids.addAll(getReader());
    // Sorting writes the index entries in ascending key order.
    Sorter.sortIntList(ids);

    int count = ids.size;
    // One 8-byte entry per key plus a terminating entry, plus 8 bytes for the leading magic int
    // and header length. This is also the absolute offset where the data starts; e.g. 2 keys give
    // 32: 8 leading bytes, 24 header bytes, data from 32.
    int headerSize = (count + 1) * 8 + 8;
    ByteStream dataStream = new ByteStream();
    ByteStream headerStream = new ByteStream(headerSize - 8);

    for (int i = 0; i < count; i++) {
      int id = ids.get(i);
      Object value = get(id, false);
      if (value == null) {
        continue;
      }
      // Only values that are Strings and encode as UTF-8 get an entry; any others are skipped, and
      // their slot is zero-filled below.
      if (!(value instanceof String)) {
        continue;
      }
      String str = (String) value;
      byte[] encoded;
      try {
        encoded = str.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        continue;
      }
      writeEntry(headerStream, headerSize + dataStream.count, id, (byte)1);
      dataStream.write(encoded);
    }

    // The terminating entry has key Integer.MIN_VALUE, type 0 and the offset just past the last
    // string, so each string's byte length is the next entry's offset minus its own.
    writeEntry(headerStream, headerSize + dataStream.count, Integer.MIN_VALUE, (byte)0);

    // Pads with zero ints up to the room reserved for count+1 entries, so the header length
    // written below is always (count+1)*8.
    while (headerStream.count < headerSize - 8) {
      headerStream.writeInt(0);
    }
    ByteStream result = new ByteStream(8 + headerStream.count + dataStream.count);
    // The record starts with this fixed int, followed by the header length, the header and the
    // data.
    result.writeInt(-296924912);
    result.writeInt(headerStream.count);
    result.append(headerStream);
    result.append(dataStream);
    return result;
  }

  private void loadIfCurrent(String version) {
    String storeName = recordStoreName(resourceName, resourceLocale);
    boolean needsRebuild = false;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, false);
      // Only the first record is read; it begins with the int length that store() writes, followed
      // by that many content bytes.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (enumeration.hasNextElement()) {
        byte[] data = enumeration.nextRecord();
        ByteStream reader = new ByteStream(data);
        byte[] contentBytes = new byte[reader.readInt()];
        reader.readFully(contentBytes);
        ByteArrayInputStream bais = new ByteArrayInputStream(contentBytes);
        load(bais);
        String currentRev = (String) get(LocaleManager.getRevision(), true);
        try {
          // Returns normally, keeping the loaded values, only when version is lower than the
          // revision stored under LocaleManager.getRevision(); e.g. "3" against a stored "5" keeps
          // them, "5" against "5" does not.
          int loadedVersion = Integer.parseInt(version);
          int refVersion = Integer.parseInt(currentRev);
          if (loadedVersion < refVersion) {
            return;
          }
          // An equal or newer version marks the store for deletion; unparseable numbers, an empty
          // store or any exception leave it in place.
          needsRebuild = true;
        } catch (NumberFormatException e) {
        }
      }
    } catch (Exception e) {
    } finally {
      FileUtil.closeRecordStore(store);
    }
    // Every path except that early return ends in UiException, and the store is deleted only when
    // the version comparison ran.
    if (needsRebuild) {
      deleteStore(storeName);
    }
    throw new UiException(5, "resource outdated");
  }

  private static void deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }

  public final void store() throws IOException {
    ByteStream content = buildRecord();
    String storeName = recordStoreName(resourceName, resourceLocale);
    RecordStore store = null;
    try {
      // The old store is removed first, so the new one holds just the single record written here.
      deleteStore(storeName);
      store = RecordStore.openRecordStore(storeName, true);
      ByteStream wrapper = new ByteStream(content.count + 4);
      // Length prefix that loadIfCurrent reads back before the content.
      wrapper.writeInt(content.count);
      wrapper.append(content);
      wrapper.writeToRecordStore(store);
    } catch (RecordStoreException e) {
    } finally {
      FileUtil.closeRecordStore(store);
    }
  }
}
