package unnamed;

public final class Descriptor {
    private int offset;
    public byte kind;
    public int span;
    public int count;

    public Descriptor(int newOffset, byte newKind, int newSpan) {
        this.offset = newOffset;
        this.kind = newKind;
        this.span = newSpan;
    }

    /**
     * Valid only when offset is non-negative and kind is 1 or 16.
     */
    public final boolean isValid() {
        if (offset >= 0 && (kind == 1 || kind == 16)) {
            return true;
        }
        return false;
    }
}
