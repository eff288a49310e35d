/*
 * Holds a named entry's per-state tables of advances, visibility and enabled flags, all indexed by
 * state. Frame storage is sized from scale, and slot and index start at -1.
 */
package unnamed;

public final class ItemSpec {
    public String name;
    public RecordEntry2[] frames;
    public int[] starts;
    public int length;
    private int[] advances;
    private boolean[] enabled;
    private boolean[] visible;
    public int slot;
    public int index;
    public byte flags;
    public RecordEntry2 parent;
    private float scale;
    
    public ItemSpec(String name, int length, int[] starts, int[] advances, boolean[] visible, boolean[] enabled, int flags, RecordEntry2 parent, float scale) {
        this.slot = -1;
        this.index = -1;
        this.name = name;
        this.length = length;
        this.starts = starts;
        this.advances = advances;
        this.enabled = enabled;
        this.visible = visible;
        this.flags = (byte) flags;
        this.parent = parent;
        this.scale = scale;
    }
    
    public final int getAdvance(int state) {
        return advances[state];
    }
    
    public final void setSlot(int slot) {
        // Cast to byte, so values outside -128..127 wrap; for example, 200 is stored as -56.
        this.slot = (byte) slot;
    }
    
    public final boolean isVisible(int state) {
        return visible[state];
    }
    
    public final boolean isEnabled(int state) {
        return enabled[state];
    }

    public final void allocateFrames() {
        // scale times 20, truncated: a scale of 0.5 gives 10 frames. Any scale below 0.05 gives 0,
        // and frames is then left as it was.
        int frameCount = (int) (scale * 20);
        if (frameCount > 0) {
            frames = new RecordEntry2[frameCount];
        }
    }
}
