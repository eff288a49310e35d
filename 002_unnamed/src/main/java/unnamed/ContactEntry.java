/*
 * Immutable holder of three strings, which toString renders as title: subtitle (detail); a null
 * part appears as the text null.
 */
package unnamed;

public final class ContactEntry {
    public final String title;
    public final String subtitle;
    public final String detail;

    public ContactEntry(String title, String subtitle, String detail) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }

    public final String toString() {
        return new StringBuffer().append(title).append(": ").append(subtitle).append(" (").append(detail).append(')').toString();
    }
}
