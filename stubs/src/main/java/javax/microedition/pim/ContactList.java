/* Stand-in for the JSR 75 PIM interface (MicroEmulator's microemu-jsr-75 has only the file API). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
