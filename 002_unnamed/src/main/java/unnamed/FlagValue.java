/*
 * Wraps a fixed int under a TypedValue id; getInt returns it unchanged and getBoolean treats any
 * nonzero value as true.
 */
package unnamed;

public final class FlagValue extends TypedValue
{
    private final int value;
    
    public FlagValue(final int id, final int value) {
        super(id);
        this.value = value;
    }
    
    public final int getInt() {
        return this.value;
    }
    
    public final boolean getBoolean() {
        boolean b = false;
        if (this.value != 0) {
            b = true;
        }
        return b;
    }
}
