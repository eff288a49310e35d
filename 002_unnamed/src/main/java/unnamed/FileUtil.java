package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * Utility methods for FileConnections.
 *
 */
public final class FileUtil {
    private FileUtil() {}

    /**
     * Deletes the directory's contents and then the directory itself. Subdirectories are recursed
     * into only when recursive is true; a path that does not exist is a no-op.
     */
    public static void deleteRecursive(String aPath, boolean recursive)
            throws IOException {
        FileConnection fc = null;
        try {
            fc = openReadWrite(aPath);
            if (!fc.exists()) return;

            ObjectVector filesToDelete = new ObjectVector();
            Enumeration rootDirectoryEnumeration = fc.list("*", true);
            filesToDelete.addEnumeration(rootDirectoryEnumeration);
            int len = filesToDelete.count;
            for (int i = 0; i < len; i++) {
                String fileNameOrDir = (String) filesToDelete.get(i);
                String absolutePath = fc.getURL() + fileNameOrDir;
                // The file API marks directory entries with a trailing '/'.
                boolean isDir = absolutePath.charAt(absolutePath.length()-1) == '/';
                if (isDir && recursive)
                    deleteRecursive(absolutePath, recursive);
                else
                    deleteFile(absolutePath);
            }
            fc.delete ();
        } finally {
            closeConnection(fc);
        }
    }

