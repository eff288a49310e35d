/* Stand-in for the JSR 75 PIM interface (MicroEmulator's microemu-jsr-75 has only the file API). */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
