/*
 * Scrolls one content widget inside a clipping viewport by moving the panel's own screen location,
 * which acts as the scroll offset and is kept within the content's extent. moveTo clamps a target
 * and either applies it at once or starts a point tween. The tween's frames come back through
 * onSelectValue and it ends in onSelectFlagged. applyPosition moves the panel, repaints, updates
 * the owner's scroll bars and notifies the track listener. Size changes and frame-change events
 * for the content re-clamp the position. Swapping content, hiding and adding children cancel any
 * running scroll.
 */
package unnamed;

public class ScrollPanel extends BaseWidget implements Committable {

    public BaseWidget content;
    /**
     * Chooses the repaint strategy in applyPosition: when true, the still-valid pixels are shifted
     * and only the uncovered strips are repainted; when false, the whole panel is repainted.
     */
    public boolean animating=false;
    /**
     * Holds the running scroll tween, or null when none is running; getVisibleRect also reads it
     * to report the destination area.
     */
    private PointTween animation;
    public TrackListener listener;

    public final void setContent(BaseWidget value) {
        if (this.content != value) {
            // A running scroll belongs to the old content, so it is stopped before the swap.
            cancelAnimation();

            if (this.content != null) {
                this.content.setFrameChangeNotify(false);
                // The old content stops sending frame-change events, and the panel stops listening
                // for them, before the content is removed.
                EventBus.getInstance().removeListener(this,
                        "mobile.ui.view.frameChange");
                this.removeChild(this.content);
            }

            this.content = value;

            if (this.content != null) {
                // The scroll position starts at the new content's origin.
                this.setScreenLocation(this.content.x, this.content.y);
                this.addChild(this.content);
                
                EventBus.getInstance().addListener(this,
                        "mobile.ui.view.frameChange");

                this.content.setFrameChangeNotify(true);
            } else {
                this.setScreenLocation(0, 0);
            }

            this.repaint();
            this.getOwnerPanel().updateBars(this);

        }
    }

    public final Rect getContentBounds2() {
        if (this.content == null) {
            return this.getScreenBounds();
        }
        
        Rect ba = this.content.getBounds();
        // Content smaller than the panel is reported as at least panel-sized, so the whole
        // viewport counts as content area.
        ba.width = Math.max(ba.width, this.width);
        ba.height = Math.max(ba.height, this.height);
        return ba;
    }

    public final Rect getVisibleRect() {
        if (content == null) {
            return new Rect();
        }
        
        Rect ba = this.content.getScreenBounds();
        int x = this.absX;
        int y = this.absY;
        int w = this.width;
        int h = this.height;

        // While a tween runs, the visible area is computed at the tween's clamped end point rather
        // than at the current position.
        if (animation != null) {
            Point endPosition = clampPosition((Point) animation.endPoint, false);
            x = endPosition.x;
            y = endPosition.y;
        }
        
        // Subtracting content.x - content.absX converts the panel's absolute position into the
        // content's coordinates before the intersection.
        ba.intersection(x + -(this.content.x - this.content.absX),
                y + -(this.content.y - this.content.absY), w, h);
        return ba;
    }

    public Point clampPosition(final Point endPosition, boolean retainSize) {
        if (this.content == null) {
            return new Point(0, 0);
        }
        int ocx = this.content.x;
        int ocy = this.content.y;
        int ocw = this.content.width;
        int och = this.content.height;

        int ncw = this.width;
        int nch = this.height;

        // The allowed range on each axis runs from the content's origin to the origin plus the
        // amount by which the content exceeds the panel. For example, content x 0 and width 300
        // with a panel width of 100 allow 0 to 200, so a target of 250 becomes 200. Content no
        // larger than the panel allows only its origin.
        int maxx = ocx + Math.max(ocw - ncw, 0);
        int maxy = ocy + Math.max(och - nch, 0);

        int minx = ocx;
        int miny = ocy;

        int nx;
        int ny;
        nx = endPosition.x < minx ? minx : (endPosition.x > maxx ? maxx
                : endPosition.x);
        ny = endPosition.y < miny ? miny : (endPosition.y > maxy ? maxy
                : endPosition.y);

        // An unchanged target is returned as the same object; otherwise a new Point is made.
        if ((nx == endPosition.x) && (ny == endPosition.y)) {
            return endPosition;
        } else {
            return new Point(nx, ny);
        }
    }

