/*
 * Builds a ConnectionGroup from a stream by reacting to callbacks from ResponseParser. Nothing is
 * recorded until result id 17 starts the group. After that, id 46 records header data, id 26 opens
 * a new ConnectionInfo frame, id 7 fills its port and timeout, and progress id 7 stores the last
 * message text as its host name. Frames seen at header depth 1 go to the primary list and those at
 * depth 2 to the secondary list. After parsing, the group is validated, and any exception, whether
 * from the stream or from a check, yields null.
 */
package unnamed;

import java.io.InputStream;

public final class TagParser implements StatusListener {

    private boolean started;
    /**
     * Counts the header results seen; it decides which list frames join, and a value past 2 is an
     * error.
     */
    private int depth;
    private ConnectionGroup result;
    /**
     * The frame that later dimension and message callbacks update.
     */
    private ConnectionInfo frame;
    /**
     * Text from the last onMessage, held until progress id 7 assigns it.
     */
    private String pending;

    public final ConnectionGroup parse(final InputStream inputStream) {
        try {
            this.depth=0;
            ParseHandler pn=new ParseHandler();
            ResponseParser reactor=new ResponseParser(pn);
            reactor.parseStream(inputStream, null, this);
            // Validation runs inside the try, so a group missing a required field is rejected the
            // same way as a parse error: the catch sets result to null.
            validateResult(this.result);
        } catch (Exception ex) {
            this.result = null;
        } finally {
            // The current frame is dropped whether parsing succeeds or fails.
            this.frame = null;
        }
        return this.result;
    }

    private void validateResult(ConnectionGroup finalResult) {
        ObjectVector rx = finalResult.primary;
        ObjectVector ry = finalResult.secondary;
        // Both lists must exist and hold at least one frame. Every frame must carry a non-empty
        // user name, password and host name, and a non-negative port and timeout. All failures use
        // error code 45555.
        if (rx == null || ry == null) {
            throw new ErrorCodeException(45555);
        }
        if (rx.isEmpty() || ry.isEmpty()) {
            throw new ErrorCodeException(45555);
        }

        for (int i = 0; i < rx.count; i++) {
            validateFrame((ConnectionInfo) rx.get(i));
        }

        for (int i = 0; i < ry.count; i++) {
            validateFrame((ConnectionInfo) ry.get(i));
        }
    }

    private void validateFrame(final ConnectionInfo frame) {
        checkText(frame.userName);
        checkText(frame.password);
        checkText(frame.hostName);
        checkNonNegative(frame.port);
        checkNonNegative(frame.timeout);
    }

    private static void checkText(final String value) {
        if (!StringUtils.isNotEmpty(value)) {
            throw new ErrorCodeException(45555);
        }
    }

    private static void checkNonNegative(final int number) {
        if (number<0) {
            throw new ErrorCodeException(45555);
        }
    }

    private void parseHeader(final ObjectVector parent) {
        String tagText = "";
        long timestamp=0;
        boolean hasTagTimestamp=false;

        if (!this.started) {
            throw new ErrorCodeException(45555);
        }

        this.depth++;

        if (this.depth > 2) {
            throw new ErrorCodeException(45555);
        }

        if (parent != null) {
            for (int i = 0; i < parent.size(); i++) {
                final ConfigValue itemNode = (ConfigValue) parent.get(i);

                switch (itemNode.type) {
                    case 14:
                        tagText = itemNode.value;
                        // A null type-14 value is kept as empty text.
                        if (tagText == null) {
                            tagText = "";
                        }
                        break;
                    case 48:
                        hasTagTimestamp = true;
                        // A non-numeric type-48 value throws NumberFormatException, which parse
                        // turns into a null result.
                        timestamp = Long.parseLong(itemNode.value);
                }
            }
        }

        switch (this.depth) {
            case 1:
                // The top-level header must carry a timestamp and sets the group's timestamp and
                // name; a second header only sets the tag.
                if (!hasTagTimestamp) {
                    throw new ErrorCodeException(45555);
                }

                this.result.timestamp = timestamp;
                this.result.name = tagText;
                break;
            case 2:
                this.result.tag = tagText;
        }
    }

    private void parseFrame(final ObjectVector parent) {
        if (!this.started) {
            throw new ErrorCodeException(45555);
        }

        if (parent == null) {
            throw new ErrorCodeException(45555);
        }

        // Each frame result replaces the current frame, so later dimension and host values apply
        // to the newest one.
        this.frame = new ConnectionInfo();

        for (int i = 0; i < parent.size(); i++) {
            final ConfigValue itemNode = (ConfigValue) parent.get(i);

            switch (itemNode.type) {
                case 14:
                    this.frame.password = itemNode.value;
                    break;
                case 24:
                    this.frame.userName = itemNode.value;
                    break;
                case 46:
                    this.frame.token = itemNode.value;
                    break;
            }
        }

        // At depth 0, before any header, the frame becomes current but joins neither list, so
        // validation never sees it.
        switch (this.depth) {
            case 1:
                this.result.addPrimary(this.frame);
                break;
            case 2:
                this.result.addSecondary(this.frame);
        }
    }

    private void parseDimensions(final ObjectVector parent) {
        if (!this.started) {
            throw new ErrorCodeException(45555);
        }

        // Dimensions need an open frame to write into.
        if (parent == null || this.frame == null) {
            throw new ErrorCodeException(45555);
        }

        for (int i = 0; i < parent.size(); i++) {
            final ConfigValue itemNode = (ConfigValue) parent.get(i);

            switch (itemNode.type) {
                case 28:
                    this.frame.port = itemNode.getInt(0);
                    break;
                case 27:
                    this.frame.timeout = itemNode.getInt(0);
            }
        }
    }

    private void commitPending() {
        if (!this.started) {
            throw new ErrorCodeException(45555);
        }

        // Progress id 7 without a preceding message is an error. The text is consumed so it can't
        // be assigned twice.
        if (this.pending == null) {
            throw new ErrorCodeException(45555);
        } else {
            this.frame.hostName = this.pending;
            this.pending = null;
        }
    }

    public final void onResult(final int id, final ObjectVector parent) {
        // Every result before id 17 is ignored, and id 17 itself only creates the group.
        if (!this.started) {
            if (id == 17) {
                this.result = new ConnectionGroup();
                this.started = true;
            }
            return;
        }

        switch (id) {
            case 46:
                this.parseHeader(parent);
                break;
            case 26:
                this.parseFrame(parent);
                break;
            case 7:
                this.parseDimensions(parent);
        }
    }

    public final void onMessage(final String content) {
        // Only the latest message is kept; a new one overwrites text that hasn't been assigned
        // yet.
        this.pending = content;
    }

    public final void onProgress(final int id) {
        switch (id) {
            case 7:
                this.commitPending();
                break;
        }
    }
}
