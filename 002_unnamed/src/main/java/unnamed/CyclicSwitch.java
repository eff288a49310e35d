/*
 * Shows one CyclicSwitchItem at a time and moves to another each time the item is hidden, either
 * in order (mode 0) or at random (mode 1). When memoryKey is set, the last index is kept in a
 * static table shared by every instance, so instances with the same key continue one cycle. The
 * preferred size is the largest view size seen, so switching does not resize the item. Activating
 * dispatches the shown item's action.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class CyclicSwitch extends FormItem {

	private ObjectVector items = new ObjectVector();
	public String memoryKey;
	/**
	 * Static, so it maps memoryKey to the last index across all instances.
	 */
	private static Hashtable selectionMemory = new Hashtable();
	private static Random random = new Random();
	
	private int index;
	private byte mode;
	
	private short maxWidth;
	private short maxHeight;
	
	public CyclicSwitch() {
		// -1 means nothing is shown until the first onHide.
		index = -1;
	}
	
	public final void setMode(final int mode) {
		this.mode = (byte)mode;
	}
		
	public final void addItem(final CyclicSwitchItem item) {
		items.add(item);
		item.view.listener = this;
			
		// The running maximum over added views becomes the preferred size.
		maxWidth = (short)Math.max(maxWidth, item.view.width);
		maxHeight = (short)Math.max(maxHeight, item.view.height);
	
		repaint();
	}

	public final void onHide() {
		advanceIndex();
	}
	
	public final void paintContent2(final Graphics g, final Rect cb) {
		if(items.isEmpty() || index < 0) return;
		final CyclicSwitchItem item = (CyclicSwitchItem)items.get(index);
			
		final Rect cbFallback = getContentBoundsCached();
			
		item.view.paintAligned(g, cbFallback.x, cbFallback.y, cbFallback.width, cbFallback.height, 3);
	}
		
	public final int computePreferredWidth() { return maxWidth; }
	public final int computePreferredHeight(final int maxWidth_remove) { return maxHeight; }
		
	private void advanceIndex() {
		final int count = items.count;
		if(count == 0) return;
			
		int nextIndex = -1;
			
		// A stored index replaces the local start; in mode 0 with stored index 2 and three items,
		// the next index is 0.
		if(memoryKey != null){
			final Integer storedIndex = (Integer)selectionMemory.get(memoryKey);
			if(storedIndex != null){
				nextIndex = storedIndex.intValue();
			}
		}
			
		switch(mode){
			case 0: {
				++nextIndex;
				if(nextIndex >= count) nextIndex = 0;
			} break;
			case 1: { // roll
				// The remainder lies strictly between -count and count, so its absolute value is a
				// valid index.
				nextIndex = Math.abs(random.nextInt() % count);
			} break;
		}
			
		// Showing the same index again does nothing, so the view is not reloaded and the memory is
		// not rewritten; a random roll can land here.
		if(index == nextIndex) return;
			
		if(memoryKey != null) selectionMemory.put(memoryKey, new Integer(nextIndex));
		
		index = nextIndex;
		final CyclicSwitchItem item = (CyclicSwitchItem)items.get(index);
		setAction(item.action);
		// Loading of the newly shown item's view is started before the repaint.
		item.view.startLoad();
		repaint();
	}
	
	public final void onHover(final Point p, boolean hover) {
		if(hover) activate();
	}
	
	public final void activate() {
		if(!isEnabled()) return;
		
		final CyclicSwitchItem selected = (CyclicSwitchItem)items.get(index);
		setAction(selected.action);
		dispatchCommand(getAction(), getCommand(), this);
	}
		
	public final void clearPending() {
		if(items.isEmpty() || index < 0) return;
			
		final CyclicSwitchItem item = (CyclicSwitchItem)items.get(index);
		// Cancels loading of the view that is currently shown.
		item.view.cancelLoad();
	}
	
}
