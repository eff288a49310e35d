/*
 * Exposes an InputStream as both a media DataSource and its single SourceStream. position is -1
 * before connect and after disconnect, which is what ensureConnected checks. connect marks the
 * stream over its whole length when the stream supports marks and the length fits in an int, which
 * allows seeking backward by reset. Otherwise seek can only move forward by skipping bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class StreamDataSource extends DataSource implements SourceStream {

	private final String contentType;
	private InputStream stream;
	/**
	 * -1 means not connected; otherwise it counts the bytes consumed from the start.
	 */
	private long position = -1;       
	private boolean markDisabled = false;	
	private final long contentLength;
	private boolean useNativeSkip = true;
	
	public StreamDataSource(InputStream stream, String contentType, long contentLength) {
		super(null);
		
		// The parameter is resolved through MediaPlayer before the field is assigned.
		contentType = MediaPlayer.resolveContentType(contentType);
		
		this.stream = stream;
		this.contentLength = contentLength;
		this.contentType = contentType;
	}

	private void ensureConnected(){
		if(position < 0) {
			throw new IllegalStateException();
		}
	}
	
	public final ContentDescriptor getContentDescriptor() {
		return new ContentDescriptor(contentType);
	}

	public final long getContentLength() {
		return contentLength;
	}

	public final int getSeekType() {
		return canRewind()
			? SEEKABLE_TO_START
			: NOT_SEEKABLE;
	}
	
	private boolean canRewind(){
		final boolean supported = stream.markSupported();
		return supported & !markDisabled;
	}
	
	public final int getTransferSize() {
		return 2048;
	}

	public final int read(byte[] buffer, final int offset, final int length) throws IOException{
		final int read = stream.read(buffer, offset, length);
		// End of stream (-1) and zero-length reads leave the position unchanged.
		if(read > 0){
			position += read;
		}
		return read;
	}

	public final long seek(long pos) throws IOException{ 
		// Targets are clamped to 0 and, when the length is known, to contentLength.
		if(pos < 0) {
			pos = 0;
		} else if((contentLength >= 0) && (pos > contentLength)) {
			pos = contentLength;
		}
		
		if(canRewind()){
			// Going back resets to the mark and marks again, so later rewinds still work; for
			// example, at 500, seek(200) resets to 0 and then skips 200.
			if(pos < position){
				stream.reset();
				stream.mark((int)contentLength);
				position = 0;
			}
		}

		// Without rewind, a backward target gives a negative skip, so the current position is
		// returned unchanged.
		final long skip = pos - position;
		if(skip > 0){
			StringUtils.skipFully(stream, skip, useNativeSkip);
			position += skip;
		}
		return position;
	}

	public final long tell() {
		return position;
	}

	public final void connect() throws IOException{
		if(position < 0) {
			// The config flag chooses which skipping method StringUtils.skipFully uses.
			useNativeSkip = AppConfig.getInstance().getBoolean("use.native.file.skip", true);
			position = 0;
			if(stream != null && stream.markSupported()){
				// Rewind stays off unless the length is known and below Integer.MAX_VALUE, because
				// mark takes an int read limit.
				markDisabled = true;
				if(contentLength >= 0 && contentLength < Integer.MAX_VALUE){
					stream.mark((int)contentLength);
					markDisabled = false;
				}
			}
		}
	}	

	public final void disconnect() {
		FileUtil.closeInput(stream);
		stream = null;
		position = -1;
	}

	public final String getContentType() {
		ensureConnected();
		return contentType;
	}

	public final Control getControl(final String type) {
		// A null type is rejected; every other type finds no control.
		if(type == null){
			throw new IllegalArgumentException();
		}
		
		return null;
	}
	
	public final Control[] getControls() {
		ensureConnected();
		return new Control[0];
	}

	public final SourceStream[] getStreams() {
		ensureConnected();
		return new SourceStream[] { this };
	}
	
	public final void start() {
		ensureConnected();
	}	
	
	public final void stop() {
	}

}
