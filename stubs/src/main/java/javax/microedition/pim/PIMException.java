/* Stand-in for the JSR 75 PIM exception (MicroEmulator's microemu-jsr-75 has only the file API). */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
