/*
 * A content registry that handles nothing: it reports every protocol as unsupported, finds no
 * handler, refuses registration, ignores handler lists and fails every connection with
 * ConnectionNotFoundException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

public final class StubHandler extends ContentRegistry {
  public final boolean isSupported(String protocol) {
    return false;
  }

  public final ObjectVector getHandler(Request context) {
    return null;
  }

  public final boolean register(Request context, Messenger handlerInfo) {
    return false;
  }

  public final void registerHandlers(String name, String[] types, String[] suffixes,
      String[] actions, String[] locales, String[][] actionNames) {
  }

  public final Connection openConnection(Object url) throws IOException {
    throw new ConnectionNotFoundException();
  }
}
