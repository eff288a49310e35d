package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the client keeps in record stores across a restart: the settings (AppConfig in
 * "applicationconfiguration"). The download queue's items come back in DownloadResumeAtStartTest.
 */
public class StoredStateTest {
    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
    }

    @Test
    public void settingsComeBackOverTheDefaultsAndARemovedOneFallsBackToItsDefault() {
        AppConfig config = AppConfig.getInstance();
        config.putString("server.locale", "de-DE");
        // A value holding '?', '&' and '=' must come back whole.
        config.putString("homepage.url", "rn1://x?a=1&b=2");
        config.putBoolean("player.repeat.status", true);
        config.save();
        LocalRig.restart();

        // Read through a fresh getInstance, so the values come from the store and not from the
        // earlier object.
        config = AppConfig.getInstance();
        assertEquals("de-DE", config.getString("server.locale"));
        assertEquals("rn1://x?a=1&b=2", config.getString("homepage.url"));
        assertEquals(true, config.getBoolean("player.repeat.status", false));
        config.remove("server.locale");
        config.save();
        LocalRig.restart();
        // With the saved value removed, the default comes back instead of "de-DE".
        assertEquals("en-USSPR", AppConfig.getInstance().getString("server.locale"));
    }
}
