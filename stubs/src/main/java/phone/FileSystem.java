/*
 * The phone's JSR-75 file system (not part of the program): MicroEmulator's own
 * org.microemu.cldc.file.FileSystem, registered with --impl phone.FileSystem, whose file
 * connections write at an offset as JSR 75 says. MicroEmulator 2.0.4's openOutputStream(offset)
 * cuts the file at the offset and appends, so a record rewritten in the middle of a file lost all
 * that followed it (the music client's library files, after a track's play time was stored). Here
 * the stream writes over the bytes from the offset and leaves the rest of the file as it was.
 */
package phone;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public final class FileSystem extends org.microemu.cldc.file.FileSystem {
    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:");
        ImplFactory.unregistedGCF("file", files);
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                final Connection connection = files.open(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                        new Class[] {FileConnection.class}, new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("openOutputStream") && args != null) {
                                    return overwrite(connection, ((Long) args[0]).longValue());
                                }
                                try {
                                    return method.invoke(connection, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        });
            }
        });
    }

    private static OutputStream overwrite(Connection connection, long offset) throws IOException {
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        final RandomAccessFile file;
        try {
            Field path = connection.getClass().getDeclaredField("file");
            path.setAccessible(true);
            // The file is opened "rw" with no check of mode or existence, so a missing file is
            // created, where JSR 75 throws IOException for a missing file and IllegalModeException
            // on a read-only connection.
            file = new RandomAccessFile((File) path.get(connection), "rw");
        } catch (ReflectiveOperationException e) {
            throw new IOException(e.toString());
        }
        file.seek(Math.min(offset, file.length()));
        return new OutputStream() {
            public void write(int b) throws IOException {
                file.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
            }

            public void close() throws IOException {
                file.close();
            }
        };
    }
}
