package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.LocalRig.bytes;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tag readers the library scan opens for a music file (StateStepLoader): ID3v2.3/2.4 frames,
 * the ID3v1 tag at the end, and the MP4 item list. Files are built here and put in the phone's
 * music folder.
 */
public class TagReaderTest {
    /** The start of an MPEG audio frame, where the tag ends. */
    private static final byte[] AUDIO = bytes(0xff, 0xfb, 0x90, 0x64, new byte[200]);

    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
    }

    /** Title, artist, album, genre and number as the scan takes them from the file. */
    private static String tags(String name, byte[] file) throws Exception {
        RandomAccessReader reader = StateStepLoader.open(LocalRig.putMusic(name, file), false);
        reader.loadSafely();
        // The values are read after close, so the reader must keep what loadSafely found.
        reader.close();
        return reader.getTitle() + "|" + reader.getDescription() + "|" + reader.getAuthor() + "|"
                + reader.getSubtitle() + "|" + reader.getCount();
    }

    /** A 4-byte size: plain in ID3v2.3 and atoms, 7 bits a byte (sync-safe) in ID3v2.4 headers. */
    private static byte[] size(int n, int bits) {
        int mask = (1 << bits) - 1;
        // size(200, 7) gives 0, 0, 1, 72 and size(200, 8) gives 0, 0, 0, 200.
        return bytes(n >> 3 * bits & mask, n >> 2 * bits & mask, n >> bits & mask, n & mask);
    }

    private static byte[] frame(int version, String id, int encoding, String text)
            throws Exception {
        // ID3 text encodings: 0 ISO-8859-1, 1 UTF-16 (Java's encoder adds a byte order mark), 3
        // UTF-8.
        byte[] body = bytes(encoding,
                text.getBytes(encoding == 0 ? "ISO-8859-1" : encoding == 1 ? "UTF-16" : "UTF-8"));
        // Frame header: 4-byte id, a size that is sync-safe only from version 4 on, then two zero
        // flag bytes.
        return bytes(id, size(body.length, version > 3 ? 7 : 8), 0, 0, body);
    }

    private static byte[] id3v2(int version, byte[]... frames) {
        // 16 zero bytes of padding after the frames: the reader must stop at the padding and not
        // take it for a frame.
        byte[] body = bytes(bytes((Object[]) frames), new byte[16]);
        // Header: "ID3", major version, revision 0, flags 0, then the tag size, sync-safe in both
        // versions and not counting this 10-byte header.
        return bytes("ID3", version, 0, 0, size(body.length, 7), body, AUDIO);
    }

    private static byte[] atom(String type, byte[]... parts) {
        byte[] body = bytes((Object[]) parts);
        // An atom's size counts its own 8-byte header: an empty one is 8.
        return bytes(size(body.length + 8, 8), type, body);
    }

    /** An ilst item: its data atom with the value type (1 text, 0 binary) and the value. */
    private static byte[] item(String type, int kind, byte[] value) {
        // The data atom: 3 zero bytes and the type byte, 4 zero bytes, then the value.
        return atom(type, atom("data", bytes(0, 0, 0, kind, 0, 0, 0, 0), value));
    }

    @Test
    public void id3v2FramesGiveTheTagsWithNumberedGenresNamed() throws Exception {
        assertEquals("Caf\u00e9|The Band|First Album|Rock/Live|7", tags("v23.mp3", id3v2(3,
                frame(3, "TXXX", 0, "an unknown frame is read past"),
                frame(3, "TIT2", 1, "Caf\u00e9"),
                frame(3, "TPE1", 0, "The Band"),
                frame(3, "TALB", 0, "First Album"),
                frame(3, "TRCK", 0, "7"),
                frame(3, "TCON", 0, "(17)Live"))));

        // A frame of 200 bytes: its sync-safe size differs from the plain one.
        String longTitle = new String(new char[199]).replace('\0', 'x');
        assertEquals(longTitle + "|Solo|Second|Jazz|3", tags("v24.mp3", id3v2(4,
                frame(4, "TIT2", 3, longTitle),
                frame(4, "TPE1", 3, "Solo"),
                frame(4, "TALB", 3, "Second"),
                frame(4, "TCON", 3, "Jazz"),
                frame(4, "TRCK", 3, "3"))));
    }

    @Test
    public void theId3v1TagAtTheEndIsReadWhenThereIsNoV2Tag() throws Exception {
        // A 128-byte ID3v1.1 tag: 3 + 30 + 30 + 30 + 4 + 28, a zero byte, track 4 and genre 17,
        // Rock.
        byte[] v1 = bytes("TAG", fixed("Old Song", 30), fixed("Old Band", 30),
                fixed("Old Album", 30), "1999", fixed("comment", 28), 0, 4, 17);
        assertEquals("Old Song|Old Band|Old Album|Rock|4", tags("v1.mp3", bytes(AUDIO, v1)));
    }

    private static byte[] fixed(String text, int length) {
        byte[] field = new byte[length];
        // Takes the default charset's bytes but copies text.length() of them, so only ASCII texts
        // no longer than the field fit.
        System.arraycopy(text.getBytes(), 0, field, 0, text.length());
        return field;
    }

    @Test
    public void mp4ItemListGivesTheTagsWithBinaryGenreAndNumber() throws Exception {
        byte[] ilst = atom("ilst",
                item("\u00a9nam", 1, "Tune".getBytes()),
                item("\u00a9ART", 1, "Singer".getBytes()),
                item("\u00a9alb", 1, "Record".getBytes()),
                item("gnre", 0, bytes(0, 9)),
                item("trkn", 0, bytes(0, 0, 0, 5, 0, 12, 0, 0)));
        // meta has 4 bytes of version and flags before its child atoms.
        byte[] meta = atom("meta", new byte[4], atom("hdlr", new byte[25]), ilst);
        byte[] file = bytes(atom("ftyp", "M4A ".getBytes(), new byte[4]),
                atom("moov", atom("mvhd", new byte[20]), atom("udta", meta)),
                atom("mdat", new byte[64]));
        // gnre counts from 1: 9 is the ID3 genre 8.
        assertEquals("Tune|Singer|Record|Jazz|5", tags("t.m4a", file));
    }
}
