package unnamed;

/**
 * Mutable integer x/y pair used for pointer positions, scroll offsets and tweens.
 */
public final class Point {
    /** The point (0,0). */
    public static final Point ORIGIN = new Point(0, 0);
    /** Stands for "no position", e.g. when a pointer leaves a widget; lies outside any widget. */
    public static final Point NONE = new Point(-1, -1);

    /**
     * Fields are public and mutable, so changing a shared constant such as NONE changes it for
     * every holder; copy it first.
     */
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the coordinates, so later changes to one point leave the other alone.
     */
    public Point(Point other) {
        this.x = other.x;
        this.y = other.y;
    }
}
