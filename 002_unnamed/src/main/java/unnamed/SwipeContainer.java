/*
 * Shows one primary bitmap centred in the content area, optionally scaled to fit, with a secondary
 * bitmap placed 5 pixels to its left, and lets the user drag the picture sideways. Pointer down,
 * move and up drive dragState (0 idle, 1 pressed, 2 dragging) and dragOffset, which paintContent
 * applies as a horizontal shift. A release still in the pressed state on the primary image reports
 * onTap to listener. With swipeEnabled, a mostly horizontal release of at least 60 pixels reports
 * onSwipe; otherwise dragOffset animates back to 0. The offset animations are AnimatedIntValue
 * tweens of kinds -10 and -11, whose values arrive through onSelectValue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SwipeContainer extends BaseWidget {

    public Task listener;
    private Bitmap primaryImage;
    /**
     * Cached scaled copy of the primary image, with the width and height it was made for.
     */
    private Bitmap scaledImage;
    private short scaledWidth;
    private short scaledHeight;
    private Rect primaryBounds;
    private Bitmap secondaryImage;
    private Rect secondaryBounds;
    public boolean scaleToFit = false;
    private Bitmap overlayImage;
    public boolean swipeEnabled;
    private int dragStartX;
    private int dragStartY;
    /**
     * Horizontal paint shift in pixels while dragging or animating.
     */
    private int dragOffset;
    private int dragState;

    public SwipeContainer() {
        primaryBounds = new Rect();
        secondaryBounds = new Rect();
    }

    /**
     * The replaced bitmap is detached and its load cancelled, the new one reports to this widget,
     * and the scaled cache is dropped so it is rebuilt from the new image.
     */
    public final void setPrimary(Bitmap image) {
        if (primaryImage != image) {
            if (primaryImage != null) {
                primaryImage.listener = null;
                primaryImage.cancelLoad();
            }
            primaryImage = image;
            if (primaryImage != null) {
                primaryImage.listener = this;
            }
            scaledImage = null;
            requestLayout();
            repaint();
        }
    }

    public final void setSecondary(Bitmap image) {
        if (image != secondaryImage) {
            if (secondaryImage != null) {
                secondaryImage.listener = null;
                secondaryImage.cancelLoad();
            }
            secondaryImage = image;
            if (secondaryImage != null) {
                secondaryImage.listener = this;
            }
            requestLayout();
            repaint();
        }
    }

    private void layoutPrimary(Rect contentBounds) {
        Rect targetRect = primaryBounds;
        short imgW = primaryImage.width;
        short imgH = primaryImage.height;
        if (scaleToFit) {
            Dimension scaled = Bitmap.computeSize(
                contentBounds.getSize(), imgW, imgH, 0);
            targetRect.width = scaled.width;
            targetRect.height = scaled.height;
        } else {
            targetRect.width = imgW;
            targetRect.height = imgH;
        }
        // Centred: a 200x100 content area at the origin with an unscaled 80x40 image gives x 60, y
        // 30.
        targetRect.x = contentBounds.x + (contentBounds.width - targetRect.width) / 2;
        targetRect.y = contentBounds.y + (contentBounds.height - targetRect.height) / 2;
    }

    private void layoutSecondary(Rect primaryRect) {
        secondaryBounds.width = secondaryImage.width;
        secondaryBounds.height = secondaryImage.height;
        // Clamped at 0: primary x 60 with a secondary width of 30 gives 25, while width 70 would
        // give -15 and so 0.
        secondaryBounds.x = Math.max(0, primaryRect.x - 5 - secondaryBounds.width);
        secondaryBounds.y = primaryRect.y;
    }

    public final Dimension constrainSize(Dimension available) {
        Dimension result = new Dimension();
        Padding insets = getInsets();
        // A zero available dimension asks for the natural size, which is the image size plus
        // insets, or 0 with no image; any other value is returned as given.
        if (available.width == 0) {
            result.width = (primaryImage != null) ? (int) primaryImage.width : 0;
            if (result.width > 0) {
                result.width += insets.getWidth();
            }
        } else {
            result.width = available.width;
        }
        if (available.height == 0) {
            result.height = (primaryImage != null) ? (int) primaryImage.height : 0;
            if (result.height > 0) {
                result.height += insets.getHeight();
            }
        } else {
            result.height = available.height;
        }
        return result;
    }

    public final Rect getBounds2() {
        // Layout is validated first so the bounds match the current size.
        validateLayout();
        return new Rect(primaryBounds);
    }

    public final void markPending() {
        if (primaryImage != null) {
            primaryImage.startLoad();
        }
        if (secondaryImage != null) {
            secondaryImage.startLoad();
        }
    }

    public final void clearPending() {
        if (secondaryImage != null) {
            secondaryImage.cancelLoad();
        }
        if (primaryImage != null) {
            primaryImage.cancelLoad();
        }
    }

    public final void layout() {
        Rect contentBounds = getContentBounds();
        if (primaryImage != null) {
            layoutPrimary(contentBounds);
            // The secondary image is positioned only relative to a primary one.
            if (secondaryImage != null) {
                layoutSecondary(primaryBounds);
            }
        }
    }

    public final boolean clipsChildren() {
        return true;
    }

    public final void paintContent(Graphics g, Rect clipRect) {
        // Both images shift by dragOffset, and the translation is undone afterwards so later
        // painting is unaffected.
        g.translate(dragOffset, 0);
        if (primaryImage != null) {
            Rect pb = primaryBounds;
            if (pb.height > 0) {
                drawPrimary(g, pb);
            }
        }
        if (secondaryImage != null && primaryImage != null) {
            secondaryImage.paint(g, secondaryBounds.x, secondaryBounds.y);
        }
        g.translate(-dragOffset, 0);
    }

    private void drawPrimary(Graphics g, Rect contentBounds) {
        Bitmap toDraw;
        // Kind 2 with scaleToFit paints the cached scaled copy; without it, kind 2 falls through,
        // fails the kind 3 test and takes the normal path. Kind 3 with scaleToFit paints a new
        // empty bitmap of the bounds size. In every other case overlayImage, if set, is painted in
        // place of the primary.
        switch (primaryImage.kind) {
            case 2:
                if (scaleToFit) {
                    ensureScaled(contentBounds);
                    scaledImage.paintAligned(g, contentBounds.x, contentBounds.y,
                        contentBounds.width, contentBounds.height, 3);
                    return;
                }
                // falls through
            case 3:
                if (primaryImage.kind == 3 && scaleToFit) {
                    toDraw = Bitmap.createEmpty(
                        contentBounds.width, contentBounds.height);
                    toDraw.paintAligned(g, contentBounds.x, contentBounds.y,
                        contentBounds.width, contentBounds.height, 3);
                    return;
                }
                break;
            default:
                break;
        }
        if (overlayImage != null) {
            toDraw = overlayImage;
        } else {
            toDraw = primaryImage;
        }
        toDraw.paintAligned(g, contentBounds.x, contentBounds.y,
            contentBounds.width, contentBounds.height, 3);
    }

    private void ensureScaled(Rect contentBounds) {
        // The scaled copy is rebuilt only when the target size changes.
        if (scaledImage != null
                && scaledWidth == contentBounds.width
                && scaledHeight == contentBounds.height) {
            return;
        }
        scaledImage = Bitmap.scaleTo(primaryImage, 0,
            contentBounds.width, contentBounds.height);
        scaledWidth = (short) contentBounds.width;
        scaledHeight = (short) contentBounds.height;
    }

    public final void setOverlay(Bitmap image) {
        overlayImage = image;
        repaint();
    }

    public final void handlePointerDown(Event event) {
        Point pt = convertPointFrom(event.region, null);
        dragStartX = pt.x;
        dragStartY = pt.y;
        dragOffset = 0;
        dragState = 1;
    }

    public final void handlePointerMove(Event event) {
        Point pt = convertPointFrom(event.region, null);
        int dx = pt.x - dragStartX;
        int dy = pt.y - dragStartY;
        int dxAbs = Math.abs(dx);
        int dyAbs = Math.abs(dy);
        int dragDelay = Event.getRepeatDelay();
        // Movement beyond Event.getRepeatDelay() on either axis turns a press into a drag; while
        // dragging, each move adds event.x to the offset.
        if (dxAbs > dragDelay || dyAbs > dragDelay) {
            dragState = 2;
        }
        if (dragState == 2) {
            dragOffset += event.x;
            repaint();
        }
    }

    public final void handlePointerUp(Event event) {
        Point pt = convertPointFrom(event.region, null);
        int dx = pt.x - dragStartX;
        int dy = pt.y - dragStartY;
        int dxAbs = Math.abs(dx);
        int dyAbs = Math.abs(dy);
        boolean horizontal = dxAbs > dyAbs;
        int dragDelay = Event.getRepeatDelay();
        // Releases after a cancel, or without a press, are ignored.
        if (dragState == 0) {
            return;
        }
        if (dxAbs > dragDelay || dyAbs > dragDelay) {
            dragState = 2;
        }
        if (dragState == 1 && primaryBounds.containsPoint(pt)) {
            if (listener != null) {
                listener.onTap();
            }
            return;
        }
        if (swipeEnabled && horizontal) {
            // For example, dx -80 with dy 10 is horizontal and past 60, so the offset resets and
            // onSwipe(false) is reported; dx 40 snaps back instead.
            if (dxAbs < 60) {
                animateSnapBack();
                return;
            }
            boolean toRight = dx > 0;
            dragOffset = 0;
            repaint();
            if (listener != null) {
                listener.onSwipe(toRight);
            }
            return;
        }
        animateSnapBack();
    }

    public final void handlePointerCancel(Event event) {
        dragState = 0;
        dragStartX = 0;
        dragStartY = 0;
        dragOffset = 0;
        repaint();
    }

    public final void onSelectFlagged(Tween tween, boolean flipping) {
        int kind = tween.kind;
        // Kinds -10 and -11 are this widget's own slides and only need a repaint; other kinds go
        // to the superclass.
        if (kind != -11 && kind != -10) {
            super.onSelectFlagged(tween, flipping);
        } else {
            repaint();
        }
    }

    public final void onSelectValue(Tween tween, Object value) {
        int kind = tween.kind;
        if (kind != -11 && kind != -10) {
            super.onSelectValue(tween, value);
        } else {
            int[] vals = (int[]) value;
            dragOffset = vals[0];
            repaint();
        }
    }

    private void animateSnapBack() {
        // At rest there is nothing to animate; otherwise dragOffset eases to 0 over 350.
        if (dragOffset == 0) {
            return;
        }
        AnimatedIntValue slide = createSlide(-10, dragOffset, 0);
        FrameRateTimer.getInstance().schedule(slide);
    }

    private AnimatedIntValue createSlide(int knob, int from, int to) {
        AnimatedIntValue tween = new AnimatedIntValue(this, knob, from, to);
        tween.setEasingMode(3);
        tween.setDuration(350L);
        return tween;
    }

    public final void slideOut(boolean toLeft) {
        FrameRateTimer timer = FrameRateTimer.getInstance();
        // A running kind -11 slide is cancelled so two slides do not compete over dragOffset. The
        // new one starts one primary width to the left, or one inner width to the right, and eases
        // to 0 over 400: toLeft with width 120 runs from -120 to 0.
        timer.cancelTask(this, -11);
        int endOffset;
        if (toLeft) {
            endOffset = -primaryBounds.width;
        } else {
            endOffset = getInnerWidth();
        }
        AnimatedIntValue slide = new AnimatedIntValue(this, -11, endOffset, 0);
        slide.setEasingMode(3);
        slide.setDuration(400L);
        timer.schedule(slide);
    }
}
