/*
 * Mutable integer rectangle with public x, y, width and height, whose right and bottom edges (x +
 * width, y + height) are exclusive. Most operations change the rectangle in place: clipping to
 * another rectangle, insetting with clamping at zero, translating, and aligning inside another
 * rectangle. The getters for location and size return new Point and Dimension objects rather than
 * views.
 */
package unnamed;

public final class Rect {
   public static final Rect EMPTY = new Rect(0, 0, 0, 0);
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect() {
      this.x = 0;
      this.y = 0;
      this.width = 0;
      this.height = 0;
   }

   public Rect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Square bounding a circle: point (10, 10) with radius 3 gives (7, 7, 6, 6).
    */
   public Rect(Point point, int radius) {
      this.x = point.x - radius;
      this.y = point.y - radius;
      this.width = radius * 2;
      this.height = radius * 2;
   }

   public Rect(Rect other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   /**
    * Half-open like containsXY: x = 5 and width = 4 contain columns 5 to 8 but not 9.
    */
   public final boolean containsColumn(int column) {
      return column >= this.x && column < this.getRight();
   }

   public final int getRight() {
      return this.x + this.width;
   }

   public final int getBottom() {
      return this.y + this.height;
   }

   public final Point getLocation() {
      return new Point(this.x, this.y);
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final Dimension getSize() {
      return new Dimension(this.width, this.height);
   }

   public final void setSizeFrom(Dimension size) {
      this.width = size.width;
      this.height = size.height;
   }

   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final void copyFrom(Rect other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   /**
    * Only a zero side counts as empty; a negative width or height does not.
    */
   public final boolean isEmpty() {
      return this.width == 0 || this.height == 0;
   }

   /**
    * Negative when exactly one side is negative; the int product can overflow for large sides.
    */
   public final int getArea() {
      return this.width * this.height;
   }

   public final boolean containsPoint(Point point) {
      return this.containsXY(point.x, point.y);
   }

   private boolean containsXY(int px, int py) {
      return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
   }

   public final boolean intersects(Rect other) {
      return this.intersectsRect(other.x, other.y, other.width, other.height);
   }

   /**
    * Strict comparisons, so rectangles that only share an edge don't intersect: (0,0,10,10) and
    * (10,0,5,5) give false.
    */
   public final boolean intersectsRect(int rx, int ry, int rw, int rh) {
      return rx < this.x + this.width && this.x < rx + rw && ry < this.y + this.height && this.y < ry + rh;
   }

   /**
    * Clips this rectangle in place to its overlap with the given one; (0,0,10,10) with (5,5,10,10)
    * becomes (5,5,5,5). x and y move to the overlap corner even when there is no overlap; width
    * and height then become 0 and false is returned.
    */
   public final boolean intersection(int rx, int ry, int rw, int rh) {
      int maxX = this.x > rx ? this.x : rx;
      int maxY = this.y > ry ? this.y : ry;
      int maxRight = this.x + this.width < rx + rw ? this.x + this.width : rx + rw;
      int maxBottom = this.y + this.height < ry + rh ? this.y + this.height : ry + rh;
      int localWidth = maxRight - maxX;
      int localHeight = maxBottom - maxY;
      this.x = maxX;
      this.y = maxY;
      if (localWidth > 0 && localHeight > 0) {
         this.width = localWidth;
         this.height = localHeight;
         return true;
      } else {
         this.width = 0;
         this.height = 0;
         return false;
      }
   }

   /**
    * Moves the origin by left and top and shrinks by the padding's total width and height, clamped
    * at 0; the origin moves even when the size clamps.
    */
   public final void insetBy(Padding pad) {
      this.x += pad.left;
      this.y += pad.top;
      this.width = Math.max(this.width - pad.getWidth(), 0);
      this.height = Math.max(this.height - pad.getHeight(), 0);
   }

   public final void insetRect(int top, int left, int bottom, int right) {
      this.x += left;
      this.y += top;
      this.width = Math.max(this.width - left - right, 0);
      this.height = Math.max(this.height - top - bottom, 0);
   }

   /**
    * Insets both sides of each axis, delta horizontally and absDelta vertically: (0,0,10,10) with
    * 2 and 1 becomes (2,1,6,8).
    */
   public final void shrinkBy(int delta, int absDelta) {
      this.x += delta;
      this.y += absDelta;
      this.width = Math.max(this.width - delta * 2, 0);
      this.height = Math.max(this.height - absDelta * 2, 0);
   }

   public final void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   @Override
   public final String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append('(');
      buf.append(this.x);
      buf.append(",");
      buf.append(this.y);
      buf.append(",");
      buf.append(this.width);
      buf.append(",");
      buf.append(this.height);
      buf.append(')');
      return buf.toString();
   }

   @Override
   public final boolean equals(Object obj) {
      return obj instanceof Rect && this.equalsRect((Rect)obj);
   }

   private boolean equalsRect(Rect other) {
      return other.x == this.x && other.y == this.y && other.width == this.width && other.height == this.height;
   }

   @Override
   public final int hashCode() {
      // ^ binds tighter than |, so this is (x ^ y) | (width ^ height); equal rectangles get equal
      // hashes, as equals requires.
      return this.x ^ this.y | this.width ^ this.height;
   }

   public final void alignTo(int align, Rect other) {
      this.alignRect(align, other.x, other.y, other.width, other.height);
   }

   /**
    * Vertical bits are 16 top, 32 bottom, 2 center, tested in that order so the first set bit
    * wins; horizontal bits are 4 left, 8 right, 1 center, same rule. An axis with no bit keeps its
    * coordinate. Centering adds (rw - width) >> 1: width 10 in rw 30 at rx 5 gives x = 15, and >>
    * rounds an odd or negative gap down.
    */
   public final void alignRect(int align, int rx, int ry, int rw, int rh) {
      if ((align & 16) != 0) {
         this.y = ry;
      } else if ((align & 32) != 0) {
         this.y = ry + rh - this.height;
      } else if ((align & 2) != 0) {
         this.y = ry + (rh - this.height >> 1);
      }

      if ((align & 4) != 0) {
         this.x = rx;
      } else if ((align & 8) != 0) {
         this.x = rx + rw - this.width;
      } else if ((align & 1) != 0) {
         this.x = rx + (rw - this.width >> 1);
      }
   }
}
