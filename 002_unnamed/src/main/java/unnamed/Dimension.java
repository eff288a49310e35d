/*
 * A mutable width and height pair whose equality compares both fields and whose string form is
 * "(width, height)".
 */
package unnamed;

public final class Dimension {
    public static final Dimension ZERO = new Dimension(0, 0);
    public int width;
    public int height;
    public Dimension() {
        this.width = 0;
        this.height = 0;
    }
    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public Dimension(Dimension other) {
        this.width = other.width;
        this.height = other.height;
    }
    public final void set(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public final String toString() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append('(');
        buffer.append(this.width);
        buffer.append(", ");
        buffer.append(this.height);
        buffer.append(')');
        return buffer.toString();
    }
    public final boolean equals(Object o) {
        if (o instanceof Dimension) {
            return this.sameSizeAs((Dimension)o);
        } else {
            return false;
        }
    }
    /**
     * Both fields must match. A null argument throws NullPointerException, whereas equals returns
     * false for null or for a non-Dimension object.
     */
    public final boolean sameSizeAs(Dimension other) {
        if (other.width == this.width && other.height == this.height) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Equal sizes always hash alike. XOR also collides for swapped pairs, e.g. (3, 5) and (5, 3)
     * both give 6.
     */
    public final int hashCode() {
        return this.width ^ this.height;
    }
}
