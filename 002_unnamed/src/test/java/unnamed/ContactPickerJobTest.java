/*
 * Writes a contacts file for the phone's contact book before the tests and points the system
 * property pim.contacts at it. The test then opens the library, taps through to the ringback tone
 * settings page and finds the ContactPicker inside the menu bar's FormSubmitter. It taps the
 * picker's name field, picks a contact from the list and checks that both the name field and the
 * number field are filled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A store form with contact fields (the store's caller ringback tone form) is filled from a
 * contact picked in the phone's contact book (the PIM stand-in, -Dpim.contacts).
 */
public class ContactPickerJobTest {

    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    @BeforeClass
    public static void contacts() throws Exception {
        // The file sits in the parent directory of LocalRig.music.
        File contacts = new File(LocalRig.music.getParentFile(), "contacts.txt");
        PrintWriter out = new PrintWriter(contacts, "UTF-8");
        // One contact per line: a name, then label:number entries split by '|'. Anna has two
        // numbers and Carl has one.
        out.println("Anna Berg|mobile:+49 171 5550101|home:030 5550102");
        out.println("Carl Dahl|work:+46 8 5550103");
        out.close();
        System.setProperty("pim.contacts", contacts.getPath());
    }

    @Test
    public void aPickedContactFillsTheNameAndNumber() throws Exception {
        Messenger.instance.openUrl("rn1://localLib/myLibrary");
        MozartPhone.waitForPage(LibraryScreen.class);
        MozartPhone.tap("Ringback tone settings");
        MozartPhone.waitFor("the settings", () -> MozartPhone.find("A caller's ringback tone") != null);
        MozartPhone.waitForPage(Page.class);
        // A one-element array lets the lambda hand back what it finds, since a lambda can only
        // capture effectively final locals.
        ContactPicker[] fields = new ContactPicker[1];
        MozartPhone.onUi(() -> {
            for (BaseWidget w : Messenger.instance.currentPage.getMenuBar().children) {
                if (w instanceof FormSubmitter) {
                    // If the menu bar holds several FormSubmitters, the last one wins.
                    fields[0] = (ContactPicker) w.children[0];
                }
            }
        });
        BrowserTextPanel name = (BrowserTextPanel) fields[0].getChild2(0);
        BrowserTextPanel number = (BrowserTextPanel) fields[0].getChild2(1);
        MozartPhone.tap(name);
        MozartPhone.press(-5);

        MozartPhone.waitFor("the contacts", () -> MozartPhone.find("Carl Dahl") != null);
        // The list shows the number labels as well as the names.
        assertTrue(MozartPhone.find("mobile") != null && MozartPhone.find("home") != null);
        MozartPhone.tap("Carl Dahl");
        MozartPhone.waitFor("the fields", () -> "Carl Dahl".equals(name.describe()));
        // Carl has a single number, so that number is the one filled in.
        assertEquals("+46 8 5550103", number.describe());
    }
}
