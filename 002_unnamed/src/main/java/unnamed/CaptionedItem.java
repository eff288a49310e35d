/*
 * Pairs a scrolling text label with an image panel, choosing each one's text, color and image from
 * tables keyed by state masks. The setters store values into those tables and set presence bits in
 * flags5 (8 for a label, 16 for content). constrainSize and layout read those bits to pick between
 * label only, image only, or image and label side by side. onStateChanged then pulls the entries
 * that match the new state. Pointer callbacks track press and inside bits and run a repeating
 * TimedEntry that calls notifyAction on each tick while the press stays inside. kind decides
 * whether activation steps the state (0, 2, 3) or whether press and release set state 1 and 0 (1).
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class CaptionedItem extends Widget implements FrameListener, Stateful, NodeListener {

	private TextElement label; private StringList labelText;
	private ColorTable labelColor;
	private ImagePanel content; private LayoutGrid contentValue;
	/**
	 * Set from the constructor; value 1 makes a press set state 1 and a release set state 0, while
	 * 0, 2 and 3 step the state in activate and load images in applyStyleState.
	 */
	private byte kind;
	/**
	 * Bit field: 1 is set by onTapped and cleared on press and release, 2 tracks whether the
	 * pointer is inside, 8 and 16 mark whether a label and content exist, and 32 is the locked
	 * flag read by applyStyleState.
	 */
	private byte flags5;
	private byte layoutMode;
	private Owner listener;
	
	/**
	 * scrollX and scrollY are the two timing values handed to each new TimedEntry; setScrollSpeed
	 * replaces them.
	 */
	private int scrollX = 100;
	private int scrollY = 100;
	/**
	 * Non-null only between startScroll and stopScroll, which keeps startScroll from posting a
	 * second repeat.
	 */
	private TimedEntry scroller = null;
	
	public CaptionedItem(final int kind_static_0_button_1_toggle_2) {
		super(2, 0);
		
		kind = (byte)kind_static_0_button_1_toggle_2;
		
		flags5 |= 4;
		layoutMode = 2;
		
		// Each per-state table is created with the inherited maxState.
		labelText = new StringList(maxState);
		contentValue = new LayoutGrid(maxState);
		labelColor = new ColorTable(maxState);
		
		label = new MarqueeText();
		label.setOverflowMode(1);
		addChild(label);
		
		content = new ImagePanel();
		addChild(content);
	}

	/**
	 * Kind 2 always goes to state 1; other kinds cycle, so with maxState 2, state 1 becomes (1 +
	 * 1) % 2 = 0.
	 */
	public final int nextState() {
		return (kind == 2)
			? 1
			: ((getState() + 1) % maxState);
	}
	
	public final void advanceState() {
		setState(nextState());
	}
	
	// the alignment of the image in the item (ImagePanel's "alpha" is handed to paintAligned)
	public final void setContentIndex(final int index) {
		content.setAlpha(index);
	}
	
	public final void setLayoutMode(final int layoutMode) {
		// Layout and repaint run only on a real change.
		if(this.layoutMode != layoutMode){
			this.layoutMode = (byte)layoutMode;
			requestLayout();
			repaint();
		}
	}

	public final void setTitle(final String title) {
		setLabelText(title, 0);
	}

	/** The label text of state 0, or null when none was set. */
	public final String getText() {
		return labelText.getString(0, false);
	}

	/** The menu this item is an entry of (Menu adds its entries as children), or null. */
	public final Menu getOwnerScreen() {
		return parent instanceof Menu ? (Menu) parent : null;
	}
	
	/**
	 * The text is stored under stateMask, but the label shows the entry for the current
	 * stateFlags, which may be a different state than the one just set.
	 */
	public final void setLabelText(final String labelText, final int stateMask) {
		this.labelText.addItem(labelText, stateMask);
		// Presence bit 8 follows whether the table holds any entry, and it decides the layout
		// mode.
		if(this.labelText.isEmpty()){
			flags5 &= ~8;
		} else {
			flags5 |= 8;
		}
		label.setText(this.labelText.getString(stateFlags, true));
		requestLayout();
		repaint();
	}

	public final void setFont(final Font font) {
		label.setFont(font);
		requestLayout();
		repaint();
	}
	
	public final void setLabelColor(ColorTable color) {
		this.labelColor = color;
		// Only the color for the current state is applied; no relayout is needed because color
		// does not change the size.
		label.setColor(labelColor.getColor(stateFlags, true));
	}
	
	public final void setContent(final Bitmap image) {
		setContent(image, 0);
	}
	
	public final void setContent(final Bitmap image, int stateMask){
		// The same pattern as setLabelText, using bit 16 for content.
		contentValue.put(image, stateMask);
		if(contentValue.isEmpty()){
			flags5 &= ~16;
		} else {
			flags5 |= 16;
		}
		content.setImage((Bitmap)contentValue.getCell(stateFlags, true));
		requestLayout();
		repaint();
	}
	
	public final void setContentValue(final LayoutGrid table) {
		// Replaces the table's entries with those of the given table, then refreshes presence and
		// the shown image.
		contentValue.copyFrom(table);
		if(contentValue.isEmpty()){
			flags5 &= ~16;
		} else {
			flags5 |= 16;
		}
		content.setImage(contentValue.getCell(stateFlags, true));
		requestLayout();
		repaint();
	}

	// An entry of a soft-key submenu follows the MenuItem it shows (CommandMenu).
	public final void onItemToggled(final MenuItem item, final boolean enabled) {
		setEnabled(enabled);
	}

	public final void onItemSelected(final MenuItem item, final String title, final int index) {
		setLabelText(title, index);
	}

	public final void onItemChanged(final MenuItem item, final LayoutGrid images) {
		setContentValue(images);
	}

	public final void onItemRemoved(final LayoutGrid images) {
	}

	public final void attach(final Owner listener) {
		this.listener = listener;
	}

	private boolean hasLabel(){
		return (flags5 & 8) != 0;
	}
	
	private boolean hasContent(){
		return (flags5 & 16) != 0;
	}
	
	public final void setLocked(final boolean locked) {
		if(locked){
			flags5 |= 32;
		} else {
			flags5 &= ~32;
		}
	}
	
	/**
	 * Measures the item. Width is taken from the constraint unless it is 0, and height is always
	 * measured and then capped by a positive constraint height. Insets are added only to a
	 * non-zero size, so an item with neither label nor image takes no space.
	 */
	public final Dimension constrainSize(final Dimension constraint) {
		Dimension size = new Dimension(0, 0);
		final Padding insets = getInsets();
		
		final boolean hasLabel = hasLabel();
		final boolean hasContent = hasContent();
		
		int minWidth = 0;
		int minHeight = 0;
		
		int labelMinWidth = 0;
		int labelMinHeight = 0;
		
		int contentMinWidth = 0;
		int contentMinHeight = 0;
		
		byte extLayoutMode = layoutMode;
		
		if(hasLabel){
			labelMinWidth = labelText.maxWidth(label.font);
			labelMinHeight = labelText.getFirstItemHeight(label.font);
		}
		
		if(hasContent){
			contentMinWidth = contentValue.getMinimumWidth();
			contentMinHeight = contentValue.getMinimumHeight();
		}
		
		// The second check wins, so a missing image forces label-only mode even when the label is
		// also missing, which gives a zero size.
		if(!hasLabel) extLayoutMode = 1;
		if(!hasContent) extLayoutMode = 0;
		
		switch(extLayoutMode){
			case 0: {
				minWidth = labelMinWidth;
				minHeight = labelMinHeight;
			} break;
			case 1: {
				minWidth = contentMinWidth;
				minHeight = contentMinHeight;
			} break;
			// Side by side with a 6 pixel gap only when both have width; for example, a 40 wide
			// label and a 16 wide image give 62 plus insets.
			case 2: {
				minWidth = labelMinWidth + contentMinWidth;
				minHeight = Math.max(labelMinHeight, contentMinHeight);
				
				if(labelMinWidth > 0 && contentMinWidth > 0){
					minWidth += 6;
				}
				
			} break;
			default: {
			}
		}
		
		if(constraint.width == 0){
			size.width = minWidth;
			if(size.width > 0) size.width += insets.getWidth();
		} else {
			size.width = constraint.width;
		}
		
		size.height = minHeight;
		if(size.height > 0) size.height += insets.getHeight();
		
		if(constraint.height > 0){
			if(size.height > constraint.height){
				size.height = constraint.height;
			}
		}

		return size;
	}
	
	/**
	 * Places the children inside the content bounds using the same effective mode as
	 * constrainSize. The label is centered vertically at the height of its first text entry, and
	 * the image either fills the bounds or sits at the left at its minimum size.
	 */
	public final void layout() {
		final Rect cbFallback = getContentBounds();
		
		final boolean hasLabel = hasLabel();
		final boolean hasContent = hasContent();	
		
		int labelX_remove = 0;
		int labelY_remove = 0;
		int labelWidth = 0;
		int labelHeight = 0;
		
		int contentX_remove = 0;
		int contentY_remove = 0;
		int contentWidth = 0;
		int contentHeight = 0;
		
		int extLayoutMode = layoutMode;
		
		if(!hasLabel) extLayoutMode = 1;
		if(!hasContent) extLayoutMode = 0;
		
		switch(extLayoutMode){
			case 0: {
				labelWidth = cbFallback.width;
				labelHeight = labelText.getFirstItemHeight(label.font);
				
				labelX_remove = cbFallback.x;
				
				labelY_remove = (cbFallback.height > labelHeight)
					? ((cbFallback.height - labelHeight) / 2 + cbFallback.y)
					: cbFallback.y;
			} break;
			case 1: {
				contentWidth = cbFallback.width;
				contentHeight = cbFallback.height;
				
				contentX_remove = cbFallback.x;
				contentY_remove = cbFallback.y;
			} break;
			case 2: {
				contentWidth = contentValue.getMinimumWidth();
				contentHeight = contentValue.getMinimumHeight();
				
				contentX_remove = cbFallback.x;
				contentY_remove = (cbFallback.height - contentHeight) / 2 + cbFallback.y;
				
				labelHeight = labelText.getFirstItemHeight(label.font);
				// With bounds 100 wide and a 16 wide image, the label starts at x + 22 and is 78
				// wide; the width is clamped to 0 when the image leaves no room.
				labelWidth = Math.max(cbFallback.width - contentWidth - 6, 0);	
				
				labelX_remove = contentX_remove + contentWidth + 6;
				labelY_remove = (cbFallback.height > labelHeight)
					? ((cbFallback.height - labelHeight) / 2 + cbFallback.y)
					: cbFallback.y;
			} break;
			default: {
			}
		}
		
		label.setBounds(labelX_remove, labelY_remove, labelWidth, labelHeight);
		content.setBounds(contentX_remove, contentY_remove, contentWidth, contentHeight);
	}
	
	/**
	 * Refreshes the label text, label color and image for the new state, but only for the parts
	 * that exist.
	 */
	public void onStateChanged(final int state, final int diff) {
		super.onStateChanged(state, diff);
		
		if(hasLabel()){
			label.setText(labelText.getString(state, true));
			label.setColor(labelColor.getColor(state, true));
		}
		
		if(hasContent()){
			content.setImage(contentValue.getCell(state, true));
		}
		
		// When diff bit 1 changes, state bit 256 picks overflow mode 9 or 1, and the label is
		// handed to the root's selectTask.
		if((diff & 1) != 0){
			final int alignment = ((state & 256) != 0) ? 9 : 1;
			if(label != null){
				label.setOverflowMode(alignment);
				if(root != null){
					root.selectTask(label);
				}
			}
		}
		
		if(listener != null){
			// When diff bit 4 changes and the state is now 1, the owner makes this item its
			// current one.
			if((diff & 4) != 0){
				if(getState() == 1){
					listener.setCurrent(this);
				}
			}
		}
	}
	
	/**
	 * Disabled items ignore activation. Kinds 0, 2 and 3 step the state first, so the new state is
	 * already in place when the action is dispatched.
	 */
	public final void activate() {
		if(!isEnabled()) return;
		
		if(kind == 0 || kind == 2 || kind == 3){
			advanceState();
		}
		
		dispatch(action, target, this);
	}
	
	public final void notifyAction(){
		dispatch(action, target, this);
	}
	
	public final void onFrame(TimedEntry event, long tickDelta) {
		// An item its own action took off the screen (a footer rebuilt for the next page) gets no
		// release, the page's slide-in holding input back: its repeat ends with it.
		if (root == null) {
			stopScroll();
			return;
		}
		notifyAction();
	}
	
	/**
	 * The entry is posted through GameMidlet; calls made while a repeat is running are ignored.
	 */
	public final void startScroll() {
		if(scroller == null){
			scroller = new TimedEntry(scrollX, scrollY, this);
			GameMidlet.getInstance().postEvent(scroller);
		}
	}
	
	public final void stopScroll() {
		// The entry is invalidated and then dropped, so the next startScroll posts a fresh one.
		if(scroller != null){
			scroller.invalidate(); 
			scroller = null;
		}
	}
	
	public final void onDeselected() {
		stopScroll();
	}
	
	/**
	 * A negative value keeps the current interval; the long is narrowed to int.
	 */
	public final void setScrollSpeed(long scrollXms, long scrollYms) {
		if(scrollXms >= 0) scrollX = (int)scrollXms;
		if(scrollYms >= 0) scrollY = (int)scrollYms;
	}
	
	public void onShow() {
		// Any repeat left from earlier is cancelled before the item is shown again.
		stopScroll();
		super.onShow();
	}

	public final void dispatchCommand(final Event event) {
		// Key code -5 activates the item and is not passed to the superclass.
		if(event.keyCode == -5){
			activate();
			return;
		}
		
		super.dispatchCommand(event);
	}

	/**
	 * A new press clears the tapped bit and marks the pointer as inside.
	 */
	public final void onPress(final Point p) {
		flags5 &= ~1;
		flags5 |= 2;
	}

	/**
	 * Only after onTapped and only for selectable items: crossing the boundary stops the repeat on
	 * the way out and restarts it on the way back in, and bit 2 then records the new side.
	 */
	public final void onDrag(final Point p, boolean inside) {
		final boolean dragging = (flags5 & 1) != 0;

		if(dragging && isSelectable()){
			boolean old = (flags5 & 2) != 0;
			// The else belongs to the inner if, so both branches run only when the inside state
			// has flipped.
			if(old ^ inside) if(inside){
				startScroll();
			} else {
				stopScroll();
			}	
			if(inside){
				flags5 |= 2;
			} else {
				flags5 &= ~2;
			}	
		}
	}
	
	/**
	 * Kind 1 shows state 1 while held, and selectable items begin repeating their action.
	 */
	public final void onTapped() {
		flags5 |= 1;
		if(kind == 1) setState(1);
		
		if(isSelectable()) startScroll();
	}
	
	/**
	 * Clears the tapped and inside bits, ends the repeat, returns kind 1 to state 0, and activates
	 * when canceled is true.
	 */
	public void onDragEvent(final Event event, final Point p, boolean canceled) {
		flags5 &= ~3;
		stopScroll();
		
		if(kind == 1) setState(0);
		if(canceled) activate();
	}		

	public void onPointerEvent(final Event event, final Point p, boolean started, boolean canceled) {
		stopScroll();
		if(canceled && kind == 1) setState(0);
	}

	/**
	 * Takes the font, the label color table and the text alignment from the style.
	 */
	public final void applyStyleState() {
		super.applyStyleState();
		
		setFont(styleState.getFont());
		
		setLabelColor(styleState.getColorTable(0x80000005, this.maxState, true));
		
		label.setTextAlign(styleState.getStyleFlags());
		
		// Content images are loaded for kinds 0, 2 and 3 or when locked, under the masks 0, 256, 1
		// and 257.
		if(kind == 2 || kind == 3 || kind == 0 || (flags5 & 32) != 0){
			setContent(styleState.getUrlKeyed(0x80000011, 0), 0);
			setContent(styleState.getUrlKeyed(0x80000011, 256), 256);
			
			setContent(styleState.getUrlKeyed(0x80000011, 1), 1);
			setContent(styleState.getUrlKeyed(0x80000011, 257), 257);
		}
	}
}
