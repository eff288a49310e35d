/*
 * Holds a growing list of Labeled items along with public display fields that the
 * AbstractMediaList getters return. addItems appends from an enumeration, records a summary and
 * clears modified. removeFirstItems trims from the front to cap the list size.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemGroup2 extends AbstractMediaList {

	private int kind;
	private Vector items = new Vector();
	private String summary;
	public int sortOrder;
	public String iconPath;
	public int indent;
	public String title;
	public String subtitle;
	public String detail;
	public String hint;
	public Bitmap style;

	public ItemGroup2(int kind) {
		this.kind = kind;
	}

	/**
	 * Returns the kind given to the constructor, not the item count; size() gives the number of
	 * items.
	 */
	public final int getSize() {
		return kind;
	}

	public final Enumeration elements() {
		return items.elements();
	}

	public final String getSubtitle() {
		return summary;
	}

	/**
	 * Items are appended, not replaced. summary overwrites the previous one, and modified is reset
	 * to false.
	 */
	public final void addItems(Enumeration enumeration, String summary) {
		while (enumeration.hasMoreElements()) {
			Labeled element = (Labeled) enumeration.nextElement();
			items.addElement(element);
		}
		this.summary = summary;
		modified = false;
	}

	/**
	 * Removes items from the front until at most count remain and returns how many were removed.
	 * For example, 10 items with count 7 removes 3, while a count at or above size removes nothing
	 * and returns 0.
	 */
	public final int removeFirstItems(int count) {
		int excess = items.size() - count;
		for (int index = 0; index < excess; ++index) {
			items.removeElementAt(0);
		}
		return Math.max(0, excess);
	}

	public final Labeled get(int index) {
		return (Labeled) items.elementAt(index);
	}

	public final int size() {
		return items.size();
	}

	public final int indexOf(Labeled element) {
		return items.indexOf(element);
	}

	/**
	 * Each getter returns the field read in its body, whatever its name says: getFooter returns
	 * iconPath, getCount returns indent, getSummary returns subtitle, getExtra returns hint and
	 * getImage returns style.
	 */
	public final int getIndex() {
		return sortOrder;
	}

	public final String getFooter() {
		return iconPath;
	}

	public final int getCount() {
		return indent;
	}

	public final String getTitle() {
		return title;
	}

	public final String getSummary() {
		return subtitle;
	}

	public final String getDetail() {
		return detail;
	}

	public final String getExtra() {
		return hint;
	}

	public final Bitmap getImage() {
		return style;
	}
}
