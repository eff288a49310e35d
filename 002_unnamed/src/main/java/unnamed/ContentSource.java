/*
 * Presents either a live HTTP connection or an in-memory byte array through one Connection
 * interface. Each accessor delegates to the wrapped connection when one was given, and otherwise
 * answers from the public fields. With the byte-array or one-argument constructors, callers must
 * fill contentType and expiresAt themselves.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public final class ContentSource implements Connection
{
    /**
     * Null unless the two-argument constructor set it; every accessor tests it to choose between
     * the connection and the fields below.
     */
    private HttpConnection connection;
    public byte[]          data;
    public int             responseCode;
    public String          contentType;
    public Hashtable       headers;
    public boolean         modified;
    public long expiresAt;
    public long lastModified;

    public ContentSource(String extension)
    {
    }

    public ContentSource(String extension, HttpConnection connection)
    {
        this.connection = connection;
    }

    public ContentSource(String extension, byte[] bytes, int responseCode)
    {
        data = bytes;
        this.responseCode = responseCode;
    }

    public final void close() throws IOException
    {
        if (connection != null)
            connection.close();
    }

    /**
     * Without a connection, data must be non-null or this throws NullPointerException.
     */
    public final long getLength()
    {
        if (connection != null)
            return connection.getLength();

        // Returns the array length.
        return data.length;
    }

    public final InputStream openInputStream() throws IOException
    {
        if (connection != null)
            return connection.openInputStream();

        // Streams the whole array.
        return new ByteArrayInputStream(data);
    }

    public final String getType()
    {
        if (connection != null)
            return connection.getType();

        return contentType;
    }

    public final long getExpiration() throws IOException
    {
        if (connection != null)
            return connection.getExpiration();

        return expiresAt;
    }
}
