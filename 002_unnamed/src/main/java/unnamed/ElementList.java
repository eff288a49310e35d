/*
 * Keeps Labeled elements in a Vector and serves them through the list interface, built from one
 * element, an ObjectVector or another DownloadList. It also carries an IntHashMap of extras, made
 * only when needed. Index-based access follows Vector rules, so a bad index throws.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ElementList implements ElementProvider {

	private final Vector elements;
	private IntHashMap extras;

	private ElementList(ObjectVector list) {
		elements = StringUtils.toVector(list);
	}

	private ElementList(Labeled element) {
		elements = new Vector();
		elements.addElement(element);
	}

	/**
	 * Adds each source element in order. Gives the new list its own IntHashMap, filled from the
	 * source's owner map with putAll.
	 */
	private ElementList(DownloadList list) {
		elements = new Vector(list.size());
		for (int i = 0; i < list.size(); ++i) {
			elements.addElement(list.get(i));
		}
		IntHashMap owner = list.getOwner();
		extras = new IntHashMap();
		extras.putAll(owner);
	}

	public static DownloadList fromElement(Labeled element) {
		return new ElementList(element);
	}

	public static DownloadList fromStream(ObjectVector list) {
		return new ElementList(list);
	}

	public static DownloadList copyOf(DownloadList list) {
		return new ElementList(list);
	}

	public final Labeled get(int index) {
		return (Labeled) elements.elementAt(index);
	}

	/**
	 * Reads the same Vector as get but casts to MemberInfo, so an element of another type raises
	 * ClassCastException.
	 */
	public final MemberInfo elementAt(int index) {
		return (MemberInfo) elements.elementAt(index);
	}

	public final void set(int index, Labeled element) {
		elements.setElementAt(element, index);
	}

	public final int size() {
		return elements.size();
	}

	public final int indexOf(Labeled element) {
		return elements.indexOf(element);
	}

	public final Enumeration elements() {
		return elements.elements();
	}

	/**
	 * Made on first use, so lists built from one element or from an ObjectVector still return a
	 * non-null map.
	 */
	public final IntHashMap getOwner() {
		if (extras == null) extras = new IntHashMap();
		return extras;
	}
}
