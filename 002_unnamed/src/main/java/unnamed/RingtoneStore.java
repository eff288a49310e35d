/*
 * Keeps ringtone records for media files in the configured ringtone folders, persisted as byte
 * records in a PersistentStore named Ringtones. The constructor loads the saved records, then
 * reload moves the current list aside and walks each root. It reuses any old record whose uri
 * matches a file still present, saves a record for each new file, and fires 1401. Downloads arrive
 * through onResponse and writeFile puts them in the first root with room, firing 1402; deletion
 * fires 1403.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStoreException;

public final class RingtoneStore implements SizeListener, ResponseListener {
 /**
  * -1 means no default ringtone; otherwise it matches a record's kind field.
  */
 public int defaultId = -1;
 private ObjectVector roots = null;
 private String rootPath = null;
 public ObjectVector ringtones = null;
	/**
	 * Records from before the running reload; each one matched by a scanned file is removed from
	 * here, and the rest are dropped when the scan ends.
	 */
	private ObjectVector previousRingtones = null;
	private final ListenerList dispatcher = new ListenerList();
	/**
	 * Position in roots of the root being scanned; -1 when no scan is in progress.
	 */
	private int scanIndex = -1;
	private PersistentStore recordStore;
	/**
	 * Read by writeFile and the error callbacks; writeFile clears it and pendingExtension after
	 * each attempt.
	 */
	private ItemRecord pendingRingtone = null;
	private String pendingExtension;
	private String defaultFile;
	
 public RingtoneStore() {
  this.roots = StorageUtil.getRingtoneDirs();
  this.rootPath = StorageUtil.getDbRoot();
  this.ringtones = new ObjectVector();
  openStore();
  defaultId = AppConfig.getInstance().getInt("default.ringtone.id", -1);
  defaultFile = AppConfig.getInstance().getString("default.ringtone.file");
  // The stored ringtones are matched with the files now in the ringtone folders.
  reload();
 }

 public final synchronized int getCount() {
  return ringtones.count;
 }
 
 /**
  * Matches on the kind field, which saveRingtone fills with the record id; returns the first match
  * or null.
  */
 public final synchronized ItemRecord findById(int id) {
  int count = ringtones.count;
      for (int r = 0; r < count; r++) {
       ItemRecord record = (ItemRecord)ringtones.get(r);
       if (record.kind == id) {
        return record;
       }
      }
      return null;
 }
 
 public final synchronized ItemRecord findByRecordId(int id) {
  int count = ringtones.count;
      for (int r = 0; r < count; r++) {
       ItemRecord record = (ItemRecord)ringtones.get(r);
       if (record.index == id) {
        return record;
       }
      }
      return null;
 }
 
    public final synchronized ObjectVector snapshot() {
        return new ObjectVector(this.ringtones);
    }
 
 public final synchronized void reload() {
  try {
   recordStore.syncStore();
   previousRingtones = ringtones;
   ringtones = new ObjectVector();
   // With no roots, or while a scan is already running, the list stays empty and 1401 is fired
   // with Flag.OFF.
   if (scanIndex == -1 && !roots.isEmpty()) {
    scanIndex = 0;
    scanRoot((String)roots.get(scanIndex));
   } else {
    fireEvent(1401, Flag.OFF, null);
   }
  } catch (Exception e) {
   fireEvent(1401, Flag.OFF, null);
  }
 }
 
 /**
  * An unknown id changes nothing; when a default file path is set, the chosen file is copied there
  * and a failed copy is ignored.
  */
 public final synchronized void setDefaultById(int id) {
  ItemRecord item = findById(id);
  if(item != null) {
   this.defaultId = id;
   AppConfig.getInstance().putInt("default.ringtone.id", this.defaultId);
   if(StringUtils.isNotEmpty(defaultFile)) {
    try {
     FileUtil.copyFile(item.uri, defaultFile);
    } catch (Exception e) {
    }
   }
  }
 }
 
 public final synchronized int getDefaultId() {
  return defaultId;
 }
 
 public final synchronized boolean setDefaultFile( String fileName )
 {
  boolean valid = false;
  if ( StringUtils.isNotEmpty(fileName) )
  {
   // check if we already set to correct file name.
   if(defaultFile == null || !defaultFile.endsWith(fileName))
   {
    // if not, update it.
    String root = findRootWithSpace(0x493E0);
    if ( StringUtils.isNotEmpty(root) )
    {
     defaultFile = root + fileName;
     AppConfig.getInstance().putString("default.ringtone.file", defaultFile);
    }
   }
   // Returns whether a file exists at the stored path, which may be the older one if no root had
   // more than 0x493E0 (300000) bytes free.
   valid = FileUtil.exists2( defaultFile );    
  }
  else
  {
   // An empty name clears the setting, and the method returns false.
   defaultFile = null;
   AppConfig.getInstance().remove("default.ringtone.file");
  }
  return valid;
 }

 private void fireEvent(int action, Flag success, Object data) {
  dispatcher.dispatch(action, success, data, this, 29);
 }

    /**
     * The item leaves the in-memory list even if deleting its record fails; result is Flag.ON only
     * when the record was deleted. The file is deleted independently, and 1403 always fires, with
     * null when the id is unknown.
     */
    public final synchronized void deleteRingtone(int id, boolean deleteFile) {
        Flag result = Flag.OFF;
        ItemRecord item = this.findById(id);

        try {
            if (item != null) {
                this.ringtones.remove(item);
                this.recordStore.deleteRecord(item.kind);
                result = Flag.ON;
            }
        } catch (RecordStoreException e) {
        }

        try {
            if (deleteFile && item != null)
                FileUtil.deleteFile(item.uri);
        } catch (IOException e) {
        }

        this.fireEvent(1403, result, item);
    }

 /**
  * Any failure while reading deletes the whole store, reopens it and starts with an empty list.
  */
 private void openStore() {
  try {
   recordStore = PersistentStore.open(rootPath, "Ringtones", true, -1, 0);
   if (recordStore.getNumRecords() > 0) {
    int[] ids = recordStore.getRecordIds();
    for (int i = 0; i < ids.length; i++) {
     ItemRecord ringtone = ItemRecord.fromBytes(recordStore.getRecord(ids[i]));
     ringtones.add(ringtone);
    }
   }
  } catch (Exception e) {
   resetStore();
   try { recordStore = PersistentStore.open(rootPath, "Ringtones", true, -1, 1); } catch (Exception e2) {}
   ringtones.clear();
  }
 }

 private void resetStore() {
  try {
   if (recordStore != null) {
    recordStore.closeRecordStore();
    recordStore = null;
   }
  } catch (Exception e2) {
  }
  try {
   PersistentStore.deleteStore(rootPath, "Ringtones", 1);
  } catch (Exception e) {}
 }

 private ItemRecord findByFile(String fileName) {
  ItemRecord result = null;
  if (previousRingtones != null) {
   for (int r = 0; r < previousRingtones.count; r++) {
    ItemRecord candidate = (ItemRecord)previousRingtones.get(r);
    if (fileName.equals(candidate.uri)) {
     return candidate;
    }
   }
  }
  return result;
 }
 
 /**
  * Needs pendingRingtone and pendingExtension to be set; the file path is the chosen root plus
  * pendingExtension.
  */
 private synchronized boolean writeFile(byte[] data) {
  Flag success = Flag.OFF;
  String root = findRootWithSpace(data.length);
  if (StringUtils.isNotEmpty(root)) {
   String filename = root + pendingExtension;
   FileConnection fileConnection = null;
   OutputStream output = null;
   try {
    FileUtil.deleteFile(filename);
    fileConnection = (FileConnection)Connector.open(filename);
    fileConnection.create();
    output = fileConnection.openOutputStream();
    output.write(data, 0, data.length);
    output.close();
    fileConnection.close();
    pendingRingtone.uri = filename;
    pendingRingtone.timestamp = FileUtil.getFileSize(filename);
    pendingRingtone.parseTitleParts();
    saveRingtone(pendingRingtone);
    success = Flag.ON;
   } catch (Exception e) { }
  }
  // Fires whether or not the write worked, and the pending fields are cleared either way.
  fireEvent(1402, success, pendingRingtone);
  pendingRingtone = null;
  pendingExtension = null;
  return success.isOn();
 }
 
    /**
     * Returns the first root, in list order, whose free space is strictly greater than minSize, or
     * null. Example: minSize 1000 with roots offering 500 and 5000 bytes picks the second.
     */
    public final String findRootWithSpace(int minSize) {
        int count = this.roots.size();
        String root = null;

        for (int i = 0; i < count; i++) {
            String candidate = (String) this.roots.get(i);
            long available = StorageUtil.getAvailableSize(candidate);
            if (minSize < available) {
                root = candidate;
                break;
            }
        }

        return root;
    }
 
 /**
  * A new record (kind -1) is written once to get its id, then rewritten so the stored bytes carry
  * that id. Store errors are ignored and the record still joins the list.
  */
 public final synchronized void saveRingtone(ItemRecord ringtone) {
  try {
   byte[] data = ringtone.toBytes();
   int index = recordStore.addRecord(data, 0, data.length);
   if (ringtone.kind == -1) {
    ringtone.kind = index;
    data = ringtone.toBytes();
    recordStore.setRecord(index, data, 0, data.length);
   }
  } catch (Exception e) {
  }
  ringtones.add(ringtone);
 }

 /**
  * Accepts the listed extensions in any case, except a file whose name, without a .rem suffix,
  * appears inside the default file path; for a default path ending in tone.mp3, a scanned tone.mp3
  * is skipped.
  */
 private boolean isMediaFile(String fileName) {
  boolean accepted = StringUtils.endsWithIgnoreCase(fileName, ".rem");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".3gp");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".aac");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".dcf");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".m4a");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".mp3");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".mp4");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".odf");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".wav");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".wma");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".mid");
  accepted = accepted || StringUtils.endsWithIgnoreCase(fileName, ".midi");
  // skip the file that holds the copy of the default ringtone
  if(accepted && StringUtils.isNotEmpty(defaultFile))
  {
   String testName = RingtoneStore.stripExtension(fileName);
   if(defaultFile.indexOf(testName) != -1)
   {
    accepted = false;
   }
  }
  return accepted;
 }
 
 /**
  * Only .rem is removed: song.rem becomes song, song.mp3 is unchanged.
  */
 private static String stripExtension(String fileName) {
  String testName = fileName;
  if (StringUtils.endsWithIgnoreCase(testName, ".rem")) {
   testName = testName.substring(0, testName.length() - ".rem".length());
  }
  return testName;
 }

 public final synchronized void setChecked(boolean checked) {
  try {
   if(recordStore != null)
   {
    recordStore.closeRecordStore();
   }
  } catch (RecordStoreException e) {
  }
 }

 /**
  * Returns null when the url is not a directory or the listing fails or is null; the connection is
  * closed in every case.
  */
 private static ObjectVector listFiles(String rootUrl) {
  ObjectVector listing = null;
  FileConnection file = null;
  try {
   file = FileUtil.openConnection(rootUrl, Connector.READ);
   if (file.isDirectory()) {
    Enumeration e = file.list();
    if (e != null) {
     listing = new ObjectVector();
     while (e.hasMoreElements()) {
      listing.add((String)e.nextElement());
     }
    }
   }
  } catch (Exception e) {
  }
  FileUtil.closeConnection(file);
  return listing;
 }
 
 private void scanRoot(String rootUrl) {
  ObjectVector files = listFiles(rootUrl);
  if (files != null && !files.isEmpty()) {
   String fileName = null;
   for (int i = 0; i < files.count; i++) {
    fileName = (String)files.get(i);
    ItemRecord ringtone = null;
    if (isMediaFile(fileName)) {
     // Stored uris have .rem removed, so the lookup uses the same form.
     String url = RingtoneStore.stripExtension(rootUrl + fileName);
     if (previousRingtones != null) {
      ringtone = findByFile(url);
      if (ringtone != null) {
       previousRingtones.remove(ringtone);
      }
     }
     if (ringtone == null) {
      ringtone = new ItemRecord();
      ringtone.uri = url;
      ringtone.timestamp = FileUtil.getFileSize(url);
      ringtone.parseTitleParts();
      // New records are added to the store through saveRingtone; reused ones only rejoin the list.
      saveRingtone(ringtone);
     } else {
      ringtones.add(ringtone);
     }
    }
   }
  }
  // Each root is scanned by a recursive call for the next index; after the last one scanIndex
  // returns to -1 and success is reported.
  scanIndex++;
  if (scanIndex < roots.size()) {
   scanRoot((String)roots.get(scanIndex));
  } else {
   scanIndex = -1;
   if (previousRingtones != null) {
    previousRingtones.clear();
    previousRingtones = null;
   }
   fireEvent(1401, Flag.ON, null);
  }
 }
    
 public final void onResponse(NetRequest req, InputStream stream) {
  try {
   byte[] data = req.readContent().toByteArray();
   writeFile(data);
  } catch (Exception e) {
   // A failed read reports failure but leaves the pending fields set.
   fireEvent(1402, Flag.OFF, pendingRingtone);
  }
 }

 public final void onError(NetRequest req, Exception e) {
  fireEvent(1402, Flag.OFF, pendingRingtone);
 }

 public final boolean supportsCancel() {
  return false;
 }
}
