/*
 * Holds a fixed record tying a string key to a payload, a kind, an index, a visibility flag and an
 * owning page, and splits the key at its last '#' into a category part and an action part.
 */
package unnamed;

public final class ActionKey {
   public final String key;
   public final Object data;
   public final int kind;
   public final int index;
   public final boolean visible;
   public final RingtonePage owner;

   public ActionKey(String key, Object data, int kind, int index, RingtonePage owner) {
      // The shorter constructor makes the key visible.
      this(key, data, kind, index, owner, true);
   }

   public ActionKey(String key, Object data, int kind, int index, RingtonePage owner, boolean visible) {
      this.key = key;
      this.data = data;
      this.kind = kind;
      this.index = index;
      this.owner = owner;
      this.visible = visible;
   }

   // part of the key before the last '#'
   public final String getCategory() {
      // For key "a#b#c" this gives "a#b"; a key with no '#' is returned whole as its own category.
      int separator = this.key.lastIndexOf(35);
      if (separator != -1) {
         return this.key.substring(0, separator);
      } else {
         return this.key;
      }
   }

   // part of the key after the last '#', or null without one
   public final String getAction() {
      int separator = this.key.lastIndexOf(35);
      // For "a#b#c" this gives "c", and a key ending in '#' gives an empty string.
      return separator != -1 ? this.key.substring(separator + 1) : null;
   }
}