    private void applyPosition(final Point endPosition) {
        int curX = this.absX;
        int curY = this.absY;

        // When the position doesn't change, nothing happens, not even a listener notification.
        if ((endPosition.x != curX) || (endPosition.y != curY)) {

            if (!this.animating) {
                this.setScreenLocation(endPosition);
                this.repaint();
            } else {

                // del is the offset from the target to the current position; scrollRegion shifts
                // the old viewport's pixels by it so they need not be redrawn.
                Dimension del = new Dimension(curX - endPosition.x, curY - endPosition.y);

                Rect oldRect = new Rect(curX, curY, this.width, this.height);
                this.scrollRegion(oldRect, del);
                this.setScreenLocation(endPosition);

                // After the shift, oldRect intersected with the new viewport is the area still
                // holding valid pixels. The four blocks below repaint the strips above, left of,
                // below and right of that area, each only when its size is positive.
                oldRect.translate(del.width, del.height);
                oldRect.intersection(this.absX, this.absY, this.width,
                        this.height);

                int sx = this.absX;
                int sy = this.absY;
                int sw = this.width;
                int sh;
                if ((sh = oldRect.y - this.absY) > 0) {
                    this.repaintArea(sx, sy, sw, sh);
                }

                sx = this.absX;
                sy = this.absY;
                sw = (sh = oldRect.x - this.absX);
                sh = this.height;
                if (sw > 0) {
                    this.repaintArea(sx, sy, sw, sh);
                }

                sx = this.absX;
                sy = oldRect.getBottom();
                sw = this.width;
                sh = this.absY + this.height - sy;
                if (sh > 0) {
                    this.repaintArea(sx, sy, sw, sh);
                }

                sx = oldRect.getRight();
                sy = this.absY;
                sw = this.absX + this.width - sx;
                sh = this.height;
                if (sw > 0) {
                    this.repaintArea(sx, sy, sw, sh);
                }

            }

            this.getOwnerPanel().updateBars(this);

            if (this.listener != null) {
                this.listener.onItemChosen((ScrollPane) this.parent);
            }
        }
    }

    public final boolean moveTo(final Point endPoint, final boolean smooth) {
        Point newPoint;
        newPoint = clampPosition(endPoint, smooth);
        int dx = this.absX - newPoint.x;
        int dy = this.absY - newPoint.y;
        boolean needToAdjustX = true;
        boolean needToAdjustY = true;

        // An axis needs moving only if its delta is nonzero and the content is larger than the
        // panel on that axis. If neither axis needs moving, returning false reports that nothing
        // was scrolled.
        if (dx == 0) {
            needToAdjustX = false;
        } else {
            int cw = this.content.width;
            if (cw <= this.width) {
                needToAdjustX = false;
            }
        }

        if (dy == 0) {
            needToAdjustY = false;
        } else {
            int ch = this.content.height;
            if (ch <= this.height) {
                needToAdjustY = false;
            }
        }

        if (needToAdjustX == false && needToAdjustY == false) {
            return false;
        }

        final Point startPoint;
        Point realEndPoint = null;
        // A running tween is continued from its current point. A request for the end point it is
        // already heading to returns true without restarting it.
        if (this.animation != null) {
            startPoint = (Point) this.animation.currentPoint;
            realEndPoint = (Point) this.animation.endPoint;
        } else {
            startPoint = this.getScreenLocation();
        }

        if ((realEndPoint != null) && (realEndPoint.x == newPoint.x)
                && (realEndPoint.y == newPoint.y)) {
            return true;
        }

        this.cancelAnimation();

        if (!smooth) {
            this.applyPosition(newPoint);
            return true;
        }

        // This is the full duration, before it is scaled down for a clamped target.
        long duration = 400;

        // rx and ry are the requested move, and realDx and realDy the clamped one; their squared
        // lengths give the scale. For example, a requested 100 clamped to 50 gives 0.25, which is
        // raised to 0.6, so 400 becomes 240.
        int rx = endPoint.x - startPoint.x;
        int ry = endPoint.y - startPoint.y;
        int realDx = newPoint.x - startPoint.x;
        int realDy = newPoint.y - startPoint.y;
        float mod1sq = rx * rx + ry * ry;
        float mod2sq = realDx * realDx + realDy * realDy;

        // a clamped target shortens the animation, down to 60% of the full duration
        duration *= Math.min(1, Math.max(mod2sq / mod1sq, 0.6f));

        // A clamped move of at most one pixel on each axis gets no tween and is applied directly
        // below.
        if ((Math.abs(realDx) > 1) || (Math.abs(realDy) > 1)) {
            this.animation = this.createAnimation(-1, startPoint, newPoint,
                    duration);
        }

        if (this.animation != null) {
            FrameRateTimer.getInstance().schedule(this.animation);
        } else {
            this.applyPosition(newPoint);
        }

        return true;
    }

