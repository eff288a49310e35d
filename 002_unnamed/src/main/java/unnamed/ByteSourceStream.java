/*
 * Wraps a byte source as a media SourceStream and drives its connection through the states in the
 * field comment below. setListener starts it and hands the ConnectionTask over later, while
 * connect starts it and blocks until the state leaves connecting. markStarted moves it to
 * connected, and fail or close move it to closed. Each read goes through readData, advances
 * position and dispatches progress events in steps of about a twentieth of the content length.
 * Reaching the end, failing or closing runs doClose at most once until resetTo clears the end
 * flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

public abstract class ByteSourceStream extends SkipInputStream implements SourceStream {
   /**
    * Byte offset reached so far; read advances it, resetTo sets it, and seek compares its target
    * against it.
    */
   public long position = 0L;
   // 0 = idle, 1 = connecting, 2 = connected, 3 = closed
   public int state = 0;
   /**
    * Set once by finishOnce; after that read returns -1, and doClose isn't run again until resetTo
    * clears it.
    */
   private boolean endReached = false;
   /**
    * Task waiting for the outcome of an asynchronous start; it is null in blocking connect mode,
    * and markStarted or fail take it out.
    */
   private ConnectionTask listener = null;
   private final ListenerList eventQueue = new ListenerList();
   public Activatable control;
   /**
    * Starts at the minimum so the first notifyProgress always dispatches.
    */
   private long lastNotifiedPosition = Long.MIN_VALUE;
   /**
    * Stays 1 until markStarted sets it to a twentieth of the length, for example 50 for a length
    * of 1000.
    */
   private long notifyStep = 1L;
   private final byte[] singleByteBuffer = new byte[1];
   /**
    * Kept only when no task is there to receive the error; connect rethrows it once and then
    * clears it.
    */
   private Exception pendingError = null;

    public final void setListener(ConnectionTask task) {
      if (task == null) {
         throw new NullPointerException();
      } else {
         this.startWith(task);
      }
    }

   /**
    * Only a stream in state 0 may start. doStart runs outside the lock, so markStarted or fail can
    * take the lock from inside it.
    */
   private void startWith(ConnectionTask task) {
      synchronized(this) {
         if (this.state != 0) {
            throw new IllegalStateException();
         }

         this.state = 1;
         this.listener = task;
      }

      this.doStart();
   }






    public final void connect() throws IOException {
      this.startWith(null);
      synchronized(this) {
         // Waits for markStarted or fail to leave state 1 and call notifyAll; an interrupt
         // surfaces as InterruptedIOException.
         while (this.state == 1) {
            try {
               this.wait();
            } catch (InterruptedException e) {
               throw new InterruptedIOException();
            }
         }

         if (this.state == 3) {
            Throwable error = this.pendingError;
            this.pendingError = null;
            // RuntimeException and IOException are rethrown as they are, any other exception is
            // wrapped by its toString, and a close with no error is reported as
            // IllegalStateException.
            if (error instanceof RuntimeException) {
               throw (RuntimeException)error;
            }

            if (error instanceof IOException) {
               throw (IOException)error;
            }

            if (error != null) {
               throw new IOException(error.toString());
            }

            throw new IllegalStateException("PlayerData closed");
         }

      }
   }

   public abstract void doStart();

   /**
    * Forces state 0 from any state and clears the end flag, so a closed stream reconnects and
    * doClose can run again.
    */
   public final void resetTo(long newPosition) throws IOException {
      synchronized(this) {
         this.state = 0;
         this.endReached = false;
      }

      this.connect();
      // The mark is dropped so low that the notifyProgress call below reports the new position.
      this.lastNotifiedPosition = -2147483648L;
      this.position = newPosition;
      this.notifyProgress();
   }

   public abstract String getURL();

   public final long tell() {
      return this.position;
   }

   public abstract long getContentLength();

    public final Control getControl(String controlType) {
      if (controlType == null) {
         throw new IllegalArgumentException();
      } else {
         return null;
      }
   }

    public final Control[] getControls() {
      this.ensureConnected();
      return new Control[0];
   }

    public final ContentDescriptor getContentDescriptor() {
      return new ContentDescriptor(MediaPlayer.resolveContentType(this.getContentType()));
   }

   public abstract String getContentType();

    public final int read(byte[] buffer, int offset, int length) throws IOException {
      // The OR is negative when any part is negative: for a buffer of 10, offset 8 and length 4,
      // 10-4-8 is -2, so the call throws.
      if ((length | offset | buffer.length - length - offset) < 0) {
         throw new IndexOutOfBoundsException();
      } else if (length == 0) {
         return 0;
      } else {
         synchronized(this) {
            // A closed stream throws InterruptedIOException; one that isn't connected yet throws
            // IllegalStateException.
            this.checkState();
            if (this.endReached) {
               return -1;
            }
         }

         try {
            int count;
            if ((count = this.readData(buffer, offset, length)) > 0) {
               this.position += (long)count;
               boolean atEnd;
               // At the content length the step drops to 1, so the final position is always
               // reported; for example, 980 to 1000 with a step of 50 still notifies before
               // finishOnce closes the source.
               if (atEnd = this.position >= this.getContentLength()) {
                  this.notifyStep = 1L;
               }

               this.notifyProgress();
               if (atEnd) {
                  this.finishOnce();
               }
            }

            return count;
         } catch (IOException eIO) {
            // If the stream was closed meanwhile, the failure becomes InterruptedIOException;
            // otherwise the original is rethrown.
            this.checkState();
            throw eIO;
         } catch (RuntimeException eRT) {
            this.checkState();
            throw eRT;
         }
      }
   }

    public final int read() throws IOException {
      int count;
      // The mask gives 0..255, so a stored 0xFF isn't confused with the -1 for end of stream.
      return (count = super.read(this.singleByteBuffer)) == 1 ? this.singleByteBuffer[0] & 255 : -1;
   }

   public abstract int readData(byte[] buffer, int offset, int length) throws IOException;

    public final long seek(long target) throws IOException {
      long clamped;
      // The target is clamped to 0..length; for a length of 1000 a target of 1500 becomes 1000.
      // Only a change of position reaches seekSource, and anything still ahead afterwards is
      // skipped by reading.
      if ((clamped = Math.max(0L, Math.min(this.getContentLength(), target))) != this.position) {
         this.seekSource(clamped);
      }

      long remaining;
      if ((remaining = clamped - this.position) > 0L) {
         super.skip(remaining);
      }

      return this.position;
   }

   /**
    * By default this does nothing, so the stream can only move forward by skipping, and a target
    * behind the position leaves it unchanged.
    */
   public void seekSource(long target) throws IOException {
   }

   public abstract int getTransferSize();

    public final int getSeekType() {
      // seek moves anywhere in 0..length: back by seekSource (a new request with a Range), forward
      // by reading on
      return RANDOM_ACCESSIBLE;
   }

    public final void onEvent(EventListener eventListener) {
      boolean added;
      // A listener added while connected may get an immediate report, but only if the position
      // moved a full step since the last one.
      if ((added = this.eventQueue.add(eventListener)) && this.state == 2) {
         this.notifyProgress();
      }

   }

   // reports progress once the position has moved by at least notifyStep
   private void notifyProgress() {
      if (!this.eventQueue.isEmpty()) {
         long current;
         if ((current = this.position) >= this.lastNotifiedPosition + this.notifyStep) {
            this.eventQueue.dispatch(500, Flag.ON, new long[]{this.getContentLength(), current}, this, 25);
            this.lastNotifiedPosition = current;
         }

      }
   }

   public final void markStarted() {
      if (this.state == 1) {
         this.notifyProgress();
         // Calls made before a connection is set up are ignored. The state is checked again under
         // the lock because fail may run in between; the task is started outside the lock, and
         // blocking callers are woken instead.
         this.notifyStep = Math.max(1L, this.getContentLength() / 20L);
         ConnectionTask task = null;
         synchronized(this) {
            if (this.state == 1) {
               this.state = 2;
               task = this.listener;
               this.listener = null;
               if (task == null) {
                  this.notifyAll();
               }
            }
         }

         if (task != null) {
            task.start();
         }

      }
   }

   public final void close() {
      this.fail(null);
   }

   /**
    * Only the first call acts. The error goes to the pending task if there is one and is otherwise
    * kept for connect.
    */
   public final void fail(Exception error) {
      ConnectionTask task;
      synchronized(this) {
         if (this.state == 3) {
            return;
         }

         this.state = 3;
         task = this.listener;
         this.listener = null;
         if (error != null && task == null) {
            this.pendingError = error;
         }

         this.notifyAll();
      }

      if (error != null && task != null) {
         task.fail(error);
      }

      this.eventQueue.clear();
      this.finishOnce();
   }

   /**
    * Test-and-set under the lock, so end of data and close racing still run doClose once.
    */
   public final void finishOnce() {
      boolean alreadyEnded;
      synchronized(this) {
         alreadyEnded = this.endReached;
         this.endReached = true;
      }

      if (!alreadyEnded) {
         this.doClose();
      }

   }

   public abstract void doClose();

    public final void ensureConnected() {
      if (this.state != 2) {
         throw new IllegalStateException();
      }
   }

   private void checkState() throws InterruptedIOException {
      switch(this.state) {
      case 2:
         return;
      case 3:
         throw new InterruptedIOException();
      default:
         throw new IllegalStateException();
      }
   }
}
