/*
 * Part of the stand-in for the music client's store server (see StoreServer): writes WBXML
 * documents as the client's reader takes them. Header: version 1.3, public id 1 (unknown),
 * charset 106 (UTF-8), an empty string table. Elements are tag tokens with the attribute (0x80)
 * and content (0x40) bits; a tag code above 0xFFFF is token (code & 0xFFFF) on code page
 * (code >> 16), reached with SWITCH_PAGE. Attributes are attribute-start tokens of code page 0
 * with an inline string (STR_I) value; text is an inline string. The client's tests write their
 * own documents with it.
 */
package store;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class Wbxml {
    public static final class Element {
        final int tag;
        final List<Object> attributes = new ArrayList<Object>();
        final List<Object> content = new ArrayList<Object>();

        public Element(int tag) {
            this.tag = tag;
        }

        /** Adds an attribute; a null value adds none. */
        public Element attr(int code, Object value) {
            if (value != null) {
                attributes.add(new Integer(code));
                attributes.add(String.valueOf(value));
            }
            return this;
        }

        public Element add(Element child) {
            content.add(child);
            return this;
        }

        public Element text(String text) {
            content.add(text);
            return this;
        }
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int page;

    private Wbxml() {
    }

    public static byte[] encode(Element root) {
        Wbxml w = new Wbxml();
        w.out.write(0x03);
        w.out.write(0x01);
        w.out.write(106);
        w.out.write(0x00);
        w.element(root);
        return w.out.toByteArray();
    }

    private void element(Element e) {
        int token = e.tag & 0xFFFF;
        if (token < 5 || token > 0x3F) {
            throw new IllegalArgumentException("no tag token for code " + e.tag);
        }
        if (e.tag >> 16 != page) {
            page = e.tag >> 16;
            out.write(0x00);
            out.write(page);
        }
        out.write(token | (e.attributes.isEmpty() ? 0 : 0x80) | (e.content.isEmpty() ? 0 : 0x40));
        if (!e.attributes.isEmpty()) {
            for (int i = 0; i < e.attributes.size(); i += 2) {
                int code = ((Integer) e.attributes.get(i)).intValue();
                if (code < 5 || code > 0x7F || code >= 0x40 && code <= 0x44) {
                    throw new IllegalArgumentException("no attribute token for code " + code);
                }
                out.write(code);
                string((String) e.attributes.get(i + 1));
            }
            out.write(0x01);
        }
        if (!e.content.isEmpty()) {
            for (Object o : e.content) {
                if (o instanceof Element) {
                    element((Element) o);
                } else {
                    string((String) o);
                }
            }
            out.write(0x01);
        }
    }

    private void string(String s) {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            out.write(0x03);
            out.write(bytes, 0, bytes.length);
            out.write(0x00);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
