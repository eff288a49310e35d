/*
 * Gives random access to a FileConnection file using only sequential input and output streams,
 * reopened at whatever offset is needed. position is the caller's file pointer, and size is the
 * known length. All real I/O goes through readInternal and writeInternal. These reuse an open
 * stream when its offset matches, and otherwise reopen it: input from the start followed by a
 * forward skip, output through openOutputStream at the offset. In mode 1 or 2 one window of
 * bufferSize bytes caches file contents. In mode 2 writes land in that window, and flushBuffer
 * writes them back when the window moves, and on flush, close and setMode.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

public final class FileStore {
   private FileConnection file = null;
   private InputStream input = null;
   private OutputStream output = null;
   /**
    * outputDirty means the output stream holds unflushed bytes. flushPending means flushOutput
    * must still act before the next read.
    */
   private boolean outputDirty = false;
   private boolean flushPending = false;
   private int position = 0;
   /**
    * inputPos and outputPos are the file offsets at which the open input and output streams
    * currently stand, and they decide whether a stream can be reused.
    */
   private int inputPos = 0;
   private int outputPos = 0;
   private byte[] buffer = null;
   public int bufferSize = 1024;
   /**
    * bufferStart is the file offset of buffer[0], bufferLength is how many buffer bytes are valid,
    * and bufferDirty marks bytes not yet written back.
    */
   private int bufferStart;
   private int bufferLength;
   private boolean bufferDirty;
   // 0 = unbuffered, 1 = buffered reads, 2 = buffered reads and writes
   public int mode = 0;
   private String path;
   public int size;
   public boolean inputNeedsReset;
   /**
    * Read from config. Before a read, 0 leaves the output stream alone, 1 flushes it and 2 closes
    * it.
    */
   private int outputMode;
   private boolean useNativeSkip;

   public FileStore(String name, int accessMode, boolean create) throws IOException {
      try {
         AppConfig config = AppConfig.getInstance();
         this.outputMode = config.getInt("outputstream.mode", 1);
         this.inputNeedsReset = config.getBoolean("inputstream.needs.reset", false);
         this.bufferDirty = false;
         this.bufferStart = 0;
         this.bufferLength = 0;
         this.useNativeSkip = config.getBoolean("use.native.file.skip", true);
         this.path = UrlUtil.toFileUrl(name);
         // OR-ing 1 adds Connector.READ to the requested mode, since buffer fills and reads need
         // an input stream even when the caller asked for write access.
         this.file = FileUtil.openConnection(this.path, accessMode | 1);
         if (!this.file.exists()) {
            if (!create) {
               throw new IOException("file does not exist");
            }

            this.file.create();
         }

         // The length is cast to int, so offsets and size here are all int values.
         this.size = (int)this.file.fileSize();
      } catch (Exception e) {
         // Any failure, including the case where the file is missing and create is false, closes
         // the connection and is rethrown as an IOException that carries the original exception's
         // text.
         FileUtil.closeConnection((Connection)this.file);
         throw new IOException(e.toString());
      }
   }

   private void closeInputStream() throws IOException {
      if (this.input != null) {
         this.input.close();
         this.input = null;
         this.inputPos = 0;
      }

   }

   public final void close() throws IOException {
      IOException error = null;
      // Buffered writes go out first, while the streams are still open.
      this.flushBuffer();

      try {
         this.closeInputStream();
      } catch (IOException e) {
         // Errors are collected so that the output stream and the connection are still closed; if
         // both streams fail, the output stream's error is the one thrown.
         error = e;
      }

      if (this.output != null) {
         try {
            this.output.close();
         } catch (IOException e) {
            error = e;
         }

         this.output = null;
      }

      FileUtil.closeConnection((Connection)this.file);
      this.file = null;
      if (error != null) {
         throw error;
      }
   }

   public final void delete() throws IOException {
      if (this.file != null) {
         // Unlike close, this does not write back buffered bytes before it removes the file.
         this.closeInputStream();
         if (this.output != null) {
            this.output.close();
            this.output = null;
         }

         this.file.delete();
         this.file.close();
      }

   }

   private void flushOutput() throws IOException {
      // Runs before every readInternal, so bytes written through the output stream are flushed or
      // the stream is closed before the input stream reads; in outputMode 2 the next write reopens
      // output through openOutput.
      if (this.output != null && this.flushPending) {
         switch(this.outputMode) {
         case 0:
         default:
            break;
         case 1:
            this.output.flush();
            this.outputDirty = false;
            break;
         case 2:
            this.output.close();
            this.output = null;
         }

         this.flushPending = false;
      }

   }

   private int readInternal(int offset, byte[] data, int dataOffset, int length) throws IOException {
      if (length == 0) {
         return 0;
      } else if (offset >= this.size) {
         throw new IOException("cannot read beyond end of file");
      } else {
         this.flushOutput();
         this.openInput(offset);
         int total = 0;
         int remaining = length;

         // The loop is needed because a stream read may return fewer bytes than asked; it stops
         // early only at end of stream, and returns -1 if nothing was read at all.
         while(total < length) {
            int count = this.input.read(data, dataOffset + total, remaining);
            if (count < 0) {
               if (total == 0) {
                  return -1;
               }
               break;
            }

            total += count;
            remaining -= count;
            this.inputPos += count;
         }

         return total;
      }
   }

   private void openOutput(int offset) throws IOException {
      if (offset < 0) {
         throw new IOException("negative skip");
      } else if (this.output == null || offset != this.outputPos) {
         if (this.output != null) {
            this.output.close();
            this.output = null;
         }

         this.output = this.file.openOutputStream(offset);
         this.outputPos = offset;
         this.outputDirty = false;
         this.flushPending = false;
      }
   }

   private void openInput(int offset) throws IOException {
      if (offset < 0) {
         throw new IOException("negative skip");
      } else {
         // An input stream only moves forward, so a backward seek reopens it from offset 0; for
         // example, with inputPos 500 and offset 100 the new stream skips 100 bytes.
         if (this.input != null && offset < this.inputPos) {
            this.input.close();
            this.input = null;
         }

         if (this.input == null) {
            String message = this.path + " new inputstream";
            InputStream stream = this.file.openInputStream();
            this.inputPos = 0;
            this.input = stream;
         }

         int skip;
         // With inputPos 100 and offset 300 this skips 200 bytes, and the config flag decides
         // whether the stream's own skip is used.
         if ((skip = offset - this.inputPos) > 0) {
            StringUtils.skipFully(this.input, skip, this.useNativeSkip);
         }

         this.inputPos = offset;
      }
   }

   private void writeInternal(int offset, byte[] data, int dataOffset, int length, boolean flushNow) throws IOException {
      // With inputNeedsReset on, a write that ends past the input stream's offset closes that
      // stream, so a later read reopens it.
      if (this.inputNeedsReset && offset + length > this.inputPos) {
         this.closeInputStream();
      }

      this.openOutput(offset);
      this.output.write(data, dataOffset, length);
      this.outputPos += length;
      // With flushNow the bytes are flushed at once, but in outputMode 2 flushPending stays set so
      // the stream is still closed before the next read; without it, flushing waits for
      // flushOutput or flush.
      if (flushNow) {
         this.output.flush();
         this.outputDirty = false;
         this.flushPending = this.outputMode == 2;
      } else {
         this.outputDirty = true;
         this.flushPending = true;
      }

      // A write that ends past the known length grows size to the write's end.
      if (this.outputPos >= this.size) {
         this.size = this.outputPos;
      }

   }

   public final void flush() throws IOException {
      this.flushBuffer();
      if (this.output != null && this.outputDirty) {
         this.output.flush();
         this.outputDirty = false;
         this.flushPending = this.outputMode == 2;
      }

   }

   private void flushBuffer() throws IOException {
      // Only mode 2 holds bytes that are not yet written; the write-back passes flushNow false, so
      // it leaves flushPending set.
      if (this.mode == 2 && this.bufferDirty) {
         this.writeInternal(this.bufferStart, this.buffer, 0, this.bufferLength, false);
         this.bufferDirty = false;
      }

   }

   public final int getCurrentOffset() {
      // In buffered modes this reports the window start, not position.
      return this.mode != 0 ? this.bufferStart : this.inputPos;
   }

   public final int read(byte[] data) throws IOException {
      return this.read(data, 0, data.length);
   }

   private void readFully(byte[] data, int offset, int length) throws IOException {
      // A shorter result than length becomes an EOFException.
      if (this.read(data, offset, length) != length) {
         throw new EOFException();
      }
   }

   public final void readFully(byte[] data) throws IOException {
      this.readFully(data, 0, data.length);
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      if (this.file == null) {
         throw new IOException();
      } else {
         int total = 0;
         if (this.mode != 0) {
            // Each pass moves the window to position and copies what the window holds past it; the
            // loop ends once length is met or position reaches size. For example, with size 3000,
            // bufferSize 1024, an empty window, position 1000 and length 100, the window loads
            // 1000..2023 and 100 bytes are copied.
            do {
               if (length <= 0) {
                  return total;
               }

               this.fillBuffer(this.position, -1);
               int bufferOffset = this.position - this.bufferStart;
               int available = this.bufferStart + this.bufferLength - this.position;
               int chunk = length;
               if (length > available) {
                  chunk = available;
                  // available is 0 when the window holds nothing at position, such as a read that
                  // starts at size, and that throws instead of returning -1.
                  if (available == 0) {
                     throw new IOException();
                  }
               }

               System.arraycopy(this.buffer, bufferOffset, data, offset + total, chunk);
               total += chunk;
               length -= chunk;
               this.position += chunk;
            } while(this.position != this.size);

            return total;
         } else {
            total = this.readInternal(this.position, data, offset, length);
            // Unbuffered reads leave position where the input stream stopped.
            this.position = this.inputPos;
            return total;
         }
      }
   }

   public final void seek(int offset) throws IOException {
      // Seeking to exactly size is allowed, which is where appends start.
      if (offset >= 0 && offset <= this.size) {
         this.position = offset;
      } else {
         throw new IOException("cannot seek beyond end of file");
      }
   }

   public final void setMode(int newMode) throws IOException {
      this.flushBuffer();
      // Going unbuffered, or from read buffering to write buffering, discards the window, and the
      // next fillBuffer allocates a new one.
      if (newMode == 0 || this.mode == 1 && newMode == 2) {
         this.buffer = null;
         this.bufferStart = 0;
      }

      this.mode = newMode;
   }

   public final void setLength(int length) throws IOException {
      // An empty file is left unchanged, and truncating to 0 skips writing back buffered bytes.
      if (this.size > 0) {
         if (length > 0) {
            this.flushBuffer();
         }

         // position returns to 0, and both streams are closed before truncate, so the next access
         // reopens them.
         this.seek(0);
         if (this.output != null) {
            this.output.close();
            this.output = null;
         }

         this.closeInputStream();
         this.file.truncate(length);
         this.size = length;
         int bufferEnd = this.bufferStart + this.bufferLength;
         // The window is clipped to the new end; for example, bufferStart 900 with bufferLength
         // 200 cut to 1000 keeps 100 bytes, while a cut to 800 empties it and resets bufferStart
         // to 0.
         if (this.bufferStart + this.bufferLength > length) {
            this.bufferLength -= bufferEnd - length;
            if (this.bufferLength <= 0) {
               this.bufferLength = 0;
               this.bufferStart = 0;
            }
         }
      }

   }

   // Moves the buffer window to offset; the first reserved bytes are about to be overwritten and are not read.
   private void fillBuffer(int offset, int reserved) throws IOException {
      // The window is kept when offset falls inside bufferStart..bufferStart+bufferSize and it
      // holds data, even past bufferLength, which lets appends continue in place; otherwise dirty
      // bytes are written back and the window is reloaded from offset.
      if (this.buffer == null || offset < this.bufferStart || offset >= this.bufferStart + this.bufferSize || this.bufferLength == 0) {
         this.flushBuffer();
         if (this.buffer == null) {
            this.buffer = new byte[this.bufferSize];
            this.bufferLength = 0;
         }

         this.bufferStart = offset;
         // At end of file there is nothing to read, and the empty window takes appended bytes.
         if (this.bufferStart == this.size) {
            this.bufferLength = 0;
            return;
         }

         int skip = 0;
         if (reserved > 0) {
            skip = reserved;
            // When the caller will overwrite the whole window, nothing is read and the window is
            // marked full.
            if (reserved >= this.bufferSize) {
               this.bufferLength = this.bufferSize;
               return;
            }
         }

         int readLength = offset + skip;
         int readCount = 0;
         // readLength is first the file bytes left after the reserved part, then clamped to the
         // free room, with reserved reused to hold that room. For example, with bufferSize 1024,
         // size 5000, offset 2000 and reserved 100, 924 bytes are read from 2100 into
         // buffer[100..], and bufferLength becomes 1024.
         if ((readLength = this.size - readLength) > 0) {
            if (readLength > (reserved = this.bufferSize - skip)) {
               readLength = reserved;
            }

            if ((readCount = this.readInternal(offset + skip, this.buffer, skip, readLength)) != readLength) {
               throw new IOException("Cannot read beyond end of file");
            }
         }

         this.bufferLength = readCount + skip;
      }

   }

   public final void write(byte[] data) throws IOException {
      this.write(data, data.length);
   }

   public final void write(byte[] data, int length) throws IOException {
      this.writeData(data, length, true);
   }

   public final void writeData(byte[] data, int length, boolean flushNow) throws IOException {
      if (this.file == null) {
         throw new IOException();
      } else if (length <= 0) {
         ;
      } else {
         if (this.mode == 2) {
            int dataOffset = 0;
            // bytes before the buffer window go straight to the file
            if (this.position < this.bufferStart && this.outputPos < this.bufferStart) {
               int direct;
               // For example, with bufferStart 1000, position 900 and length 300, 100 bytes go
               // straight to the file and the other 200 go into the window.
               if ((direct = this.bufferStart - this.position) > length) {
                  direct = length;
               }

               this.writeInternal(this.position, data, 0, direct, flushNow);
               this.position = this.outputPos;
               dataOffset = 0 + direct;
               length -= direct;
            }

            while(length > 0) {
               // Passing length as reserved makes fillBuffer skip reading bytes that are about to
               // be overwritten.
               this.fillBuffer(this.position, length);
               int bufferOffset = this.position - this.bufferStart;
               // room is the space from position to the end of the buffer array.
               int room = this.bufferStart - this.position + this.buffer.length;
               int chunk = length;
               if (length > room) {
                  chunk = room;
               }

               int end;
               if ((end = bufferOffset + chunk) > this.bufferLength) {
                  this.bufferLength = end;
               }

               length -= chunk;
               System.arraycopy(data, dataOffset, this.buffer, bufferOffset, chunk);
               dataOffset += chunk;
               this.position += chunk;
               this.bufferDirty = true;
            }

            // size grows as soon as the window reaches past it, before those bytes reach the file.
            if (this.bufferLength + this.bufferStart >= this.size) {
               this.size = this.bufferLength + this.bufferStart;
            }
         } else {
            // Modes 0 and 1 write straight to the file, and position follows the output stream.
            this.writeInternal(this.position, data, 0, length, flushNow);
            this.position = this.outputPos;
         }

      }
   }

   public final void releaseHandle() {
      if (this.file != null) {
         // Passes the connection to FileUtil.hide without closing it or clearing the field.
         FileUtil.hide(this.file);
      }

   }
}
