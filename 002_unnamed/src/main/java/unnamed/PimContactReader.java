/*
 * Reads the device contact list through the PIM API into an ObjectVector of ContactEntry items,
 * one per telephone number of each contact that has a phone and a usable name. getList returns
 * null instead when name or telephone fields are unsupported, or when opening or reading throws
 * PIMException or SecurityException.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public class PimContactReader extends ContactBase {

  public final ObjectVector getList() {
    ContactList contactList = null;
    ObjectVector contacts = null;

    try {
      contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
      try {
        if (contactList.isSupportedField(Contact.NAME) || contactList.isSupportedField(Contact.FORMATTED_NAME)) {
          if (contactList.isSupportedField(Contact.TEL)) {
            ObjectVector found = new ObjectVector();
            for (Enumeration items = contactList.items(); items.hasMoreElements();) {
              PIMItem contact = (PIMItem) items.nextElement();
              int numTels = contact.countValues(Contact.TEL);
              if (numTels <= 0) {
                continue;
              }
              String name;
              // A formatted name wins; otherwise given and family names are joined with a space
              // only if both exist, so given "Ann" with no family name gives "Ann". Contacts with
              // neither name are skipped.
              if (contactList.isSupportedField(Contact.FORMATTED_NAME) && (contact.countValues(Contact.FORMATTED_NAME) > 0)) {
                name = contact.getString(Contact.FORMATTED_NAME, 0);
              } else if (contactList.isSupportedField(Contact.NAME) && (contact.countValues(Contact.NAME) > 0)) {
                String[] chunk = contact.getStringArray(Contact.NAME, 0);
                String given = chunk[Contact.NAME_GIVEN];
                String family = chunk[Contact.NAME_FAMILY];
                name = (given == null ? "" : given) + (given != null && family != null ? " " : "")
                    + (family == null ? "" : family);
              } else {
                continue;
              }
              for (int i = 0; i < numTels; i++) {
                String number = contact.getString(Contact.TEL, i);
                int attrs = contact.getAttributes(Contact.TEL, i);
                StringBuffer desc = new StringBuffer();
                // Bit j of the attribute mask, counting from 1, selects LABELS[j], so attrs 5
                // yields LABELS[0], LABELS[2]. With no matching bit the label is "unknown".
                for (int j = 0, mask = 1; j < LABELS.length; j++, mask <<= 1) {
                  if ((attrs & mask) != 0) {
                    if (desc.length() > 0) {
                      desc.append(", ");
                    }
                    desc.append(LABELS[j]);
                  }
                }
                if (desc.length() == 0) {
                  desc.append("unknown");
                }
                ContactEntry entry = new ContactEntry(name, number, desc.toString());
                found.add(entry);
              }
            }
            // Assigned only after the loop finishes, so an exception during the walk yields null
            // rather than a partial list.
            contacts = found;
          }
        }
      } finally {
        contactList.close();
      }
    } catch (PIMException ex) {
    } catch (SecurityException ex) {
    }

    return contacts;
  }
}
