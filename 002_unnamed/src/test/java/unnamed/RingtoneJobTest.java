package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** MozartMidlet's ringtones on the phone, driven as a user does. */
public class RingtoneJobTest {

    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    /**
     * This runs after the class rule has started the phone, so the tones arrive after start-up.
     */
    @BeforeClass
    public static void ringtones() throws Exception {
        // The ringtone folder as the phone has it: two tones and the file the phone rings with.
        LocalRig.putMusic("Ringtones/Bell.mp3", LocalRig.mp3("Bell", "Tones", "Tones", "Rock", "1", 5 * 39));
        LocalRig.putMusic("Ringtones/Chime.mp3", LocalRig.mp3("Chime", "Tones", "Tones", "Rock", "2", 5 * 39));
        // defaultRingtone starts empty, so after Set as default its length matches Bell.mp3's only
        // if the file was copied.
        LocalRig.putMusic("Ringtones/defaultRingtone", new byte[0]);
    }

    private static boolean shows(String text) {
        return MozartPhone.find(text) != null;
    }

    /**
     * The library's Ringtones link lists the tones of the ringtone folder; a tone's page
     * previews it, sets it as the default (its file is copied over the phone's defaultRingtone)
     * and deletes it (the file too).
     */
    @Test
    public void ringtonesArePreviewedSetAsDefaultAndDeleted() throws Exception {
        Messenger.instance.openUrl("rn1://localLib/myLibrary");
        MozartPhone.waitForPage(LibraryScreen.class);
        // The count covers the two tones, not defaultRingtone.
        MozartPhone.tap("Ringtones (2)");
        MozartPhone.waitForPage(RingtonePage.class);
        assertTrue(shows("RINGTONES") && shows("Chime"));
        MozartPhone.tap("Bell");
        MozartPhone.waitForPage(RingtoneScreen.class);
        assertTrue(shows("RINGTONE") && shows("Select Set as default to use this ringtone for calls."));

        BaseWidget preview = null;
        // The preview control shows no text, so it is found by type. The last PlayPauseControl in
        // the menu bar wins.
        for (BaseWidget w : Messenger.instance.currentPage.getMenuBar().children) {
            preview = w instanceof PlayPauseControl ? w : preview;
        }
        MozartPhone.tap(preview);
        MediaPlayer media = (MediaPlayer) CacheManager.getOrCreateCache(6);
        MozartPhone.waitFor("the preview", () -> media.getState() == 2);
        assertEquals("file:///Music/Ringtones/Bell.mp3", media.getContentType());

        MozartPhone.tap("Set as default");
        MozartPhone.waitFor("the default", () -> shows("This is your default ringtone."));
        File bell = new File(LocalRig.music, "Ringtones/Bell.mp3");
        // The copy is compared by length only.
        assertEquals(bell.length(), new File(LocalRig.music, "Ringtones/defaultRingtone").length());

        // Delete sits in the footer's overflow, not among the shown tabs.
        MozartPhone.otherTabs("Delete");
        MozartPhone.tap("Delete");
        MozartPhone.waitFor("the question", () -> shows("Remove this ringtone?"));
        MozartPhone.tap("OK");
        // Waits on the file itself, not on the page.
        MozartPhone.waitFor("the deletion", () -> !bell.exists());
        // The list is reopened so it is built again without Bell.
        Messenger.instance.openUrl("rn1://ringtoneLib/list");
        MozartPhone.waitForPage(RingtonePage.class);
        assertTrue(shows("Chime") && !shows("Bell"));
    }
}
