package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class RingtoneUtil {
 /**
  * Each row has four counts. The rows are ordered so that their first value runs from 1 to 5.
  */
 public static final int[][] HANDLE_LAYOUTS = {
     { 1, 1, 1, 1 },
     { 2, 2, 1, 1 },
     { 3, 3, 1, 1 },
     { 4, 3, 2, 1 },
     { 5, 4, 3, 1 }
 };
 
 private static final String TEST_DIR_NAME = "dbtest/";
 private static final String TEST_FILE_NAME_PREFIX = "testf";
 private static final byte[] HEADER = { 0x4D, (byte)0x4D, 0x43, 0x0A };
 
 /**
  * Returns the number of file handles available to the database. The result is
  * probed once per database root and kept in the configuration; a root of "*"
  * accepts any stored value.
  */
 public static int getMaxFileHandles() {
     AppConfig appConfig = AppConfig.getInstance();
     int maxFileHandles = appConfig.getInt("db.mode.maxfilehandles", -1);
     String maxFileHandlesRoot = appConfig.getString("db.mode.maxfilehandles.root");

     // A root of "*" accepts any stored count that is not negative.
     if (maxFileHandles >= 0 && "*".equals(maxFileHandlesRoot)) {
         return maxFileHandles;
     }

     String dbRootUrl = UrlUtil.rootUrl(StorageUtil.getDbRoot());
     if (maxFileHandles >= 0 && dbRootUrl.equals(maxFileHandlesRoot)) {
         return maxFileHandles;
     }

     // A new probe also overwrites conn.profile and the stored count.
     maxFileHandles = probeMaxHandles();
     appConfig.putString("db.mode.maxfilehandles.root", dbRootUrl);

     return maxFileHandles;
 }
 
    private static int probeMaxHandles() {
        boolean onlyRecordStore = AppConfig.getInstance().getBoolean("db.rms.only", false);
        // Probes 5 handles when only the record store is used, otherwise 23. Five are kept back,
        // so 23 openable handles give 18.
        int maxFiles = onlyRecordStore ? 5 : 23;
        int openHandles = countOpenable(maxFiles);
        int fileHandles = 0;
        int connectionProfile;
        if (openHandles >= 5) {
            if (!onlyRecordStore) {
                fileHandles = openHandles - 5;
            }
            connectionProfile = 5;
        } else {
            fileHandles = 0;
            if (openHandles > 0) {
                connectionProfile = openHandles;
            } else {
                connectionProfile = 1;
            }
        }

        // Profiles run from 0 to 4. For example, 3 openable handles give profile 2, and none gives
        // profile 0.
        connectionProfile--;

        AppConfig.getInstance().putInt("db.mode.maxfilehandles", fileHandles);
        AppConfig.getInstance().putInt("conn.profile", connectionProfile);
        return fileHandles;
    }
 
 private static void closeAll(FileProbe[] files) {
  for (int i = 0; i < files.length; i++) {
   if (files[i] != null) {
    files[i].close();
    files[i] = null;
   }
  }
 }
 
 private static int countOpenable(int max) {
  FileProbe[] files = new FileProbe[max];
  FileConnection fc = null;
  String storageLocation = null;
  try {
   // make a stub directory to create the files in
   storageLocation = StorageUtil.getDbRoot();
   String testDirUrl = storageLocation + TEST_DIR_NAME;
   fc = FileUtil.openConnection(testDirUrl, Connector.READ_WRITE);
   if (!fc.exists()) {
    fc.mkdir();
   }
  } catch (Exception e) {
   // If the test directory can't be made, the probe reports 0 handles.
   if (fc != null) {
    try { fc.delete(); } catch (Exception e2) {}
    FileUtil.closeConnection(fc);
   }
   return 0;
  }
  FileUtil.closeConnection(fc);
  String testFileUrl = null;
  int openable = 0;
  // Files stay open at the same time until the first one fails, so the count is how many can be
  // open at once.
  for (int i = 0; i < files.length; i++) {
   testFileUrl = storageLocation + TEST_DIR_NAME + TEST_FILE_NAME_PREFIX + i;
   try {
    files[i] = new FileProbe();
    files[i].open(testFileUrl);
    openable++;
   } catch (Exception e) {
    break;
   }
  }
  closeAll(files);
  try {
   // remove the test directory and everything in it
   FileUtil.deleteRecursive(storageLocation + TEST_DIR_NAME, false);
  } catch (IOException e) { }
  return openable;
 }
 
 /**
  * Gets the bytes written to and read back from each probe file.
  * @return the header
  */
 public static byte[] getHeader() {
  return HEADER;
 }
 
 /**
  * private constructor for utility class to prevent instantiation.
  */
 private RingtoneUtil() { }
}
