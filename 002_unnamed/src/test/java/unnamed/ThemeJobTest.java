package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;

import store.StoreServer;

/**
 * Themes: a theme bought in the store is installed beside the bundled one, chosen in the
 * theme chooser (the store's themes page links to it) and is still the theme after a restart.
 */
public class ThemeJobTest {
    /** The page colour of the store's theme 7000, Night Blue (its catalogue line). */
    private static final int NIGHT_BLUE = 0x203060;

    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    @Test
    public void aBoughtThemeIsChosenAndKeptAcrossARestart() throws Exception {
        // The store's first account is this phone's, its only client.
        StoreServer.setPaid("1", true);
        MozartPhone.tap("Music store");
        MozartPhone.waitFor("the music store", () -> Messenger.instance.currentPage.url.endsWith("/mobile/music/home"));
        MozartPhone.follow("Themes");
        MozartPhone.waitFor("the themes", () -> Messenger.instance.currentPage.url.endsWith("/mobile/themes"));
        MozartPhone.waitForPage(Page.class);
        MozartPhone.tap("Night Blue");
        MozartPhone.waitFor("the download's notice", () -> MozartPhone.find("OK") != null);
        MozartPhone.tap("OK");
        // Two names: the bundled theme and the one just bought.
        MozartPhone.waitFor("the theme installed", () -> ThemeManager.getInstance().getThemeNames().size() == 2);

        MozartPhone.tap("My themes");
        MozartPhone.waitForPage(ThemeChooserScreen.class);
        MozartPhone.waitFor("the chooser's title", () -> MozartPhone.find("MY THEMES") != null);
        // State 1 marks the theme in use: still the bundled one before the switch.
        assertEquals(1, ((TitledItem) MozartPhone.find("sprint_touch")).getState());
        assertEquals(0, ((TitledItem) MozartPhone.find("Night Blue")).getState());
        MozartPhone.tap("Night Blue");
        MozartPhone.waitFor("the switch", () -> "7000".equals(ThemeManager.getInstance().current.name));
        // An empty UI task, so whatever the switch put on the UI queue before it has run before
        // the colour is read.
        MozartPhone.onUi(() -> { });
        // Compared as hex so a failure shows readable colours.
        assertEquals(Integer.toHexString(NIGHT_BLUE), Integer.toHexString(pageColour()));

        // coldRestart runs restarted() in the restarted phone and returns what it gives.
        assertEquals("7000 " + Integer.toHexString(NIGHT_BLUE), MozartPhone.coldRestart(ThemeJobTest.class, "restarted"));
    }

    /** After the restart: the theme and the colour of the home page. */
    static String restarted() throws Exception {
        MozartPhone.home();
        // The bundled theme must still be installed next to the bought one.
        assertNotNull(ThemeManager.getInstance().getTheme("sprint_touch"));
        return ThemeManager.getInstance().current.name + " " + Integer.toHexString(pageColour());
    }

    /** The colour the screen shows at the bottom right of the page, above the footer. */
    private static int pageColour() throws Exception {
        Displayable screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        // Canvas.paint is protected, hence the reflection; invoke still dispatches to the screen's
        // own paint.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, screen.getWidth() - 3, 190, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
