/*
 * Drives a ResponseReader over an input stream and forwards what it reads to two optional
 * callbacks. The reader is set up from ParseHandler (a dictionary table, the handler's base tag
 * and each of its entries) before open, then pulled event by event until next returns 1. Event 2
 * reports a code plus an attribute list, event 3 a closing step and event 4 trimmed text; other
 * events are ignored. Either callback may be null, and its calls are then skipped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResponseParser {
    private ParseHandler engine;

    public ResponseParser(ParseHandler engine) {
        this.engine = engine;
    }

    public final void parseStream(InputStream stream, ElementListener stateStep, StatusListener listener) throws IOException {
        try {
            ResponseReader reader = new ResponseReader();
            reader.setTable(0, ParseHandler.createDictionary());
            reader.setBase(0, this.engine.baseTag);

            for(int entry = 0; entry < this.engine.getEntryCount(); ++entry) {
                reader.setEntry(entry, this.engine.getEntry(entry));
            }

            reader.open(stream);

            int event;
            while((event = reader.next()) != 1) {
                switch(event) {
                    case 2:
                        if (stateStep != null) {
                            stateStep.onBegin(reader.code, reader.data);
                        }

                        Object cleared = null;
                        int code = reader.code;
                        // Each attribute becomes a ConfigValue of name, value and id for onResult,
                        // while stateStep sees id and value one at a time as they are read.
                        ObjectVector values = new ObjectVector(reader.count);

                        for(int index = 0; index < reader.count; ++index) {
                            int id = reader.getId(index);
                            String name = reader.getName(index);
                            String value = reader.getValue(index);
                            values.add(new ConfigValue(name, value, id));
                            if (stateStep != null) {
                                stateStep.onAttribute(id, value);
                            }
                        }

                        if (listener != null) {
                            listener.onResult(code, values);
                        }
                        break;
                    case 3:
                        if (stateStep != null) {
                            stateStep.onEndState();
                        }

                        if (listener != null) {
                            code = reader.code;
                            cleared = null;
                            listener.onProgress(code);
                        }
                        break;
                    case 4:
                        // Whitespace-only text is dropped; other text is passed on trimmed.
                        String message = (message = reader.text).trim();
                        if (listener != null && message.length() > 0) {
                            listener.onMessage(message);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (PositionedException e) {
            // Reader position errors surface as ErrorCodeException 45556; an IOException from the
            // stream propagates unchanged.
            throw new ErrorCodeException(45556);
        }

    }
}
