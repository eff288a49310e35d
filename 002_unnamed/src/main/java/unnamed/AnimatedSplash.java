package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The application splash screen. May contain an animation.
 */
public final class AnimatedSplash extends Window
  implements FrameListener
{
  private boolean showVersion;
  private StyleResolver settings;
  private Bitmap icon;
  private Bitmap frames[];
  private SlideShow animator = new SlideShow();
  private int frameSize;
  private int frameIndex;
  private Padding image;
  private TimedEntry task;

  /**
   * Create a new AnimatedSplash.
   * @param showVersion draw the icon and the version text if true
   * @see #applyStyleState
   */
  public AnimatedSplash(boolean showVersion)
  {
    super(1, 32766);
    animator.setMode(1);
    this.showVersion = showVersion;
    setStyle(-1073741822);
  }

  /**
   * Layout the splash screen.
   */
  public final void layout()
  {
    Rect b = getScreenBounds();

    // With no animation insets, the animator keeps its previous bounds.
    if (image != null) {
      b.insetBy(image);
      animator.setBounds(b);
    }
  }

  /**
   * Process style sheet settings.
   */
  public final void applyStyleState()
  {
    super.applyStyleState();

    if (showVersion) {
      icon = styleState.getUrl(-2147483606);
    }
    // Frames may be null; createTask and onFrame then do nothing.
    frames = styleState.getUrls(-2147483593);
    frameIndex = 0;
    // Frame interval defaults to 700 when the style gives none.
    frameSize = styleState.getInt2(-2147483590, 700);

    // If not hidden in the tree...
    if (!isHiddenInTree()) {
      // Re-create the task that animates the splash.
      createTask();
    }

    // Settings is assigned in onStyleChanged, which must run before this point.
    if ( settings.lookup(-2147483640) != null ) {
      // Use the style's insets for the animation.
      image = settings.getInsets();
      // Show the animation.
      if (!hasChild(animator)) {
        addChild(animator);
      }
    } else {
      // No animation... remove it.
      removeChild(animator);
    }
    // Cause a layout pass.
    requestLayout();
    // Repaint this widget.
    repaint();
  }

  /**
   * Handle style sheet changes.
   */
  public final void onStyleChanged(int state)
  {
    super.onStyleChanged(state);
    settings = createStyleState(styleState, state, 10);
  }

  // Super Class Override
  public final void paintContent(Graphics g, Rect rect)
  {
    if (showVersion) {
      if (icon != null) {
        Rect c = getContentBoundsCached();
        icon.paintAligned(g, c.x, c.y, c.width, c.height, Graphics.HCENTER | Graphics.VCENTER);

        // The current frame is drawn over the icon, both centred in the content bounds.
        if (frames != null && frames.length>0) {
          if (frames[frameIndex]!=null) {
            frames[frameIndex].paintAligned(g, c.x, c.y, c.width, c.height, Graphics.HCENTER | Graphics.VCENTER);
          }
        }
        // The version text is centred on the icon rect. For example, an icon 64 wide and text 20
        // wide give an x offset of (64 - 20) / 2 = 22.
        String version = "v" + AppInfo.getVersion();

        Font f = Font.getFont(Font.FACE_PROPORTIONAL,
                              Font.STYLE_PLAIN,
                              Font.SIZE_MEDIUM);
        int cy = f.getHeight();
        int cx = f.stringWidth(version);

        int iw = icon.width;
        int ih = icon.height;
        Rect iconRect = new Rect(0, 0, iw, ih);
        iconRect.alignTo(Graphics.HCENTER | Graphics.VCENTER, c);
        g.setFont(f);
        // setColor ignores the high byte, so -1 becomes 0xFFFFFF, which is white.
        g.setColor(-1);
        // Anchor 0 is treated as TOP|LEFT, so the offsets give the text's top-left corner.
        g.drawString(version, iconRect.x + (iw - cx) / 2, iconRect.y + (ih - cy) / 2,
                     0);
      }
    }
  }

  // Super Class Override
  public final void layout2(Rect rect)
  {
    super.layout2(rect);
    applyTheme();
  }

  // Super Class Override
  public final void onHide()
  {
    // Stop the animation and task.
    animator.stopTimer();
    // Invalidating and dropping the task stops the onFrame ticks while the splash is hidden.
    if (task != null) {
      task.invalidate();
      task = null;
    }
  }

  // Super Class Override
  public final void onShow()
  {
    // Start this timer so it can resume.
    if (!animator.hidden) {
      animator.startTimer();
    }
    // Re-create the timed task.
    createTask();
  }

  /**
   * Create the task to animate the splash.
   * @see #onFrame
   */
  private void createTask()
  {
    if (frames != null) {
      // The same value is used for the delay and the period, so the first tick comes one full
      // interval after posting.
      task = new TimedEntry(frameSize, frameSize, this);
      GameMidlet.getInstance().postEvent(task);
    }
  }

  // Super Class Override
  public final void onFrame(TimedEntry t, long now)
  {
    if (frames!=null && frames.length>0) {
      // The index wraps to 0 after the last frame. With 3 frames the sequence is 0, 1, 2, 0.
      frameIndex = (frameIndex + 1) % frames.length;
      repaint();
    }
  }

}
