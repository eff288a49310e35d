/* Stand-in for the JSR 75 PIM interface (MicroEmulator's microemu-jsr-75 has only the file API). */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);
}
