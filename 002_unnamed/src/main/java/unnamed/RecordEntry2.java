/*
 * Abstract base for records with an integer id and a string key, exposed as numbered fields (0 for
 * id, 1 for key) for generic access, hashing and ordering. Equality and hashCode use only the id
 * and the exact runtime class. Subclasses supply byte serialization and copying. The helpers
 * shorten strings by replacing a prefix with '\001' and a one-char id from a StringIdTable, and
 * decodePrefixed restores the prefix.
 */
package unnamed;

    public abstract class RecordEntry2 {

        /**
         * Boxes the id; indices other than 0 and 1 throw IllegalArgumentException.
         */
        public Object getField(int idx) {
            Object ret = null;
            switch (idx) {
            case 0: ret = new Integer(this.id); break;
            case 1: ret = this.key; break;
            default: throw new IllegalArgumentException();
            }
            return ret;
        }

        /**
         * Unknown indices give -1 rather than throwing. Index 1 calls key.hashCode, so a null key
         * throws NullPointerException.
         */
        public int getFieldHash(int idx) {
            int ret = -1;
            switch (idx) {
            case 0: ret = this.id; break;
            case 1: ret = this.key.hashCode(); break;
            }
            return ret;
        }

        /**
         * Ids compare to -1, 0 or 1. Keys compare after lowercasing both, so "apple" against
         * "Banana" is negative. Unknown indices return 0.
         */
        public int compareField(RecordEntry2 other, int idx) {
            int ret = 0;
            switch (idx) {
            case 0:
                if (this.id > other.id) {
                    ret = 1;
                } else {
                    if (this.id < other.id) {
                        ret = -1;
                    }
                }
                break;
            case 1: {
                String a = this.key;
                String b = other.key;
                boolean na = StringUtils.isNotEmpty(a);
                boolean nb = StringUtils.isNotEmpty(b);

                // Empty keys sort last
                if (!na && !nb) { return 0; } else if (!na)  { return 1; }
                                                  else if (!nb)  { return -1; }

                ret = a.toLowerCase().compareTo(b.toLowerCase());
                break;
            }
            }
            return ret;
        }

        public RecordEntry2() {
            // A new entry has id -1 until one is assigned.
            this.id = -1;
        }

        public int id;


        public String key;

        /**
         * Return the id of this record entry
         * @return id of this record entry
         */
        public final int getSize() { return this.id; }

        public int hashCode() {
            return this.id;
        }

        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            // The exact class must match, so instances of different subclasses are never equal,
            // even with the same id.
            if (getClass() != other.getClass()) {
                return false;
            }
            return ((RecordEntry2) other).id == this.id;
        }

        public abstract void fromBytes(byte[] bytes, int onD);
        public abstract byte[] toBytes();

        public abstract RecordEntry2 copy();

        // Encoded form: '\001', the prefix id as a char, then the rest of the value
        private static String encodePrefixed(String value, String pf, StringIdTable source) {
            // Assumes value starts with pf. The id from idFor is narrowed to a short and stored as
            // one char, so ids beyond that range wrap.
            short d = (short)source.idFor(pf);
            int pl = pf.length();

            StringBuffer code = new StringBuffer(value.length() - pl + 2); code.append('\001'); code.append((char)d);
            code.append(value.substring(pl));
            return code.toString();
        }

        public final String encodeWithPrefix(String mBookmark, String mxPrefix, StringIdTable sxPrefixIdTable) {
            // Values not starting with mxPrefix, and any value when the table is null, come back
            // unchanged.
            if (sxPrefixIdTable == null) { return mBookmark; } // nothing we can do
            if (mBookmark.startsWith(mxPrefix)) {
                mBookmark = encodePrefixed(mBookmark, mxPrefix, sxPrefixIdTable);
            }
            return mBookmark;
        }

        

        public static String decodePrefixed(String value, StringIdTable source) {
            // Only values of at least two chars that start with '\001' are decoded. An id with no
            // name in the table raises ErrorCodeException(60005).
            if (source != null // We have a prefix string table to decode against
                && value != null && value.length() > 1
                && value.charAt(0) == '\001') {
                short code = (short)value.charAt(1);
                String pf = source.nameFor(code);
                if (pf == null) {
                    throw new ErrorCodeException(60005);
                }
                StringBuffer decoded = new StringBuffer();
                decoded.append(pf);
                decoded.append(value.substring(2));
                value = decoded.toString();
            }
            return value;
        }

        public final String encodePrefix(String rfcURL, StringIdTable prefix, char[] blacklist) {
            if (rfcURL == null) { return null; } // nothing we can do

            if (prefix == null) { return rfcURL; }

            // Already encoded
            if (0 < rfcURL.length() && rfcURL.charAt(0) == '\001') { return rfcURL; }

            // The prefix ends at the last occurrence of the first separator found
            String mxPrefix = null;
            // Separators are tried in blacklist order, and the first one present cuts at its last
            // occurrence. For "a/b/c" with '/', the prefix is "a/b" and the kept rest is "/c".
            // With no match the URL is returned unchanged.
            for (int cx = 0; cx < blacklist.length; cx++) {
                int ox = rfcURL.lastIndexOf(blacklist[cx]);
                if (ox >= 0) {
                    mxPrefix = rfcURL.substring(0, ox);
                    new StringBuffer().append( "prefix=").append( mxPrefix);
                    break;
                }
            }

            if(prefix != null && mxPrefix != null) {
                rfcURL = encodePrefixed(rfcURL, mxPrefix, prefix);
            }
            
            return rfcURL;
        }

        
    }
