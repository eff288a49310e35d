/*
 * Copies the body of a ByteSourceStream into a MemoryBlock allocated from a MemoryReserve. connect
 * must run first: it allocates the block for the reported length and records that length. Until
 * then, getContentLength and openInputStream throw IllegalStateException. execute then reads in
 * transfer-size batches until the length is used up, returns quietly once closed is set, and
 * reports an EOFException if the source ends early.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads connection content into a memory block.
 */ 
public final class ContentDownloader extends ConnectionTask {
	
	/**
	 * Stays -1 until connect stores the reported length.
	 */
	private long contentLength = -1;

	private final boolean compressed;

	public ContentDownloader(ByteSourceStream connection, MemoryReserve listener, boolean compressed) {
		super(connection, listener);
		this.compressed = compressed;
	}

	private void ensureConnected() {
		if (response == null) {
			throw new IllegalStateException();
		}
	}

	public final synchronized long getContentLength() {
		ensureConnected();
		return contentLength;
	}

	public final synchronized InputStream openInputStream() {
		ensureConnected();
		if (closed) {
			throw new IllegalStateException();
		}
		MemoryBlock block = (MemoryBlock) response;
		return block.inputStream; 
	}

	/**
	 * Writes input stream into memory block.
	 */
	public final void execute() throws IOException, InterruptedException {
		long length;
		MemoryBlock tmpConn;
		synchronized (this) {
			// snapshot state under the lock
			length = contentLength;
			tmpConn = (MemoryBlock) response;
		}
		byte[] block = new byte[connection.getTransferSize()];
		// Counts down the bytes still due, so a length of 0 or -1 skips the loop. With 10000 bytes
		// and a transfer size of 4096, the reads ask for 4096, 4096, then 1808.
		for (long i = length; i > 0;) {
			if (closed) {
				return;
			}
			int batch = block.length;
			if (i < batch) {
				batch = (int) i;
			}
			int chunk = connection.read(block, 0, batch);
			if (chunk <= 0) { // EOF received
				fail(new EOFException());
				break;
			}
			i -= chunk;
			if (closed) {
				return;
			}
			tmpConn.write(block, 0, chunk);
			Thread.sleep(10);
		}
		fireStarted();
	}

	public final void connect() {
		final long length = connection.getContentLength();
		response = listener.allocate(length, compressed);
		contentLength = length;
		notifyAll();
	}

	public final PipeEnd createResponse() {
		return listener.allocate(0, false);
	}

}
