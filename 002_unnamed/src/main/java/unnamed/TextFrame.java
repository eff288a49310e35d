/*
 * Reads a chunk body into a byte buffer and decodes it as text whose first byte selects the
 * encoding.
 */
package unnamed;

import java.io.IOException;

public final class TextFrame extends ChunkReader {
  private byte[] buffer;

  public TextFrame(RandomAccessReader file, int flags, int bodySize, int state) throws IOException {
    super(file, flags, bodySize, state);
  }

  public final void readBody(int bodySize) throws IOException {
    if (bodySize > 0) {
      buffer = new byte[bodySize];
      file.readFully(buffer);
    } else {
      buffer = StringUtils.EMPTY_BYTES;
    }
  }

  public final String getString() {
    if (buffer.length == 0) {
      return "";
    }
    /* The first byte selects the text encoding. */
    int encoding = buffer[0];
    int strLength = 0;
    // Encodings 0 and 3 stop at the first zero byte, while 1 and 2 take the whole rest of the
    // buffer. For example, bytes 00 41 42 00 43 give a length of 2 and the text AB.
    if (encoding == 0 || encoding == 3) {
      for (int i = 1; i < buffer.length; i++) {
        if (buffer[i] == 0) {
          break;
        }
        strLength++;
      }
    } else {
      strLength = buffer.length - 1;
    }
    if (strLength > 0) {
      try {
        switch (encoding) {
          case 0:
            return StringUtils.latin1ToString(buffer, 1, strLength);
          case 1:
          case 2:
            return StringUtils.decodeUtf16(buffer, 1, strLength, true);
          case 3:
            return StringUtils.decodeUtf8(buffer, 1, strLength);
          default:
            break;
        }
      } catch (Exception e) {
      }
      // An unknown encoding and a decoding error both give an empty string.
      return "";
    }
    return "";
  }
}
