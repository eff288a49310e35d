package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pull reader of WBXML (WAP Binary XML) documents. next() gives 2 for a start tag (its attributes
 * are then in count/getId/getName/getValue), 3 for an end tag, 4 for text and 1 at the end of the
 * document.
 *
 * Codes: a tag token t on code page p has the code base(p) + t, where base(p) is set by setBase
 * and is p * 65536 for pages without one (so token 5 on page 1 is 65541). An attribute start
 * token t on attribute page p has the id p * 65536 + t. Names are optional: setTable gives the tag
 * names of a page and setEntry the attribute names of page 0, both indexed by token - 5 (the first
 * token WBXML leaves free); the tag name is handed out as data.
 */
public final class ResponseReader implements PositionSource {
    // global tokens
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int ENTITY = 0x02;
    private static final int STR_I = 0x03;
    private static final int LITERAL = 0x04;
    private static final int EXT_I_0 = 0x40;
    private static final int EXT_I_2 = 0x42;
    private static final int PI = 0x43;
    private static final int LITERAL_C = 0x44;
    private static final int EXT_T_0 = 0x80;
    private static final int EXT_T_2 = 0x82;
    private static final int STR_T = 0x83;
    private static final int LITERAL_A = 0x84;
    private static final int EXT_0 = 0xC0;
    private static final int EXT_2 = 0xC2;
    private static final int OPAQUE = 0xC3;
    private static final int LITERAL_AC = 0xC4;

    /** Code of the current tag (start or end). */
    public int code;
    /** Name of the current tag, or null when no table names it. */
    public Object data;
    /** Number of attributes of the current start tag. */
    public int count;
    /** Text of the current text event. */
    public String text;

    private final String[][] tagTables = new String[256][];
    private final int[] bases = new int[256];
    private String[] attributeNames = new String[0];

    private InputStream in;
    private int position;
    private boolean utf8 = true;
    private byte[] stringTable = new byte[0];
    private int tagPage;
    private int attributePage;
    private int[] openCodes = new int[8];
    private Object[] openNames = new Object[8];
    private int depth;
    private boolean pendingEnd;
    private int peeked = -2;
    private int[] ids = new int[4];
    private String[] names = new String[4];
    private String[] values = new String[4];

    public ResponseReader() {
        for(int page = 0; page < this.bases.length; ++page) {
            // Default base is page * 65536: page 2 starts at 131072.
            this.bases[page] = page << 16;
        }
    }

    public final void setTable(int page, String[] tagNames) {
        this.tagTables[page] = tagNames;
    }

    public final void setBase(int page, int base) {
        this.bases[page] = base;
    }

    public final void setEntry(int index, String attributeName) {
        if (index >= this.attributeNames.length) {
            String[] grown = new String[index + 1];
            System.arraycopy(this.attributeNames, 0, grown, 0, this.attributeNames.length);
            this.attributeNames = grown;
        }

        this.attributeNames[index] = attributeName;
    }

    /**
     * Reads the document header: version, public id, charset (106 UTF-8, 4 ISO-8859-1; others are
     * read as UTF-8) and the string table.
     */
    public final void open(InputStream stream) throws IOException, PositionedException {
        this.in = stream;
        this.position = 0;
        this.depth = 0;
        this.pendingEnd = false;
        this.peeked = -2;
        this.tagPage = 0;
        this.attributePage = 0;
        // The version byte is read and not kept.
        this.readByte();
        if (this.readInt() == 0) {
            // the public id is a string table reference
            this.readInt();
        }

        // Any charset other than 4 is decoded as UTF-8, including 106 and unknown values.
        this.utf8 = this.readInt() != 4;
        int length = this.readInt();
        // The string table length is an mb_u_int32, so a large value allocates that many bytes
        // before any are read.
        this.stringTable = new byte[length];
        for(int i = 0; i < length; ++i) {
            this.stringTable[i] = (byte)this.readByte();
        }
    }

    public final String getPosition() {
        return "byte " + this.position;
    }

    public final int getId(int index) {
        return this.ids[index];
    }

    public final String getName(int index) {
        return this.names[index];
    }

    public final String getValue(int index) {
        return this.values[index];
    }

