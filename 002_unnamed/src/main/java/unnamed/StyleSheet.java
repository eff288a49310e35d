/*
 * Holds style rules as a map from integer selector to PropertyBag, built from CSS text or from a
 * binary snapshot. load reads a res: or file: URL fully, decodes it as UTF-8 and hands the text to
 * StyleParser, whose strictMode comes from the caller. getInt and getString look up a rule and
 * then one property in it, falling back to the default when either is missing. write and read use
 * a versioned binary layout that stores named selectors by name and flags rather than as raw
 * integers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class StyleSheet {
    private IntHashMap rules;

    /**
     * Only "res:" and "file:" URLs are accepted; anything else throws IllegalArgumentException. A
     * missing resource throws IOException naming the URL, and in both branches the stream is
     * closed in the finally block whether parsing succeeds or throws.
     */
    public static StyleSheet load(String url, boolean strict) throws IOException, LineParseException {
        if (url.startsWith("res:")) {
            String resourcePath = UrlUtil.stripScheme(url);
            InputStream input = null;
            try {
                if ((input = StringUtils.getResourceAsStream(resourcePath)) == null) {
                    throw new IOException(new StringBuffer().append("css not found: ").append(url).toString());
                } else {
                    return parseStream(input, strict);
                }
            } finally {
                FileUtil.closeInput(input);
            }
        } else if (url.startsWith("file:")) {
            InputStream input = null;
            try {
                return parseStream(input = Connector.openInputStream(url), strict);
            } finally {
                FileUtil.closeInput(input);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private static StyleSheet parseStream(InputStream input, boolean strict) throws IOException, LineParseException {
        ByteStream buffer;
        (buffer = new ByteStream()).readRemaining(input);
        String text = buffer.toUtf8String();
        return parseText(text, strict);
    }

    private static StyleSheet parseText(String text, boolean strict) throws LineParseException {
        StyleParser parser;
        (parser = new StyleParser()).strictMode = strict;
        return parser.parse(text);
    }

    public final int getInt(int selector, int property, int defaultValue) {
        PropertyBag rule;
        if ((rule = (PropertyBag)this.rules.getValue2(selector)) != null) {
            return rule.getInt(property, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public final String getString(int selector, int property, String defaultValue) {
        PropertyBag rule;
        if ((rule = (PropertyBag)this.rules.getValue2(selector)) != null) {
            return rule.getString(property, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null when no rule exists for the selector.
     */
    public final PropertyBag getRule(int selector) {
        return (PropertyBag)this.rules.getValue2(selector);
    }

    public final void putRule(int selector, PropertyBag rule) {
        this.rules.put(selector, rule);
    }

    public StyleSheet() {
        this.rules = new IntHashMap();
    }

    /**
     * Layout: int version 1, int rule count, then per rule a tag byte, the selector and the rule's
     * own bytes from PropertyBag.write. Tag 1 marks a selector with the IdCodec secure bit,
     * written as a UTF name plus int flags; tag 0 writes the selector int as is. The count comes
     * from rules.count, so it has to match the entries the cursor visits or read would misalign.
     */
    public final void write(ByteStream stream) {
        stream.writeInt(1);
        stream.writeInt(this.rules.count);
        IntEnumeration cursor = this.rules.newCursor();

        while(true) {
            while(cursor.hasMoreElements()) {
                int selector = cursor.nextIndex();
                PropertyBag rule = (PropertyBag)this.rules.getValue2(selector);
                if (IdCodec.hasSecureBit(selector)) {
                    int index = IdCodec.getIndex(selector);
                    int flags = IdCodec.getFlags(selector);
                    stream.writeByte(1);
                    stream.writeUTF(IdCodec.nameOf(index));
                    stream.writeInt(flags);
                } else {
                    stream.writeByte(0);
                    stream.writeInt(selector);
                }

                rule.write(stream);
            }

            return;
        }
    }

    /**
     * Mirrors write: a version other than 1 throws IllegalArgumentException and a tag other than 0
     * or 1 throws IOException. Named selectors are rebuilt with IdCodec.packNamed from name and
     * flags.
     */
    public static StyleSheet read(ByteStream stream) throws IOException {
        int version;
        if ((version = stream.readInt()) != 1) {
            throw new IllegalArgumentException(new StringBuffer().append("unknown version: ").append(version).toString());
        } else {
            int count = stream.readInt();
            StyleSheet sheet = new StyleSheet();

            for(int i = 0; i < count; ++i) {
                byte selectorType;
                int selector;
                if ((selectorType = stream.readByte()) == 0) {
                    selector = stream.readInt();
                } else {
                    if (selectorType != 1) {
                        throw new IOException("invalid selector type");
                    }

                    selector = IdCodec.packNamed(stream.readUTF(), stream.readInt());
                }

                sheet.putRule(selector, PropertyBag.read(stream));
            }

            return sheet;
        }
    }
}
