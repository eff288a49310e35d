package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Downloads a URL into a ".part" file beside the target, then moves or renames it to the target
 * once every byte has arrived. The stage field picks the error code reported when a step fails.
 */
public final class DownloadRequest extends HttpTask {
    /**
     * Static request counter, for unique id generation
     */
    private static long nextId = 0;

	public  boolean             appendTrailer = false;
	private long                lastProgressTime;
	public volatile long        bytesDone = 0;

	private String              contentType = "";
	private long 				totalBytes;
	private String              url;
	private String              targetPath;
	private String              partPath;
	private DownloadTask        listener3 = null;

	private boolean             keepPartial;
	private boolean				resume = false;

	private InputStream         inputStream;
	private FileConnection      fileConnection = null;
	private OutputStream        outputStream;

	private byte[]              buffer;

	/** Index for DownloadException error propagation */
	private int                 stage = -1;

	/**
	 * 
	 * @param url
	 * @param listener
	 * @param targetPath
	 * @param resume true to continue an existing partial file
	 */
	public DownloadRequest(String url, DownloadTask listener, String targetPath, boolean resume) {
		// Request ids are "DR0", "DR1", ... and are handed out under the class lock, so concurrent
		// constructors never share one.
		super(10, nextRequestId());
		this.url = url;
		this.listener3 = listener;
		this.targetPath = UrlUtil.toFileUrl(targetPath);
		this.partPath = partNameOf(this.targetPath);
		this.totalBytes = 0;
		this.resume = resume;
	}

	/**
	 * Returns the temporary file construction.
	 * 
	 * @param kitty file name
	 * @return the file with extension ".part"
	 */
	public static String partNameOf(String kitty) {
		return UrlUtil.resolveRelative(kitty, ".part");
	}

	public final boolean isCacheable() {
		return true;
	}

    private static synchronized String nextRequestId() {
        return new StringBuffer().append("DR").append(nextId++).toString();
    }

	public final void run() {
		try {
			synchronized (this) {
				// A request runs only once; any state other than 1 means it already started or
				// finished, and that is reported as error 2012.
				if (state != 1) {
					throw new IllegalStateException("Illegal attempt to restart a download request");
				}
				setState(2);
			}
			download(resume);
			// Being cancelled during the download counts as an interruption, so the request ends
			// through the error path with code 2011 and never as finished.
			if (isTerminal()) {
				throw new InterruptedIOException();
			}
			finish(4); // This is never called if an error occured
		} catch (Exception e) {
			if (e instanceof IllegalStateException) e = new ChainedDownloadException(2012, e);
			else if (e instanceof InterruptedIOException) e = new ChainedDownloadException(2011, e);
			else if (stage > -1) e = new ChainedDownloadException(stage, e);
			notifyError(e);
			finish(5);
		}
	}

	public final void onFinished(int taskState) {
		FileUtil.closeInput(inputStream); inputStream = null;
		FileUtil.closeConnection(connection); connection = null;
		FileUtil.closeOutput(outputStream); outputStream = null;
		FileUtil.closeConnection(fileConnection); fileConnection = null;

		// Delete the possibly partially downloaded file
		if (taskState == 5
				|| (this.keepPartial
						&& (taskState == 8
								|| taskState == 6))) {
			deletePartFiles();
		}
		// We only keep the read buffer around while the DownloadRequest is alive.
		buffer = null;
	}


