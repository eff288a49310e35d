package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A content view that paints its content using a {@link Painter}.
 */
public final class Backdrop extends SizedWidget
{
  private Painter painter;
  private int state;

  /**
   * Create a new Backdrop object with a null painter.
   * @see #setPainter
   * @see #setState
   */
  public Backdrop()
  {
    setFocusable(true);
  }

  /**
   * Set the painter to be used to draw this panel.
   * @param painter the panel's new painter
   * @see #setState
   */
  
  private void setPainter(Painter painter)
  {
    // Equal painters are skipped so reapplying an unchanged style does not trigger a repaint.
    if (this.painter != painter) {
      this.painter = painter;
      repaint();
    }
  }

  /**
   * Set a custom state for the panel.
   * The state is used as the preferred height.
   * @param state the new state
   * @see #setPainter
   */
  
  private void setState(int state)
  {
    // State is the preferred height, so a change invalidates layout rather than only repainting.
    if (this.state != state) {
      this.state = state;
      invalidate();
    }
  }

  /**
   * Trivial class override for {@link SizedWidget#computePreferredWidth}.
   * @return 0
   * @see #computePreferredHeight
   */
  public final int computePreferredWidth()
  {
    return 0;
  }

  /**
   * Trivial class override for {@link SizedWidget#computePreferredHeight}.
   * @return the current <code>state</code>
   * @param widthHint ignored
   */
  public final int computePreferredHeight(int widthHint)
  {
    return state;
  }

  /**
   * Paint the panel with <code>painter</code>.
   */
  public final void paintContent(Graphics g, Rect r)
  {
    // With no painter nothing is drawn, though the widget stays focusable.
    if (painter != null) {
      // Paints the whole cached content bounds, not just the clip rect r.
      Rect c = getContentBoundsCached();
      painter.paint(g, c.x, c.y, c.width, c.height);
    }
  }

  /**
   * Overrides {@link SizedWidget#applyStyleState} to set the
   * painter and state from the style.
   */
  public final void applyStyleState()
  {
    super.applyStyleState();
    // Defaults to 0, which gives zero preferred height when the style sets nothing.
    setState(styleState.getIntOr(-2147483584, false, 0));
    setPainter(styleState.makeBorderKeyed(-2147483576, -2147483575, 0));
  }
}
