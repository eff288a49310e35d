/*
 * Adapts a ByteSourceStream to the media API's DataSource, offering that stream as its only
 * SourceStream and passing control requests through to it. connect connects the stream only while
 * its state is 0. getStreams, start and getContentType require state 2 and throw
 * IllegalStateException otherwise, as they also do after disconnect has dropped the stream.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class ConnectionDataSource extends DataSource {

	private ByteSourceStream connection = null;
	
	public ConnectionDataSource(final ByteSourceStream connection) {
		super(null);
		this.connection = connection;
	}
	
	public final void connect() throws IOException {
		if(connection.state == 0){
			connection.connect();
		}
	}

	public final void disconnect() {
		// The null check lets disconnect be called again without error.
		if(connection != null){
			connection.close();
			connection = null;
		}
	}

	public final String getContentType() {
		// The stream's type is resolved through MediaPlayer before the connection check runs.
		final String contentType = MediaPlayer.resolveContentType(connection.getContentType());
		ensureConnected();
		return contentType;
	}

	public final Control getControl(final String controlType) {
		return connection.getControl(controlType);
	}

	public final Control[] getControls() {
		return connection.getControls();
	}

	public final SourceStream[] getStreams(){
		ensureConnected();
		return new SourceStream[] { connection };
	}	
	
	public final void start() {
		ensureConnected();
	}
	
	public final void stop() {
	}

	private void ensureConnected(){
		if(connection == null || connection.state != 2){
			throw new IllegalStateException();
		}
	}
	
}