	/**
	 * Performs the download into the part file, then renames or moves it to the target.
	 * @param resume true to continue an existing part file
	 */
	private void download(boolean resume) throws Exception {
		if (isTerminal()) return;
		
		buffer = new byte[4000];

		stage = 2000;
		// ----------------------------- Prepare FS environment ---------------
		FileUtil.deleteFile(this.targetPath);

		stage = 2001;
		FileConnection partFC = FileUtil.openConnection(partPath, Connector.READ_WRITE);
		// If the task ended while the file was being opened, the connection is closed here,
		// because onFinished would not see it.
		synchronized (this) {
			if (isTerminal() || listener == null) {
				FileUtil.closeConnection(partFC);
				return;
			}
			fileConnection = partFC;
		}

		if (!partFC.exists()) partFC.create();
		long resourceOffset;
		if (resume) {
			resourceOffset = partFC.fileSize();
			// With a trailer, the first 100 bytes of the part file are header padding and not
			// content. A 1100-byte part file therefore resumes at byte 1000.
			if (appendTrailer) 
				bytesDone = resourceOffset - 100;
			else
				bytesDone = resourceOffset;
			totalBytes = bytesDone;
		}else {
			// Truncate partial files
			partFC.truncate(0);
			this.bytesDone = resourceOffset = 0;
			totalBytes = 0;
		}
		if (!setState(3)) return;
		// Writing starts at the current end of the file, so resumed bytes are appended after what
		// is already there.
		outputStream = partFC.openOutputStream(resourceOffset);
		if ( appendTrailer && !resume)
			writeHeader(outputStream);

		stage = 2013;

		boolean doPartial = false;
		long limit = chunkLimit();
		doPartial = (limit < Long.MAX_VALUE);
		if(limit < 1)
			throw new DownloadException(70001);
		String s = null;

		if (isTerminal()) return;

		s = UrlUtil.substitute(url, null);

		reportProgress(this.bytesDone, this.totalBytes, false);

		while (!isTerminal()) {
			// A Range header is sent when resuming from a non-zero offset, or on every chunk in
			// chunked mode. With 300000-byte chunks from 0 the header is "bytes=0-299999".
			if (resume && this.bytesDone > 0 || doPartial) {
				StringBuffer rangeBuf = new StringBuffer(20);
				rangeBuf.append("bytes=").append(this.bytesDone).append('-');
				if (doPartial)
					rangeBuf.append(this.bytesDone + limit - 1);
				headers.put("Range", rangeBuf.toString());
			}
			stage = 2002;
			
			// ----------------------------- Connect and open streams -------------
			ContentSource conn = null;
			// Connection failures are retried for as long as the listener's acquireChannel allows;
			// the last exception is rethrown once it refuses.
			while (true) {
				try {
					conn = fetch(s);
					listener.resetConnection();
					break;
				} catch (Exception e) {
					// retry the request as long as the listener allows it
					if (!listener.acquireChannel(this))
						throw e;
				}
			}

			if (isTerminal()) return;

			stage = 2003;
			InputStream is = conn.openInputStream();
			synchronized (this) {
				if (isTerminal() || listener == null) {
					FileUtil.closeInput(is);
					return;
				}
				inputStream = is;
			}

			// From this point failures are reported as they are and are no longer wrapped with a
			// stage code.
			stage = -1; // mark that it's ok to process error
			this.contentType = conn.getType();

			//parse content type
			if (!checkContentType(contentType, is)) {
				throw new DownloadException(100001, 415, 
							new StringBuffer()
								.append("incorrect content type: ").append(contentType)
								.append(", url: ").append(url).toString());
			}
			

			if (isTerminal()) return;

			long bytesIn = 0;
			long abs = 0;
			// A 206 reply continues the file, so the whole length comes from getTotalLength and
			// only the remaining length is read. An unknown total becomes Long.MAX_VALUE.
			if (conn.responseCode == 206) {// partial content
				stage = 2016;
				totalBytes = getTotalLength();
				if (totalBytes < 0) totalBytes = Long.MAX_VALUE;
				// remaining content length
				abs = conn.getLength();
			} else {
				// validate chunk size information
				abs = conn.getLength();
				if (doPartial && abs > limit) {
					stage = 2014;
					throw new DownloadException(70001);
				}
				// resource absolute content length
				totalBytes = abs;
				if (totalBytes < 0) totalBytes = Long.MAX_VALUE;
				abs = totalBytes;
				// A full reply to a resume request means the server ignored the Range header, so
				// the part file is emptied and written again from byte 0.
				if (resume) {
					// truncate partial content
					stage = 2017;
					outputStream.close();
					partFC.truncate(0);
					outputStream = partFC.openOutputStream();
					this.bytesDone = 0;
					stage = 2018;
					if (appendTrailer)
						writeHeader(outputStream);
					reportProgress(bytesDone, totalBytes, true);
				}
			}

			if (totalBytes <= 0) {
				stage = 2015;
				throw new DownloadException(70001);
			}

			stage = 2005;
			bytesIn = copyStream(is, outputStream, abs);

			stage = 2007;
			is.close(); inputStream = null;
			connection.close(); connection = null;

			// check for incomplete download; only then request the rest
			if (bytesIn <= 0 || bytesDone >= totalBytes || totalBytes >= Long.MAX_VALUE) {
				break;
			}
		}

		if (isTerminal()) return;
		
		reportProgress(this.totalBytes, this.totalBytes, true);
		stage = 2007;
		outputStream.close(); outputStream = null;

		stage = 2006;
		String fileName = UrlUtil.fileName(targetPath);
		// A file with a trailer must be copied without its 100-byte header, which a rename cannot
		// do.
		if(appendTrailer){
			partFC.close(); fileConnection = null;
			moveFile(partPath,targetPath);
		}else
			partFC.rename(fileName);

	}
	
