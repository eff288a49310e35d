/*
 * Abstract base for DownloadList implementations that keeps public display flags and leaves item
 * access, counts and text to subclasses. getRange builds its result by calling the subclass's get
 * for each index in turn, and getOwner lazily creates one IntHashMap per instance on first call
 * and returns that same map afterwards.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Base class of media lists.
 */
public abstract class AbstractMediaList implements DownloadList {
    public boolean visible = true;

    public boolean selectable = true;

    public boolean modified;

    public boolean enabled = true;

    public boolean sortable = true;

    private IntHashMap cache;

    public final IntHashMap getOwner() {
        if (null == cache) {
            cache = new IntHashMap();
        }
        return cache;
    }

    /**
     * Ignores both arguments, so items can't be replaced through this base class.
     */
    public final void set(int index, Labeled item) {
        // no-op
    }

    public final void markModified() {
        modified = true;
    }

    public abstract int getSize();

    public abstract String getSubtitle();

    public abstract int getIndex();

    public abstract String getFooter();

    public abstract int getCount();

    /**
     * Gets the list title.
     */
    public abstract String getTitle();

    public abstract String getSummary();

    public abstract String getDetail();

    public abstract String getExtra();

    /**
     * Gets an image representing this media list.
     */
    public abstract Bitmap getImage();

    /**
     * Collects step items starting at offset, for example offset 4 and step 3 gives get(4), get(5)
     * and get(6); no bounds are checked here, so get decides what happens past the end.
     */
    public ObjectVector getRange(int offset, int step) {
        ObjectVector range = new ObjectVector(step);
        for (int i=offset; i < offset + step; ++i) {
            Labeled item = get(i);
            range.add(item);
        }
        return range;
    }

    public abstract int indexOf(Labeled item);

    public abstract Labeled get(int index);

    public abstract int size();

    public abstract Enumeration elements();

}
