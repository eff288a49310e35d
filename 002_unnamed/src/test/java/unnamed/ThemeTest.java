/*
 * Writes a three-entry .ipa to the rig's storage and checks what ResourceArchive does with it. It
 * must find entries by name in any order and match names whatever their case. It must still read
 * after closeInputStream, and it must throw IOException for a name not in the index.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static unnamed.LocalRig.bytes;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Theme files: the image archive (.ipa) read entry by entry. Themes saved, chosen and kept across
 * a restart are ThemeJobTest's.
 */
public class ThemeTest {
    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
    }

    @Test
    public void archiveEntriesReadInAnyOrderAlsoAfterTheStreamIsClosed() throws Exception {
        // Marked first and last bytes make a read from a wrong offset, or of a wrong length, fail
        // the comparison.
        byte[] big = new byte[300];
        big[0] = 1;
        big[299] = 2;
        ByteStream index = new ByteStream();
        index.write(HeaderSizer.HEADER);
        index.writeInt(3);
        index.writeUTF("a.png");
        index.writeInt(5);
        index.writeUTF("touch/b.png");
        index.writeInt(300);
        index.writeUTF("c");
        index.writeInt(1);
        // The entries' bytes follow the index in its order, so c starts 305 bytes after the index:
        // 5 for a.png, then 300 for touch/b.png.
        String url = LocalRig.putMusic("t.ipa", bytes(index.toByteArray(), "AAAAA", big, "C"));

        ResourceArchive archive = ResourceArchive.open(url);
        assertArrayEquals("C".getBytes(), archive.readEntry("c"));
        assertArrayEquals("AAAAA".getBytes(), archive.readEntry("A.PNG"));
        archive.closeInputStream();
        assertArrayEquals(big, archive.readEntry("touch/b.png"));
        archive.closeInputStream();
        assertArrayEquals("AAAAA".getBytes(), archive.readEntry("a.png"));
        try {
            archive.readEntry("d");
            fail();
        } catch (IOException expected) {
        }
    }
}
