/*
 * Declares an indexed list of Labeled items that can be enumerated, read, searched and overwritten
 * by position, and that exposes an IntHashMap owner.
 */
package unnamed;

import java.util.Enumeration;

public interface DownloadList {
	public Enumeration elements();
    public abstract Labeled get(int index);
    public int	 indexOf(Labeled item);
    public IntHashMap getOwner();
    public int size();
	public void set(int pos, Labeled downloadTask);
	
}
