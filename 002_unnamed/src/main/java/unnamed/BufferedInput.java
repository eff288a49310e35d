/*
 * Wraps another InputStream with a fixed byte array so that small reads are served from memory.
 * The buffer is 4096 bytes unless a size is given. count and position track the unread part of the
 * array. Both read methods and skip drain that part before they ask the source for more. A bulk
 * read that finds the buffer empty and is at least one buffer long skips the copy and reads
 * straight from the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream {
   private final InputStream source;
   private final byte[] buffer;
   /**
    * count is the number of unread bytes left in buffer, and position is the index of the next
    * one.
    */
   private int count = 0;
   private int position = 0;

   public BufferedInput(InputStream source) {
      this.source = source;
      this.buffer = new byte[4096];
   }

   public BufferedInput(InputStream source, int bufferSize) {
      this.source = source;
      this.buffer = new byte[bufferSize];
   }

   // returns true at end of stream
   private boolean fillBuffer() throws IOException {
      int read;
      // A read of zero bytes counts as end of stream, and count stays at 0.
      if ((read = this.source.read(this.buffer, 0, this.buffer.length)) > 0) {
         this.position = 0;
         this.count = read;
         return false;
      } else {
         return true;
      }
   }

   public final int read() throws IOException {
      if (this.count == 0 && this.fillBuffer()) {
         return -1;
      } else {
         --this.count;
         // Masking with 255 returns the byte as 0..255, so a stored byte -1 is not mistaken for
         // end of stream.
         return this.buffer[this.position++] & 255;
      }
   }

   public final int available() throws IOException {
      // Returns the buffered byte count when any remain, otherwise whatever the source reports.
      return this.count > 0 ? this.count : this.source.available();
   }

   public final void close() throws IOException {
      this.source.close();
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      // OR-ing the three values gives a negative result if any one is negative, which covers a
      // negative offset, a negative length or offset plus length past the array end.
      if ((offset | length | data.length - offset - length) < 0) {
         throw new IndexOutOfBoundsException();
      } else if (length == 0) {
         return 0;
      } else {
         if (this.count == 0) {
            if (length >= this.buffer.length) {
               return this.source.read(data, offset, length);
            }

            if (this.fillBuffer()) {
               return -1;
            }
         }

         // The result is at most the buffered amount, so a call may return fewer bytes than asked
         // even when the stream has more.
         int chunk = Math.min(length, this.count);
         System.arraycopy(this.buffer, this.position, data, offset, chunk);
         this.position += chunk;
         this.count -= chunk;
         return chunk;
      }
   }

   public final long skip(long amount) throws IOException {
      if (amount <= 0L) {
         return 0L;
      } else {
         int buffered = this.count;
         if (amount <= (long)buffered) {
            this.count = buffered - (int)amount;
            this.position += (int)amount;
            return amount;
         } else {
            // For example, with 10 bytes buffered and amount 25, the buffer is dropped, the source
            // is asked to skip 15, and the result is 10 plus whatever the source skipped.
            amount -= (long)buffered;
            this.count = 0;
            return (long)buffered + this.source.skip(amount);
         }
      }
   }
}