    public final int next() throws IOException, PositionedException {
        this.text = null;
        this.count = 0;
        // Set by startTag for a tag whose content bit is clear; the end event is made up without
        // reading a byte.
        if (this.pendingEnd) {
            // a tag without content ends right after its start
            this.pendingEnd = false;
            this.popTag();
            return 3;
        }

        StringBuffer content = null;
        while(true) {
            int token = this.peekByte();
            // End of input is only allowed with no tag open; text collected before it is returned
            // first and 1 comes on the next call.
            if (token == -1) {
                if (this.depth > 0) {
                    throw new PositionedException("unexpected end of document", this, null);
                }

                if (content != null) {
                    this.text = content.toString();
                    return 4;
                }

                return 1;
            }

            // consecutive text pieces make one text event
            boolean isText = token == STR_I || token == STR_T || token == ENTITY || token == OPAQUE;
            // The token is only peeked here, so when text is returned it stays unread and is
            // handled by the next call.
            if (!isText && content != null) {
                this.text = content.toString();
                return 4;
            }

            this.readByte();
            switch(token) {
            case SWITCH_PAGE:
                this.tagPage = this.readByte();
                break;
            case END:
                if (this.depth == 0) {
                    throw new PositionedException("end tag without start tag", this, null);
                }

                this.popTag();
                return 3;
            case STR_I:
            case STR_T:
            case ENTITY:
            case OPAQUE:
                if (content == null) {
                    content = new StringBuffer();
                }

                content.append(this.readString(token));
                break;
            case PI:
                // processing instructions are skipped
                this.readAttributes(false);
                break;
            default:
                // EXT_I carries an inline string and EXT_T an integer, both read and dropped;
                // EXT_0 to EXT_2 carry nothing. Every other token starts a tag.
                if (token >= EXT_I_0 && token <= EXT_I_2) {
                    this.readInline();
                } else if (token >= EXT_T_0 && token <= EXT_T_2) {
                    this.readInt();
                } else if (token < EXT_0 || token > EXT_2) {
                    this.startTag(token);
                    return 2;
                }
                break;
            }
        }
    }

    private void startTag(int token) throws IOException, PositionedException {
        // Low 6 bits are the tag token, bit 0x80 means attributes follow and bit 0x40 means
        // content follows; 0xC5 is token 5 with both.
        int id = token & 0x3F;
        boolean literal = token == LITERAL || token == LITERAL_C || token == LITERAL_A || token == LITERAL_AC;
        if (literal) {
            // Literal tags have no code; their name comes from the string table.
            this.code = -1;
            this.data = this.tableString(this.readInt());
        } else {
            this.code = this.bases[this.tagPage] + id;
            String[] table = this.tagTables[this.tagPage];
            // Tokens below 5 are global, so a table entry at id - 5 exists only for ids from 5 up;
            // other ids get a null name.
            this.data = table != null && id - 5 >= 0 && id - 5 < table.length ? table[id - 5] : null;
        }

        if ((token & 0x80) != 0) {
            this.readAttributes(true);
        }

        // The open-tag stack doubles when full, so depth is limited only by memory.
        if (this.depth == this.openCodes.length) {
            int[] codes = new int[this.depth * 2];
            Object[] tagNames = new Object[this.depth * 2];
            System.arraycopy(this.openCodes, 0, codes, 0, this.depth);
            System.arraycopy(this.openNames, 0, tagNames, 0, this.depth);
            this.openCodes = codes;
            this.openNames = tagNames;
        }

        this.openCodes[this.depth] = this.code;
        this.openNames[this.depth] = this.data;
        ++this.depth;
        // The end event for a tag without content comes from the next call to next().
        this.pendingEnd = (token & 0x40) == 0;
    }

    private void popTag() {
        --this.depth;
        this.code = this.openCodes[this.depth];
        this.data = this.openNames[this.depth];
        // The name slot is cleared so a closed tag's name is not held by the stack.
        this.openNames[this.depth] = null;
    }

