package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * Holds one test file open so that the number of files that can be open at the same time can be
 * counted.
 */
public final class FileProbe {
 private FileStore file;
 
 FileProbe() { }
 
 /**
  * Creates the file, writes the header and reads it back.
  * @param url the absolute path for this file.
  * @throws Exception if the file can't be written or read.
  */
 public final void open(String url) throws Exception {
  file = new FileStore(url, Connector.READ_WRITE, true);
  // The header is written, then read back from the start, to check that the handle really works.
  file.inputNeedsReset = false;
  file.write(RingtoneUtil.getHeader());
  file.seek(0);
  byte[] header = new byte[RingtoneUtil.getHeader().length];
  file.readFully(header);
 }
 
 /**
  * Deletes the file if it is opened and closes it.
  */
 public final void close() {
  if (file != null) {
   try {
    // Errors from deleting and closing are ignored separately, so a failed delete still closes the
    // file.
    file.delete();
   } catch (IOException e) { }
   try {
    file.close();
   } catch (IOException e) { }
  }
 }
}
