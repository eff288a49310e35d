/*
 * Describes a theme read from a style sheet that must name an id and a name, with an optional
 * version. open loads it from a text .thm sheet, or from a binary .thb read fully into a
 * ByteStream from a res: resource or a file: URL. activate then attaches a resource archive found
 * next to basePath. getImage reads the preview image from that archive, so it finds nothing before
 * activate. write and read use the versioned binary form that .thb loading expects.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class ThemeRef {

    private final String basePath;
    public final String name;
    public final String id;
    public final int version;
    public final StyleSheet properties;
    public ResourceLoader archive;
    private Bitmap image;
    private boolean imageLoaded;

    public ThemeRef(String basePath, StyleSheet sheet) {
        String id = sheet.getString(-1073741823, -2147483633, null);
        String name = sheet.getString(-1073741823, -2147483621, null);
        int version = sheet.getInt(-1073741823, -2147483622, 0);
        // A missing or empty id or name rejects the sheet.
        if (!StringUtils.isNotEmpty(id)) {
            throw new IllegalArgumentException();
        }
        if (!StringUtils.isNotEmpty(name)) {
            throw new IllegalArgumentException();
        }

        this.basePath = basePath;
        this.name = name;
        this.id = id;
        this.version = version;
        this.properties = sheet;
    }

    public static ThemeRef open(String url)
    throws IOException, LineParseException {
        String ext = UrlUtil.fileExtension(url);
        if ("thm".equals(ext)) {
            StyleSheet sheet = StyleSheet.load(url, true);
            return new ThemeRef(url, sheet);
        } else if ("thb".equals(ext)) {
            if (url.startsWith("res:")) {
                String resource = UrlUtil.stripScheme(url);
                InputStream input = null;
                try {
                    input = StringUtils.getResourceAsStream(resource);
                    if (input == null) {
                        throw new IOException("Resource not found: " + resource);
                    }

                    ByteStream buffer = new ByteStream();
                    buffer.readRemaining(input);
                    buffer.seek(0);
                    ThemeRef theme = ThemeRef.read(buffer);
                    return theme;
                } catch (IOException e) {
                    throw e;
                } finally {
                    FileUtil.closeInput(input);
                }
            } else if (url.startsWith("file:")) {
                InputStream input = null;
                try {
                    input = Connector.openInputStream(url);
                    ByteStream buffer = new ByteStream();
                    buffer.readRemaining(input);
                    buffer.seek(0);
                    return ThemeRef.read(buffer);
                } catch (IOException e) {
                    throw e;
                } finally {
                    FileUtil.closeInput(input);
                }
            }
        }

        // Any other extension, or a .thb URL with neither a res: nor a file: scheme, is rejected.
        throw new IllegalArgumentException();
    }

    public final Bitmap getImage() {
        // The lookup runs once: a missing URL, a missing archive or a failed open leaves null
        // cached, and later calls do not retry.
        if (imageLoaded) {
            return image;
        }

        String imageUrl = properties.getString(-1073741823, -2147483612, null);
        if (StringUtils.isNotEmpty(imageUrl)) {
            if (archive != null) {
                try {
                    image = archive.open(imageUrl);
                } catch (Exception e) {

                }
            }
        }

        imageLoaded = true;
        return image;
    }

    public final void activate() throws IOException {
        String archiveUrl = properties.getString(-1073741823, -2147483632, null);
        int archiveSize = properties.getInt(-1073741823, -2147483613, 0);
        if (StringUtils.isNotEmpty(archiveUrl)) {
            String dir;
            // The archive path is resolved against the directory of basePath, or against an empty
            // directory when basePath has no slash.
            int lastSlash = basePath.lastIndexOf('/');
            if (lastSlash != -1) {
                dir = basePath.substring(0, lastSlash);
            } else {
                dir = "";
            }

            String path = UrlUtil.joinPath(dir, archiveUrl);
            // When the sheet gives no archive size, the ".ipa" extension is appended to the path.
            if (archiveSize == 0) {
                path = path + "." + "ipa";
            }

            archive = new ResourceLoader(path);
        }
    }

    public final void closeArchive() {
        if (archive != null) {
            archive.close();
        }
    }

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ThemeRef)) {
            return false;
        }

        ThemeRef other = (ThemeRef)o;
        // Two themes are equal when name and version match, whatever their ids. hashCode uses the
        // same two fields, name hash + version << 13, so the two stay consistent.
        if (!name.equals(other.name) || version != other.version) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 0;
        hash += name.hashCode();
        hash += version << 13;
        return hash;
    }

    public final void write(ByteStream buffer) {
        // Layout: format number 1, basePath and then the sheet. read accepts only that format
        // number.
        buffer.writeInt(1);
        buffer.writeUTF(basePath);
        properties.write(buffer);
    }

    public static ThemeRef read(ByteStream buffer) throws IOException {
        int version = buffer.readInt();
        if (version != 1) {
            throw new IllegalArgumentException("unknown version: " + version);
        }

        String basePath = buffer.readUTF();
        if (basePath.indexOf(':') == -1) {
            basePath = "res://" + basePath;
        }

        StyleSheet sheet = StyleSheet.read(buffer);
        return new ThemeRef(basePath, sheet);
    }

}