    public final void cancelAnimation() {
        if (this.animation != null) {
            this.animation = null;
            // Tag -1 matches the tag moveTo passes to createAnimation.
            FrameRateTimer.getInstance().cancelTask(this, -1);
        }
    }

    public final PointTween createAnimation(final int tag, final Point start,
            final Point end, final long duration) {
        PointTween pt = new PointTween(this, tag, start, end);

        pt.setEasingMode(1);

        pt.setDuration(duration);

        return pt;
    }

    public void onSelectValue(final Tween tween, final Object value) {
        // Kind -1 is the scroll tween, and each of its frames moves the panel to the interpolated
        // point; other kinds go to the base widget.
        if (tween.kind == -1) {
            this.applyPosition((Point) value);
            return;
        }
        super.onSelectValue(tween, value);
    }

    public void onSelectFlagged(final Tween tween, final boolean completed) {
        if (tween.kind == -1) {
            // Clearing animation lets the next moveTo start fresh; after that, the listener hears
            // that the scroll ended.
            this.animation = null;
            this.fireScrollEnd();
            return;
        }
        super.onSelectFlagged(tween, completed);
    }

    public final void setBounds(final int x, final int y, final int width,
            final int height) {
        int oldw = this.width;
        int oldh = this.height;
        super.setBounds(x, y, width, height);
        // Only a size change can push the current offset out of range, so a pure move doesn't
        // refresh.
        if ((oldw != width) || (oldh != height)) {
            this.refresh();
        }
    }

    public final void onNotification(final String type, final Object origin,
            final Object payload) {
        // Only frame changes of this panel's own content matter; others are ignored.
        if (payload == content) {
            refresh();
        }
    }

    public void refresh() {
        // Stops any tween and snaps the current position back into the allowed range, with no
        // animation and no listener call.
        cancelAnimation();
        Point curPoint = getScreenLocation();
        Point newPoint = clampPosition(curPoint, false);
        setScreenLocation(newPoint);
        this.getOwnerPanel().updateBars(this);
    }

    public void onChildAdded(BaseWidget child) {
        cancelAnimation();
    }

    public void onHide() {
        cancelAnimation();
    }

    public final boolean clipsChildren() {
        return true;
    }

    public final void fireScrollStart() {
        if (this.listener!=null) this.listener.onShow3();
    }

    public final void fireScrolled(boolean b) {
        if (this.listener!=null) this.listener.onItemSelected((ScrollPane) this.parent, b);
    }

    private void fireScrollEnd() {
        if (this.listener!=null) this.listener.onClose(); 
    }
}
