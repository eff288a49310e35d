/*
 * Panel holding a single MarqueeText that fills its content bounds and takes its text through
 * setString.
 */
package unnamed;

public final class TextPanel2 extends ContextPanel {
	private MarqueeText editor = new MarqueeText();

	public TextPanel2() {
		super(256, 6000);
		addChild(editor);
	}
	
	public final void setString(String s) {
		editor.setText(s);
	}	

	/** 
	 * Computes the minimal real size for inner contents including insets.
	 */
	public final Dimension constrainSize(Dimension constraint) {
		// A zero constraint means unconstrained. With constraint (0, 40), text 100 wide and insets
		// 8 wide, the result is (108, 40).
		final Dimension dim = new Dimension(0, 0);
		final Dimension viewDim = editor.constrainSize(constraint);
		final Padding padding = getInsets();
		if (constraint.width == 0) {
			dim.width = viewDim.width + padding.getWidth();
		} else {
			dim.width = constraint.width;
		}
		if (constraint.height == 0) {
			dim.height = viewDim.height + padding.getHeight();
		} else {
			dim.height = constraint.height;
		}
		return dim;
	}

	public final void layout() {
		Rect bounds = getContentBounds();
		editor.setBounds(bounds);
	}
	
    public final boolean isVisible() { return false; }
    public final boolean isEnabled2() { return false; }

	public final void onStyleChanged(int newStyle) {
		editor.setStyle(IdCodec.withSub(newStyle, 9));
	}

}
