package unnamed;

/**
 * Moves a point in a straight line from start to end and reports each distinct integer position to
 * the target.
 */
public final class PointTween extends Tween {
    // Current starting point
    private Point startPoint;

    // Current end point
    public Point endPoint;

    // Current animation position
    public Point currentPoint;

    public PointTween(ItemListener target, int duration, Point startPoint, Point endPoint) {
        super(target, duration);

        // Defensive copies, so the caller's points are not changed by the animation.
        this.startPoint = new Point(startPoint);
        this.endPoint = new Point(endPoint);
        this.currentPoint = new Point(startPoint);
    }

    public final Object getPayload() { return endPoint; }

    public final Object getResult() { return currentPoint; }

    public final boolean onStart() {
        // Tween initialized
        try {
            target.onSelect(this);
        } catch (Exception e) {
            // Ignore
        }

        // Notify the item about its motion state
        // (its initial position)
        try {
            target.onSelectValue(this, startPoint);
        } catch (Exception e) {
            // Ignore
        }

        // Always returns false. The value is handed back to the base class.
        return false;
    }

    public final void onEnd() {
        // Notify the item about its motion state
        // (its final position)
        try {
            target.onSelectValue(this, endPoint);
        } catch (Exception e) {
            // Ignore
        }

        // Tween finalized
        try {
            target.onSelectFlagged(this, true);
        } catch (Exception e) {
            // Ignore
        }
    }

    public final boolean onStep(double position) {
        // Retrieve the original components
        double startX = startPoint.x;
        double startY = startPoint.y;

        double endX = endPoint.x;
        double endY = endPoint.y;

        // Precalculate boundary coordinates
        double minX = Math.min(startX, endX);
        double maxX = Math.max(startX, endX);

        double minY = Math.min(startY, endY);
        double maxY = Math.max(startY, endY);

        // Precalculate motion vectors
        double lengthX = (endX - startX);
        double lengthY = (endY - startY);

        // Calculate the new coordinates
        int currentX = (int) Math.max(minX, Math.min(startX + (lengthX * position), maxX));
        int currentY = (int) Math.max(minY, Math.min(startY + (lengthY * position), maxY));

        // Adjust the motion vector
        if ((currentX != currentPoint.x) || (currentY != currentPoint.y)) {
            // Record the current animation location
            currentPoint.x = currentX;
            currentPoint.y = currentY;

            // Notify the item about its current
            // motion state (position)
            try {
                target.onSelectValue(this, currentPoint);
            } catch (Exception e) {
                // Ignore
            }
        }

        return false;
    }

}
