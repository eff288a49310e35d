package unnamed;

import java.io.IOException;

/**
 * Opens the tag reader that fits a media file's extension.
 */
public final class StateStepLoader {
    private StateStepLoader() {
    }

    /**
     * "mp3" gets an Mp3File (flag = strict mode); the MP4 family (m4a, mp4, 3gp, aac) gets an
     * Mp4MetadataReader (flag = stop at the cover). Other types give null.
     */
    public static RandomAccessReader open(String path, boolean flag) throws IOException {
        final String extension = UrlUtil.fileExtension(path);
        if ("mp3".equals(extension)) {
            return new Mp3File(path, flag);
        }
        // aac files go through the MP4 reader too.
        if ("m4a".equals(extension) || "mp4".equals(extension) || "3gp".equals(extension)
                || "aac".equals(extension)) {
            return new Mp4MetadataReader(path, flag);
        }
        // Callers must treat null as a file with no readable tags.
        return null;
    }
}
