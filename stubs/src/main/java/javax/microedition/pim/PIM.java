/*
 * Stand-in for the phone's contact book (JSR 75 PIM), which MicroEmulator lacks. It holds a plain
 * read-only list of contacts, empty unless the system property pim.contacts names a UTF-8 file
 * with one contact a line: "Given Family|number|label:number…", label one of asst, auto, fax,
 * home, mobile, other, pager, preferred, sms, work. The phone says it has PIM through the system
 * property microedition.pim.version, which the start command sets.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String[] LABELS = {
        "asst", "auto", "fax", "home", "mobile", "other", "pager", "preferred", "sms", "work"
    };

    protected PIM() {
    }

    public static PIM getInstance() {
        return new PIM() {
        };
    }

    /**
     * The mode is ignored and every list is read-only, where JSR 75 opens a list for writing when
     * that mode is asked.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("Only the contact list is available");
        }
        final Vector contacts = new Vector();
        String file = System.getProperty("pim.contacts");
        if (file != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        if (line.trim().length() > 0) {
                            contacts.addElement(new Entry(line.split("\\|")));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public boolean isSupportedField(int field) {
                return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
            }

            public void close() {
            }
        };
    }

    /** One line of the contacts file: the name, then the numbers with their labels. */
    private static final class Entry implements Contact {
        private final String name;
        private final String[] numbers;
        private final int[] attributes;

        Entry(String[] fields) {
            name = fields[0].trim();
            numbers = new String[fields.length - 1];
            attributes = new int[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                String number = fields[i + 1].trim();
                int colon = number.indexOf(':');
                for (int j = 0; colon > 0 && j < LABELS.length; j++) {
                    if (LABELS[j].equals(number.substring(0, colon))) {
                        attributes[i] = 1 << j;
                    }
                }
                numbers[i] = number.substring(colon + 1);
            }
        }

        public int countValues(int field) {
            return field == TEL ? numbers.length : field == NAME || field == FORMATTED_NAME ? 1 : 0;
        }

        public String getString(int field, int index) {
            if (field == TEL) {
                return numbers[index];
            }
            if (field == FORMATTED_NAME && index == 0) {
                return name;
            }
            throw new IndexOutOfBoundsException();
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index != 0) {
                throw new IndexOutOfBoundsException();
            }
            int space = name.lastIndexOf(' ');
            // Only given and family names: JSR 75 NAME arrays also have other, prefix and suffix
            // slots, so reading those indexes fails here.
            String[] parts = new String[2];
            parts[NAME_GIVEN] = space < 0 ? name : name.substring(0, space);
            parts[NAME_FAMILY] = space < 0 ? "" : name.substring(space + 1);
            return parts;
        }

        public int getAttributes(int field, int index) {
            return field == TEL ? attributes[index] : 0;
        }
    }
}
