/*
 * Maps int keys to TypedValue objects held in an IntHashMap. put rejects null, so a null from get
 * always means the key is absent. The typed getters return a caller-supplied fallback in that
 * case. write and read share a binary layout: a count, then that many pairs of int key and
 * TypedValue, in the map's cursor order.
 */
package unnamed;

import java.io.IOException;

/**
 * Associates values with integers.
 */
public final class PropertyBag {

   private IntHashMap values;

   public PropertyBag() {
      this.values = new IntHashMap();
   }

   /**
    * Fills the new, empty map entry by entry from the other bag.
    */
   public PropertyBag(PropertyBag other) {
      this();

      IntEnumeration cursor = other.values.newCursor();
      while (cursor.hasMoreElements()) {
         int index = cursor.nextIndex();
         TypedValue value = (TypedValue) other.values.getValue2(index);
         values.put(index, value);
      }
   }

   public final TypedValue get(int index) {
      return (TypedValue) values.getValue2(index);
   }

   public final void put(int index, TypedValue value) {
      if (value == null) {
         throw new IllegalArgumentException();
      }
      values.put(index, value);
   }

   /**
    * Returns offset when nothing is stored; for example, getInt(5, -1) on an empty bag gives -1.
    */
   public final int getInt(int index, int offset) {
      TypedValue value = get(index);

      if (value == null) {
         return offset;
      }

      return value.getInt();
   }

   public final void putInt(int index, int value, int length) {
      put(index, TypedValue.ofInts(value, length));
   }

   public final String getString(int index, String offset) {
      TypedValue value = get(index);

      if (value == null) {
         return offset;
      }

      return value.getString();
   }

   public final void putString(int index, int type, String value) {
      put(index, TypedValue.ofString(type, value));
   }

   public final boolean isEmpty() {
      return values.isEmpty();
   }

   public final void write(ByteStream out) {
      out.writeInt(values.count);
      IntEnumeration cursor = values.newCursor();
      while (cursor.hasMoreElements()) {
         int index = cursor.nextIndex();
         TypedValue value = (TypedValue) values.getValue2(index);
         out.writeInt(index);
         value.write(out);
      }
   }

   /**
    * Rebuilds the bag through put, so a null returned by TypedValue.read makes put throw
    * IllegalArgumentException.
    */
   public static PropertyBag read(ByteStream in) throws IOException {
      int numValues = in.readInt();
      PropertyBag result = new PropertyBag();
      for (int i = 0; i < numValues; i++) {
         int index = in.readInt();
         TypedValue value = TypedValue.read(in);
         result.put(index, value);
      }
      return result;
   }

}
