/*
 * Computes a header's byte length: the fixed HEADER bytes, plus each name's writeUTF encoding and
 * a zero int, plus one trailing zero int.
 */
package unnamed;

public class HeaderSizer {
   public static final byte[] HEADER = new byte[]{-45, 82, 101, 97, 108, 82, 65, 65, 13, 10, 26, 10};

   public static final int headerSize(String[] names) {
      ByteStream stream = new ByteStream();

      for(int i = 0; i < names.length; ++i) {
         stream.writeUTF(names[i]);
         stream.writeInt(0);
      }

      stream.writeInt(0);
      return HEADER.length + stream.count;
   }
}
