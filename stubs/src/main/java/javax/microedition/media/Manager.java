/*
 * Stand-in for the phone's sound device (JSR 135 Manager). MicroEmulator's own Manager plays only
 * through Java Sound, which has no device on these machines, and has no createPlayer(DataSource).
 * This one, placed before MicroEmulator on the class path, hands out SilentPlayers that read the
 * data they are given and keep time as if they played it, making no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class Manager {
    private static final String[] CONTENT_TYPES = {
        "audio/mpeg", "audio/mp3", "audio/x-wav", "audio/wav", "audio/midi", "audio/x-midi",
        "audio/sp-midi", "audio/amr", "audio/mp4", "audio/aac", "audio/x-tone-seq"
    };

    private Manager() {
    }

    /**
     * The protocol is ignored and one fixed list is returned. JSR 135 gives the types for the
     * named protocol, or all types for null.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return (String[]) CONTENT_TYPES.clone();
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (locator.startsWith("device:")) {
            return new SilentPlayer(null, "audio/x-tone-seq");
        }
        if (locator.startsWith("capture:") || locator.startsWith("rtsp:")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        InputStream in = Connector.openInputStream(locator);
        return new SilentPlayer(new StreamSource(in, guessType(locator)), guessType(locator));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        return new SilentPlayer(new StreamSource(stream, type), type);
    }

    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        if (source == null) {
            throw new IllegalArgumentException();
        }
        SourceStream[] streams = source.getStreams();
        if (streams == null || streams.length == 0) {
            throw new MediaException("DataSource has no stream");
        }
        return new SilentPlayer(streams[0], source.getContentType());
    }

    private static String guessType(String locator) {
        String l = locator.toLowerCase();
        if (l.endsWith(".wav")) return "audio/x-wav";
        if (l.endsWith(".mid") || l.endsWith(".midi")) return "audio/midi";
        if (l.endsWith(".amr")) return "audio/amr";
        if (l.endsWith(".m4a") || l.endsWith(".mp4") || l.endsWith(".aac")) return "audio/mp4";
        return "audio/mpeg";
    }

    /** A plain InputStream seen as a SourceStream that can only go forward. */
    static final class StreamSource implements SourceStream {
        private final InputStream in;
        private final String type;
        private long position;

        StreamSource(InputStream in, String type) {
            this.in = in;
            this.type = type;
        }

        public javax.microedition.media.protocol.ContentDescriptor getContentDescriptor() {
            return new javax.microedition.media.protocol.ContentDescriptor(type);
        }

        public long getContentLength() {
            return -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0) {
                position += n;
            }
            return n;
        }

        public int getTransferSize() {
            return -1;
        }

        public long seek(long where) throws IOException {
            while (position < where) {
                long n = in.skip(where - position);
                if (n <= 0) {
                    break;
                }
                position += n;
            }
            return position;
        }

        public long tell() {
            return position;
        }

        public int getSeekType() {
            return NOT_SEEKABLE;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String controlType) {
            return null;
        }
    }
}
