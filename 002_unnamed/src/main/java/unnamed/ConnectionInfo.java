/*
 * Holds the parameters for a server connection and serializes them to and from a ByteStream as two
 * ints followed by five UTF strings. isValid requires a positive port and timeout, a non-empty
 * address, and an address that passes FileUtil.exists2. writeTo and readFrom must keep the same
 * field order: port, timeout, hostName, address, userName, password, token.
 */
package unnamed;

import java.io.EOFException;

/**
 * Connection parameters.
 */
public final class ConnectionInfo {
    /** Server port */
    public int port;
    /** User identifier */
    public String userName = "";
    /** Authentication password */
    public String password = "";
    /** Authentication token */
    public String token = "";
    /** Server host name */
    public String hostName = "";
    /** Server address */
    public String address = "";
    /** Connection timeout */
    public int timeout;

    /**
     * Validate connection parameters.
     * 
     * @return true if parameters are valid
     */
    public final boolean isValid() {
        // A port or timeout of zero or below fails before the address is looked at.
        if (port <= 0 || timeout <= 0) {
            return false;
        }
        if (!StringUtils.isNotEmpty(address)) {
            return false;
        }
        if (!FileUtil.exists2(address)) {
            return false;
        }
        return true;
    }

    /**
     * Field order here is the wire format; any change must be mirrored in readFrom or every later
     * field is read into the wrong slot.
     */
    public final void writeTo(ByteStream dataOutputStream) {
        dataOutputStream.writeInt(port);
        dataOutputStream.writeInt(timeout);
        dataOutputStream.writeUTF(hostName);
        dataOutputStream.writeUTF(address);
        dataOutputStream.writeUTF(userName);
        dataOutputStream.writeUTF(password);
        dataOutputStream.writeUTF(token);
    }

    /**
     * Reads fields in exactly the order writeTo writes them; if reading throws, the declared
     * EOFException reaches the caller and no partly filled object is returned.
     */
    public static ConnectionInfo readFrom(ByteStream dataInputStream) throws EOFException {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.port = dataInputStream.readInt();
        connectionInfo.timeout = dataInputStream.readInt();
        connectionInfo.hostName = dataInputStream.readUTF();
        connectionInfo.address = dataInputStream.readUTF();
        connectionInfo.userName = dataInputStream.readUTF();
        connectionInfo.password = dataInputStream.readUTF();
        connectionInfo.token = dataInputStream.readUTF();
        return connectionInfo;
    }
}
