/*
 * Holds one media source, which is a connection task, a byte stream or a locator string, and turns
 * it into a platform Player. open dispatches on the source's runtime type, and the 0x22 mode bits
 * choose between handing the player a raw InputStream and wrapping the data in a DataSource.
 * Locator strings go through scheme rewriting and fallbacks before a file stream is tried. close
 * releases the source, and the position, duration and pause fields are kept for the caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

public final class MediaPlayback {
  /**
   * close sets this to null, after which open throws IllegalArgumentException and the listener
   * methods do nothing.
   */
  public Object source;
  public final Object context;
  public final int mode;
  public final String locator;
  public boolean prepared;

  public long position = 0;
  /**
   * -1 means unknown; updateDuration fills it in once from the player, capped at maxDuration.
   */
  public long duration = -1;
  public long maxDuration = Long.MAX_VALUE;
  public boolean paused = false;

  public MediaPlayback(int mode, ConnectionTask conn, Object context) {
    this.mode = mode;
    this.source = conn;
    this.context = context;
    this.locator = conn.getUrl();
  }

  public MediaPlayback(String locator, Object context) {
    this.mode = 1;
    this.source = locator;
    this.context = context;
    this.locator = locator;
  }

  public MediaPlayback(int mode, ByteSourceStream stream, Object context) {
    this.mode = mode;
    this.source = stream;
    this.context = context;
    this.locator = stream.getURL();
  }

  /**
   * Synchronized with prepare so that a connection is not opened and closed at the same time; a
   * second call does nothing because source is already null.
   */
  public final synchronized void close() {
    if (source != null) {
      if (source instanceof ConnectionTask) {
        ((ConnectionTask) source).close();
      } else if (source instanceof ByteSourceStream) {
        FileUtil.closeInput(((ByteSourceStream) source));
      }
      source = null;
    }
  }

  public final synchronized void prepare() {
    if (!prepared) {
      prepared = true;
      if (source instanceof ConnectionTask) {
        ((ConnectionTask) source).open();
      }
    }
  }

  public final Player open() throws Throwable {
    // A ContentDownloader source is first waited on until its response arrives; its body stream,
    // content type and length then feed the player.
    if (source instanceof ContentDownloader) {
      ContentDownloader download = (ContentDownloader) source;
      download.awaitResponse();
      return createPlayerFromStream(mode, download.openInputStream(), download.getContentType(),
          download.getContentLength());
    }
    if (source instanceof ByteSourceStream) {
      return createPlayerFromConnection(mode, (ByteSourceStream) source);
    }
    if (source instanceof String) {
      return createPlayerFromLocator((String) source);
    }
    throw new IllegalArgumentException();
  }

  private static Player createPlayerFromLocator(String locator) {
    boolean useMicroEmu = false;
    String uri = locator;
    // Local files are checked first, so a missing file reports error kind 1 while other failures
    // use kind 2.
    if (locator.startsWith("file:") && !FileUtil.exists2(uri)) {
      throw new DetailedStoreException(1, uri, "File not found", null);
    }
    int maxFilenameLength =
        AppConfig.getInstance().getInt("player.max.filename.length", 0);
    if (maxFilenameLength > 0 && maxFilenameLength < uri.length()) {
      throw new DetailedStoreException(2, uri, "File name too long", null);
    }
    if (uri.startsWith("httpls:")) {
      if (AppConfig.getInstance().getBoolean("player.engine.helixDNA", false)) {
        uri = "hxhttp:" + uri.substring("httpls:".length());
      } else {
        uri = "http:" + uri.substring("httpls:".length());
      }
    } else if (uri.startsWith("httpsls:")) {
      if (AppConfig.getInstance().getBoolean("player.engine.helixDNA", false)) {
        uri = "hxhttps:" + uri.substring("httpsls:".length());
      } else {
        uri = "https:" + uri.substring("httpsls:".length());
      }
    }
    if (uri.startsWith("hxhttp:")) {
      uri = "http:" + uri.substring("hxhttp:".length());
    } else if (uri.startsWith("hxhttps:")) {
      uri = "https:" + uri.substring("hxhttps:".length());
    } else if (uri.startsWith("hxrtsp:")) {
      uri = "rtsp:" + uri.substring("hxrtsp:".length());
    } else if (uri.startsWith("httpls:") || uri.startsWith("httpsls:")) {
      useMicroEmu = true;
    }
    try {
      if (useMicroEmu) {
        throw new IllegalArgumentException(
            "Create http live streaming proxy component to handle these cases.");
      }
      Player player = createPlayer(uri);
      if (player != null) {
        return player;
      }
      throw new DetailedStoreException(2, uri, "MicroEmu Exception", null);
    } catch (DetailedStoreException dse) {
      throw dse;
    } catch (Exception e) {
      MediaPlayer.closePlayer((Player) null);
      if (uri.startsWith("content:")) {
        uri = UrlUtil.replaceScheme(uri, "rtplayer:");
        return createPlayerFromLocator(uri);
      }
    }
    // Uses the original locator, not the rewritten uri, and succeeds only for file: URLs that do
    // not end in .dcf or .odf.
    Player player = createFileStreamPlayer(locator);
    if (player != null) {
      return player;
    }
    throw new DetailedStoreException(2, uri, "MicroEmu Exception", null);
  }

  private static Player createFileStreamPlayer(String url) {
    InputStream in = null;
    String contentType = null;
    if (url.startsWith("file:") && !url.endsWith(".dcf") && !url.endsWith(".odf")) {
      try {
        in = Connector.openInputStream(url);
        contentType = UrlUtil.guessMimeType(url, "audio");
        return Manager.createPlayer(in, MediaPlayer.resolveContentType(contentType));
      } catch (Exception e) {
        FileUtil.closeInput(in);
        // in is still null only when opening the file failed, which is reported as kind 1 like a
        // missing file; a failure after opening is kind 2.
        if (in == null) {
          throw new DetailedStoreException(1, url, e, contentType);
        }
        throw new DetailedStoreException(2, url, e, contentType);
      }
    }
    return null;
  }

  private static Player createPlayerFromConnection(int mode, ByteSourceStream stream)
      throws IOException, MediaException {
    if (stream.state == 0) {
      stream.connect();
    }
    // Only bits 0x02 and 0x20 count: neither set gives a stream player with the connection's
    // content type, 0x02 alone wraps the stream in a DataSource, and any value with 0x20 set is
    // rejected. For example, mode 3 masks to 2.
    switch (mode & 0x22) {
      case 0:
        return createPlayer(stream, stream.getContentType());
      case 2:
        return createPlayer(new ConnectionDataSource(stream));
      default:
        throw new IllegalArgumentException();
    }
  }

  private static Player createPlayerFromStream(int mode, InputStream in, String contentType,
      long length) throws Exception {
    switch (mode & 0x22) {
      case 0:
        return createPlayer(in, contentType);
      case 2:
        return createPlayer(new StreamDataSource(in, contentType, length));
      default:
        throw new IllegalArgumentException();
    }
  }

  private static Player createPlayer(InputStream in, String mimeType)
      throws IOException, MediaException {
    return Manager.createPlayer(in, MediaPlayer.resolveContentType(mimeType));
  }

  private static Player createPlayer(DataSource source) throws IOException, MediaException {
    source.connect();
    return Manager.createPlayer(source);
  }

  private static Player createPlayer(String url) throws IOException, MediaException {
    return Manager.createPlayer(url);
  }

  public final Object getPlayerObject() {
    if (source instanceof ConnectionTask) {
      return ((ConnectionTask) source).connection;
    }
    if (source instanceof ByteSourceStream) {
      return source;
    }
    return null;
  }

  public final void addListener(EventListener listener) {
    if (source instanceof ConnectionTask) {
      ((ConnectionTask) source).addListener(listener);
    } else if (source instanceof ByteSourceStream) {
      ((ByteSourceStream) source).onEvent(listener);
    }
  }

  public final void updateDuration(Player player) {
    if (duration < 0) {
      try {
        // A non-positive result such as the unknown time of -1 leaves duration at -1 so that a
        // later call can try again; exceptions are ignored for the same reason.
        long d = Math.min(player.getDuration(), maxDuration);
        if (d > 0) {
          duration = d;
        }
      } catch (Exception e) {
      }
    }
  }
}
