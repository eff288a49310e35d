/*
 * Widget that paints in one of two modes. In mode 0, a style-supplied content painter is clipped
 * horizontally to a progress fraction. In mode 1, style-supplied bitmaps cycle on a repeating
 * timer, advancing one per frame. applyStyleState loads each mode's content and an optional
 * backdrop painted as an overlay. setMode stops the cycling timer when leaving mode 1 and
 * reapplies the style.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlideShow extends BaseWidget implements FrameListener {
	private Painter backdrop;
	private float progress;
	/**
	 * Bit value 1 marks the timer as running; start and stop check it, so repeated calls are
	 * no-ops.
	 */
	private byte flags;

	// 0: progress content, 1: cycling images
	private byte mode = 0;

	/**
	 * Insets at the two ends that shorten the progress track in mode 0.
	 */
	private byte paddingStart;
	private byte paddingEnd;
	private Painter content;

	private TimedEntry timer;
	private Bitmap[] items = new Bitmap[0];
	/**
	 * Stays at -1 while no timer runs; painting clamps it to 0 so the first bitmap still shows.
	 */
	private byte currentIndex = -1;
	/**
	 * Frame interval, default 180. It is stored as a short, so the setter clamps it to the range 1
	 * to 32767.
	 */
	private short intervalMillis = 3 * 60;

	public SlideShow() {
	}

	public final void setMode(int value) {
		if (mode != value) {
			if (mode == 1) {
				stopTimer();
			}
			mode = (byte) value;
			if (styleState != null) {
				applyStyleState();
			}
			repaint();
		}
	}

	public final void setProgress(float value) {
		// Clamps to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0. A repaint happens only if the value
		// actually changed.
		value = Math.min(Math.max(value, 0f), 1f);
		if (progress != value) {
			progress = value;
			repaint();
		}
	}

	public final void startTimer() {
		if ((flags & 1) != 0) {
			return;
		}

		// start timer
		currentIndex = 0;
		timer = new TimedEntry(0, intervalMillis, this);
		GameMidlet.getInstance().postEvent(timer);

		flags |= 1;
	}

	public final void stopTimer() {
		if ((flags & 1) == 0) {
			return;
		}

		// stop timer
		timer.invalidate();
		timer = null;
		currentIndex = -1;

		flags &= ~1;
	}

	private boolean isTimerRunning() {
		return (flags & 1) != 0;
	}

	private void setIntervalMillis(long intervalMillis) {
		// For example, 50000 becomes 32767 and 0 becomes 1, so the value always fits the short
		// field and stays positive.
		this.intervalMillis = (short) (int) Math.max(Math.min(intervalMillis, 32767L), 1L);
	}

	public final void onFrame(TimedEntry sender, long now) {
		currentIndex += 1;
		// Wraps to 0 after the last bitmap. With no bitmaps the index is 0 and paintCurrentItem
		// returns early.
		if (currentIndex >= items.length) {
			currentIndex = 0;
		}
		repaint();
	}

	private void setBackdrop(Painter value) {
		if (backdrop != value) {
			backdrop = value;
			repaint();
		}
	}

	private void setContent(Painter value) {
		if (content != value) {
			content = value;
			repaint();
		}
	}

	/**
	 * Copies the non-null entries in two passes, for example [a, null, b] to [a, b]. The argument
	 * array itself must not be null.
	 */
	private void setItems(Bitmap[] items) {
		// prune null elements
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			Bitmap item = items[i];
			if (item != null) {
				count += 1;
			}
		}

		this.items = new Bitmap[count];
		for (int i = 0, j = 0; j < items.length; j++) {
			if (items[j] == null) {
				continue;
			}
			this.items[i++] = items[j];
		}

		if (isTimerRunning()) {
			// force restart
			currentIndex = 0;
		}

		repaint();
	}

	/**
	 * A zero width or height means it should be computed: mode 1 uses the largest bitmap, and mode
	 * 0 uses the larger of the content's preferred size and the style minimum. Padding is added
	 * only to a positive result, so an empty widget stays 0. Non-zero inputs pass through
	 * unchanged.
	 */
	public final Dimension constrainSize(Dimension size) {
		Dimension oldSize = new Dimension();
		Padding padding = getInsets();

		if (size.width == 0) {
			if (mode == 1) {
				for (int i = 0; i < items.length; i++) {
					oldSize.width = Math.max(oldSize.width, items[i].width);
				}
			} else {
				int minWidth = styleState.getIntOr(-2147483587, true, 0);
				if (content != null) {
					oldSize.width = content.getPreferredWidth();
				}
				oldSize.width = Math.max(oldSize.width, minWidth);
			}

			if (oldSize.width > 0) {
				oldSize.width += padding.getWidth();
			}

		} else {
			oldSize.width = size.width;
		}

		if (size.height == 0) {
			if (mode == 1) {
				for (int i = 0; i < items.length; i++) {
					oldSize.height = Math.max(oldSize.height, items[i].height);
				}
			} else {
				int minHeight = styleState.getIntOr(-2147483586, false, 0);
				if (content != null) {
					oldSize.height = content.getPreferredHeight();
				}
				oldSize.height = Math.max(oldSize.height, minHeight);
			}

			if (oldSize.height > 0) {
				oldSize.height += padding.getHeight();
			}

		} else {
			oldSize.height = size.height;
		}

		return oldSize;
	}

	public final boolean isSelectable() {
		return true;
	}

	public final void paintContent(Graphics g, Rect clip) {
		Rect bounds = getContentBoundsCached();
		switch (mode) {
		case 0:
			paintProgressContent(g, bounds);
			break;
		case 1:
			paintCurrentItem(g, bounds);
			break;
		}
	}

	private void paintProgressContent(Graphics g, Rect bounds) {

		// guard
		if (content == null) {
			return;
		}

		int offset = paddingStart;
		int gutter = paddingEnd;

		// determine clip region based on progress
		int clipWidth = bounds.width - offset - gutter;
		// With width 100, zero insets and progress 0.25, clipWidth is 100, clipRight is 25 and
		// clipX is 25. Full progress uses the whole bounds width.
		int clipRight = (int) Math.ceil(clipWidth * progress);

		int clipX;
		if (clipRight <= 0) {
			clipX = offset;
		} else if (clipRight >= clipWidth) {
			clipX = bounds.width;
		} else {
			clipX = offset + clipRight;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// clipRect intersects with the current clip, and the saved clip is restored after painting
		// so later drawing is not cut off.
		g.clipRect(bounds.x, bounds.y, clipX, bounds.height);
		content.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
		g.setClip(cx, cy, cw, ch);
	}

	private void paintCurrentItem(Graphics g, Rect bounds) {
		int index = Math.max(currentIndex, 0);
		if (index >= items.length) {
			return;
		}
		Bitmap item = items[index];
		item.paintAligned(g, bounds.x, bounds.y, bounds.width, bounds.height, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void paintOverlay(Graphics g) {
		if (backdrop != null) {
			Rect bounds = getContentBoundsCached();
			backdrop.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	public final void applyStyleState() {
		super.applyStyleState();

		if (mode == 0) {
			setContent(styleState.makeBorderPair(-2147483616, -2147483600));
		} else {
			Bitmap[] items = styleState.getUrls(-2147483593);
			setItems(items);

			long intervalMillis = styleState.getInt2(-2147483590, 3 * 60);
			setIntervalMillis(intervalMillis);
		}

		// Overlay painting is switched on only when the style provides a backdrop.
		Painter backdrop = styleState.makeBorderPair(-2147483591, -2147483592);
		if (backdrop != null) {
			setBackdrop(backdrop);
			setPaintsOverlay(true);
		} else {
			setBackdrop(null);
			setPaintsOverlay(false);
		}
	}
}
