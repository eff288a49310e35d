package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static unnamed.LocalRig.bytes;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Theme files: the image archive (.ipa) read entry by entry, and the shipped theme
 * (res://sprint_touch.thm) saved, chosen and found again by a new ThemeManager, as after a restart.
 */
public class ThemeTest {
    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
    }

    @Test
    public void archiveEntriesReadInAnyOrderAlsoAfterTheStreamIsClosed() throws Exception {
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

    @Test
    public void theShippedThemeSavedAndChosenIsCurrentWithItsImagesAfterARestart()
            throws Exception {
        ThemeManager themes = ThemeManager.getInstance();
        themes.variant = "1.0";
        themes.saveTheme(ThemeRef.open("res://sprint_touch.thm"));
        themes.selectTheme("sprint_touch");

        themes = restarted();
        assertEquals("sprint_touch 1 1.0", themes.current.name + " " + themes.current.version + " "
                + themes.variant);
        assertEquals(16, themes.getImage("touch/footer_home_n.png").image.getWidth());

        themes.selectTheme(".fallback.theme");
        assertEquals(".fallback.theme", restarted().current.name);
        assertEquals("sprint_touch", restarted().getThemeNames().get(0));
    }

    private static ThemeManager restarted() throws Exception {
        Constructor start = ThemeManager.class.getDeclaredConstructor();
        start.setAccessible(true);
        return (ThemeManager) start.newInstance();
    }
}