    /**
     * Tries to delete a file.
     * @param path absolute path
     */
    public static long deleteFile(String path) throws IOException {
        FileConnection fc = null;
        long fileLength = 0;
        try {
            fc = openReadWrite(path);
            if (fc.exists()) {
                fileLength = fc.fileSize();
                try {
                    fc.delete();
                } catch (Exception e) {
                    // delete() may throw even if the file got deleted.
                    // We check if the file still remains, and if not, ignore the exception.
                    boolean true_exists = fc.exists();
                    if (true_exists) throw e;
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException();
        } finally {
            closeConnection(fc);
        }
        return fileLength;
    }

    /**
     * Tests if a file exists.
     *
     * @param path file path
     * @return true if the file exists
     */
    public static boolean exists2(String path) {
        FileConnection fc = null;
        try {
            fc = openConnection(path, Connector.READ);
            return fc.exists();
        } catch (IOException e) {
            // ignore exception and return false
        } catch (SecurityException e) {
            // We probably just have no access.
            // We return true to avoid overwriting an existing file
            return true;
        } catch (IllegalArgumentException e) {
            // Invalid filename. Return false
        } finally {
            closeConnection(fc);
        }
        return false;
    }

    /**
     * Get the file size, or -1 if no such file exists.
     *
     * @param file file name
     * @return file size, or -1
     */
    public static long getFileSize(String file) {
        FileConnection fc = null;
        try {
            try {
                fc = openConnection(file, Connector.READ);
            } catch (SecurityException ex) {
                // Retry with DRM-encrypted access.
                fc = openConnection(new StringBuffer().append(file)
                        .append("?drm=enc").toString(), Connector.READ);
            }
            if (fc.exists()) return fc.fileSize();
        } catch (Exception e) {
            // not found
        } finally {
            closeConnection(fc);
        }
        return -1;
    }

    public static byte[] readAllBytes(String fileName) throws IOException {
        FileConnection fc = null;
        DataInputStream input = null;
        try {
            fc = openConnection(fileName, Connector.READ);
            long fileSize = fc.fileSize();
            // The whole file must fit in one array, so sizes below 0 or above Integer.MAX_VALUE
            // are refused.
            if (fileSize < 0 || fileSize > Integer.MAX_VALUE)
                throw new IOException();

            byte[] data = new byte[(int)fileSize];
            input = fc.openDataInputStream();
            input.readFully(data);
            return data;
        } finally {
            closeInput(input);
            closeConnection(fc);
        }
    }

    public static long writeStream(String fileName, InputStream stream,
            long expectedLength, boolean overwrite) throws IOException {
        return writeStreamImpl(fileName, stream, expectedLength,
                overwrite, false);
    }

    private static long writeStreamImpl(
            final String fileName,
            final InputStream stream,
            final long expectedLength,
            final boolean overwrite,
            final boolean hidden
    ) throws IOException {
        FileConnection fc = null;
        OutputStream output = null;
        long bytesWritten = 0;
        boolean okay = false;
        boolean created = false;

        try {
            fc = openConnection(fileName, Connector.READ_WRITE);
            if (fc.exists()) {
                if (overwrite) {
                    fc.truncate(0L);
                    created = true;
                }
            } else {
                fc.create();
                created = true;
            }
            if (hidden) fc.setHidden(hidden);

            // An existing file kept because overwrite is false, or an expected length of 0, writes
            // nothing and returns 0.
            if (!created || expectedLength == 0) {
                okay = true;
                return 0;
            }

            output = fc.openOutputStream();

            int bytesToRead = 2048;
            // A small known length shrinks the buffer; for example, 500 bytes gives a 500-byte
            // buffer instead of 2048.
            if (expectedLength > 0 && expectedLength < 2048) {
                bytesToRead = (int)expectedLength;
            }
            byte[] buffer = new byte[bytesToRead];

            int read;
            while ((read = stream.read(buffer, 0, bytesToRead)) != -1) {
                output.write(buffer, 0, read);
                bytesWritten += read;
            }
            okay = true;
        } finally {
            closeOutput(output);
            // A file this call created or truncated is deleted if writing fails, so no
            // half-written file is left. A file kept untouched is never deleted.
            if (!okay && fc != null && created &&
                fc.exists()) {
                try {
                    fc.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            closeConnection(fc);
        }

        return bytesWritten;
    }

    /**
     * Writes a byte array into a new file.
     * The file is created, or truncated if it exists.
     * @param target the target file
     * @param data the byte array to write
     * @param hidden true if should be marked not-downloadable
     * @throws IOException if an IO error occurs
     */
    public static void writeBytes(String target, byte[] data, boolean hidden)
    throws IOException {
        FileConnection fc = null;
        OutputStream os = null;
        try {
            fc = openReadWrite(target);
            prepareForWrite(fc);
            if (hidden) hide(fc);
            os = fc.openOutputStream();
            os.write(data);
            os.close();
        } catch (IOException err) {
            closeOutput(os);
            // If an error occured, delete an incomplete file as well
            if (fc != null && fc.exists()) {
                try { fc.delete(); }
                catch (Exception ignore) { ignore.printStackTrace(); }
            }
            throw err;
        } finally {
            closeConnection(fc);
        }
    }

    /**
     * Truncates a file if it exists, or creates a new one if it does not exist.
     * The file is kept open.
     * @param fc the file connection
     * @throws IOException if an IO error occurs
     */
    private static void prepareForWrite(FileConnection fc)
    throws IOException {
        if (fc.exists()) {
            fc.truncate(0);
        }
        else {
            fc.create();
        }
    }

    public static void hide(FileConnection fc) {
        try { fc.setHidden(true); }
        catch (Exception ignore) { /* ignore */ }  // NOPMD
    }

    public static FileConnection openConnection(String path, int mode)
    throws IOException {
        Connection conn;
        conn = Connector.open(path, mode);
        try {
            // If the path names a non-file connection, it is closed and the call fails with
            // IOException.
            return (FileConnection) conn;
        } catch (ClassCastException e) {
            closeConnection(conn);
            throw new IOException();
        }
    }

    public static FileConnection openReadWrite(String path)
    throws IOException {
        return openConnection(path, Connector.READ_WRITE);
    }

    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try { conn.close(); } catch (Exception ignore) { /* ignore */ }   // NOPMD
        }
    }

    public static void closeRecordStore(RecordStore rs) {
        if (rs != null) {
            try { rs.closeRecordStore(); } catch (Exception ignore) { /* ignore */ }   // NOPMD
        }
    }

    public static void closeInput(InputStream inputStream) {
        if (inputStream != null) {
            try { inputStream.close(); } catch (Exception ignore) { /* ignore */ }    // NOPMD
        }
    }

    public static void closeOutput(OutputStream os) {
        if (os != null) {
            try { os.close(); } catch (Exception ignore) { /* ignore */ }     // NOPMD
        }
    }

    public static void closeReader(Reader reader) {
        if (reader != null) {
            try { reader.close(); } catch (Exception ignore) { /* ignore */ }     // NOPMD
        }
    }

    public static void copyFile(String fromPath, String toPath)
    throws IOException {
        // Copying a file onto itself would truncate the source before reading it, so that case
        // returns at once.
        if (fromPath.equals(toPath)) return;

        InputStream input = null;
        OutputStream output = null;
        FileConnection conn = null;
        IOException exc = null;
        try {
            input = Connector.openInputStream(fromPath);
            conn = openConnection(toPath, Connector.READ_WRITE);
            prepareForWrite(conn);
            output = conn.openOutputStream();
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } catch (IOException err) {
            exc = err;
        } finally {
            closeInput(input);
            if (output != null) {
                // A failure while closing the output counts as a copy failure too, because
                // buffered data may not have been written.
                try { output.close(); } catch (IOException err) { exc = err; }
            }
            closeConnection(conn);
        }

        if (exc != null) {
            // If an error occured, ensure the target does not exist, since it
            // could have been only partially correct, and thus mislead
            try { deleteFile(toPath); } catch (Exception ignore) { /* ignore */ }
            throw exc;
        }
    }

    /**
     * Deletes the given file and its parent directories, up to but not
     * including the given directory.
     * @param toBeDeleted the file or directory to delete
     * @param lastToBeDeleted the ancestor directory at which deletion stops;
     * it is not deleted.
     */
    public static void deleteUntil(String toBeDeleted,
                                   String lastToBeDeleted) {

        String currentlyToBeDeleted = toBeDeleted;
        // Climbs from the file up through its parents and stops at the first delete that fails,
        // for example on a non-empty directory.
        while (!currentlyToBeDeleted.equals(lastToBeDeleted)) {
            FileConnection conn = null;
            try {
                conn = openReadWrite(currentlyToBeDeleted);
                conn.delete();
            } catch (Exception ignore) {
                return;
            } finally {
                closeConnection((Connection)conn);
            }
            currentlyToBeDeleted = UrlUtil.parentDirectory(currentlyToBeDeleted);
        }
    }
}
