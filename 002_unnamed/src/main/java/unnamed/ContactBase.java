/*
 * Holds at most one pending ContactPicker. attach stores it and shows a picker controller over
 * this object. dispatch forwards one chosen entry and then clears the listener, so later entries
 * are dropped.
 */
package unnamed;

public abstract class ContactBase implements Toggle {
   public static final String[] LABELS = new String[]{"assistent", "auto", "fax", "home", "mobile", "other", "pager", "preferred", "sms", "work"};
   public ContactPicker listener;

   public final void setChecked(boolean checked) {
      this.listener = null;
   }

   public abstract ObjectVector getList();

   public final void attach(ContactPicker listener, int mode) {
      this.listener = listener;
      (new ContactPickerController(this)).show();
   }

   public final void dispatch(ContactEntry entry) {
      if (this.listener != null) {
         this.listener.dispatch(entry);
         this.listener = null;
      }

   }
}