	private static void writeHeader(OutputStream outputStream) throws IOException {
		outputStream.write(StringUtils.newFilledByteArray(100));
	}

	private static void moveFile(String srcPath, String dstPath)
	throws IOException{
		FileConnection srcFC = null;
		FileConnection dstFC = null;
		InputStream input = null;
		OutputStream output = null;
		int bytesRead = 0;
		try{
			srcFC = FileUtil.openReadWrite(srcPath);
			input = srcFC.openInputStream();
			// Skips the 100 header bytes that writeHeader put at the start.
			StringUtils.skipFully(input, 100, true);
			dstFC = FileUtil.openConnection(dstPath,Connector.WRITE);
			dstFC.create();
			output = dstFC.openOutputStream();
			byte[] copyBuffer = new byte[4096];
			while((bytesRead = input.read(copyBuffer, 0, copyBuffer.length)) != -1){
				output.write(copyBuffer, 0, bytesRead);
				// Sleeps between blocks to leave time for other threads.
				StringUtils.sleep(10);
			}
			FileUtil.closeInput(input); input = null;
			srcFC.delete();
			FileUtil.closeConnection(dstFC);
		}catch(IOException e){
			throw e;
		}finally{
			FileUtil.closeInput(input);
			FileUtil.closeConnection(srcFC); srcFC = null;
			FileUtil.closeOutput(output);
		}
	}
	
	private boolean checkContentType(String contentType, InputStream is) {
		return listener3.acceptContent(contentType, is);
	}

	/**
	 * Returns the chunk size limit, or Long.MAX_VALUE if chunked
	 * downloads are not configured.
	 */
	private static long chunkLimit() {
		boolean doPartial = AppConfig.getInstance().getBoolean("download.chunked", false);
		long limit = Long.MAX_VALUE;
		if(doPartial){
			//chunk size limit
			limit = 300000;
		}
		return limit;
	}

	private long copyStream(InputStream is, OutputStream os, long bytesToRead) 
	throws IOException {
		int bytesRead = 0;
		startTimeout(1);
		IOException error = null;
		try {
			while (bytesRead < bytesToRead) {
				// On cancellation this returns the count so far and does not flush the output.
				if (isTerminal()) return bytesRead;
				int read = is.read(buffer);
				if (read == -1) break; // end of stream
				bytesRead = bytesRead + read;
				bytesDone = bytesDone + read;
				if (read > 0) os.write(buffer, 0, read);
				StringUtils.sleep(8);
				if (read > 0)
					reportProgress(bytesDone, totalBytes, false);
			}
			os.flush();
		} catch (IOException e) {
			error = e;
		}
		clearTimeout();
		if (error != null) throw error;
		return bytesRead;
	}

	private void reportProgress(long done, long total, boolean force) {
		// We limit the updates to at most one per second, unless forced
		long now = System.currentTimeMillis();
		long difference = now - lastProgressTime;
		if (force || difference >= 1000) {
			lastProgressTime = now;
			try {
				listener3.reportBytes(done);
			} catch (Exception e) {
				/* ignore for now */
			}
		}
	}

	private void notifyError(Exception e) {
		try {
			listener3.setError(e);
		} catch (Exception ex) {
			// ignore
		}
	}

	public final void onHttpStatus(int status, HttpConnection http) {
		// we do not handle this for now
	}

	public final void onError(int status, String message) {
		/*
		   408: request timeout
		   416: range not satisfiable
		   502: bad gateway
		   503: service unavailable
		   504: gateway timeout
		   */
		switch(status){
		case 408: 
		case 416:
		case 502:
		case 503:
		case 504:
			throw new DownloadException(100001, status, message);
		default: 
			throw new DownloadException(70001, status, message);
		}
	}

	public final void onStateChanged() {
		try {
			listener3.onStreamEvent(state);
		} catch (Exception ignore) {
			/* ignore */
		}
	}

	public final void setDeleteOnError(boolean deleteOnError) {
		// The field holds the inverse of the argument.
		this.keepPartial = !deleteOnError;
	}

	private void deletePartFiles() {
		try {
			FileUtil.deleteFile(partPath);
		} catch (Exception ignore) {
			/* ignore */
		}
		try {
			FileUtil.deleteFile(targetPath);
		} catch (Exception ignore) {
			/* ignore */
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getURL() {
		return url;
	}

	public final boolean execute(boolean callerIsPosted) {
		// no need to implement; used by POST/GET
		return false;
	}

	public final int getCacheVersion() {
		// no caching version...
		return 0;
	}

	public final int getPriority() {
		// download has same priority regardless of params
		return 2;
	}

}
