/*
 * Opens image Bitmaps either from a packaged archive, for URLs with the ipa extension, or from
 * files under a path prefix. Exactly one of archive and resourcePrefix is set.
 */
package unnamed;

import java.io.IOException;

// Resource loader for images
public final class ResourceLoader {
   private ResourceArchive archive;

   private String resourcePrefix;
   
   private String[] entryNames; // known entry names, matched ignoring case to get the exact spelling

   public ResourceLoader(String url) throws IOException {
      if ("ipa".equals(UrlUtil.fileExtension(url))) {
         this.archive = ResourceArchive.open(url);
         return;
      }

      // Drops the first four characters, the length of "res:", whatever those characters are.
      this.resourcePrefix = url.substring("res:".length());
   }
   
   public final Bitmap open(String name) throws IOException {
      if (resourcePrefix != null) {
         String targetName;
         
         // When entryNames is set, the first case-insensitive match supplies the stored spelling.
         // With no match, the name is used as given.
         if (entryNames != null) {
            String[] checkNames = entryNames;
            String literal = name;
            int i = 0;
            for (int limit = checkNames.length; i < limit; ++i) {
               if (name.equalsIgnoreCase(checkNames[i])) {
                  literal = checkNames[i];
                  break;
               }
            }

            targetName = literal;
         } else {
            targetName = name;
         }
         
         return Bitmap.fromFile(UrlUtil.joinPath(this.resourcePrefix, targetName));
      }

      // In archive mode, the whole entry is read and the archive's stream closed before the bytes
      // are decoded.
      byte[] bytes = archive.readEntry(name);
      archive.closeInputStream();
      return Bitmap.fromBytes(bytes, 0, bytes.length);
   }
   
   public final void close() {
      if (archive != null) {
         archive.closeInputStream();
      }
   }
}