    /**
     * Reads attributes up to their END token; with keep false they are only skipped.
     */
    private void readAttributes(boolean keep) throws IOException, PositionedException {
        StringBuffer value = null;
        int index = -1;
        while(true) {
            int token = this.readByte();
            boolean piece = token == STR_I || token == STR_T || token == ENTITY || token == OPAQUE
                    || token >= EXT_I_0 && token <= EXT_I_2 || token >= EXT_T_0 && token <= EXT_T_2
                    || token >= EXT_0 && token <= EXT_2;
            // Tokens 0x80 and up are value tokens in attribute state, except 0x84 and 0xC4, which
            // go on to be rejected below.
            if (piece || token >= 0x80 && token != LITERAL_A && token != LITERAL_AC) {
                // a piece of the current attribute's value
                if (index < 0) {
                    throw new PositionedException("attribute value without name", this, null);
                }

                if (token == STR_I || token == STR_T || token == ENTITY || token == OPAQUE) {
                    value.append(this.readString(token));
                } else if (token >= EXT_I_0 && token <= EXT_I_2) {
                    this.readInline();
                } else if (token >= EXT_T_0 && token <= EXT_T_2) {
                    this.readInt();
                }
                // other value tokens name values from a table this reader does not have
                continue;
            }

            if (index >= 0) {
                // A value is stored only when a non-value token ends it; after a page switch the
                // same buffer keeps growing and is stored again.
                this.values[index] = value.toString();
            }

            if (token == END) {
                return;
            }

            if (token == SWITCH_PAGE) {
                // a value may go on after the switch, so the current attribute stays open
                this.attributePage = this.readByte();
                continue;
            }

            if (token == PI || token == LITERAL_C || token == LITERAL_A || token == LITERAL_AC) {
                throw new PositionedException("bad attribute token " + token, this, null);
            }

            // a new attribute starts
            index = keep ? this.count++ : 0;
            this.ensureAttributes(index + 1);
            value = new StringBuffer();
            if (token == LITERAL) {
                this.ids[index] = -1;
                this.names[index] = this.tableString(this.readInt());
            } else {
                // Token 6 on attribute page 1 gives id 65542.
                this.ids[index] = (this.attributePage << 16) + token;
                // Names come only from page 0; on other pages the name is null.
                this.names[index] = this.attributePage == 0 && token - 5 < this.attributeNames.length ? this.attributeNames[token - 5] : null;
            }
        }
    }

    private void ensureAttributes(int size) {
        if (size > this.ids.length) {
            // Grows to at least double the old size so repeated attributes do not copy on every
            // one.
            int capacity = Math.max(size, this.ids.length * 2);
            int[] newIds = new int[capacity];
            String[] newNames = new String[capacity];
            String[] newValues = new String[capacity];
            System.arraycopy(this.ids, 0, newIds, 0, this.ids.length);
            System.arraycopy(this.names, 0, newNames, 0, this.names.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            this.ids = newIds;
            this.names = newNames;
            this.values = newValues;
        }
    }

    private String readString(int token) throws IOException, PositionedException {
        switch(token) {
        case STR_I:
            return this.readInline();
        case STR_T:
            return this.tableString(this.readInt());
        case ENTITY:
            return String.valueOf((char)this.readInt());
        default:
            int length = this.readInt();
            // Opaque data is decoded as text in the document charset.
            byte[] bytes = new byte[length];
            for(int i = 0; i < length; ++i) {
                bytes[i] = (byte)this.readByte();
            }

            return this.decode(bytes, 0, length);
        }
    }

    private String readInline() throws IOException, PositionedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // An inline string runs to its 0 byte; the document ending first raises an exception from
        // readByte.
        while((b = this.readByte()) != 0) {
            bytes.write(b);
        }

        byte[] data = bytes.toByteArray();
        return this.decode(data, 0, data.length);
    }

    private String tableString(int offset) throws PositionedException {
        if (offset < 0 || offset >= this.stringTable.length) {
            throw new PositionedException("string table offset " + offset + " out of range", this, null);
        }

        int end = offset;
        // A string runs to its 0 byte or, without one, to the end of the table.
        while(end < this.stringTable.length && this.stringTable[end] != 0) {
            ++end;
        }

        return this.decode(this.stringTable, offset, end - offset);
    }

    private String decode(byte[] bytes, int offset, int length) {
        return this.utf8 ? StringUtils.decodeUtf8(bytes, offset, length) : StringUtils.latin1ToString(bytes, offset, length);
    }

    // mb_u_int32: 7 bits per byte, high bit set on every byte but the last
    private int readInt() throws IOException, PositionedException {
        int value = 0;
        int b;
        do {
            b = this.readByte();
            // Bytes 0x81 0x20 give (1 << 7) | 0x20 = 160.
            value = value << 7 | b & 0x7F;
        } while((b & 0x80) != 0);

        return value;
    }

    private int peekByte() throws IOException {
        // -2 marks that no byte is held, since read() uses -1 for end of input.
        if (this.peeked == -2) {
            this.peeked = this.in.read();
        }

        return this.peeked;
    }

    private int readByte() throws IOException, PositionedException {
        int b = this.peekByte();
        this.peeked = -2;
        if (b == -1) {
            throw new PositionedException("unexpected end of document", this, null);
        }

        // position counts consumed bytes only; a peeked byte is not counted until it is read.
        ++this.position;
        return b;
    }
}
