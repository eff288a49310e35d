/*
 * Filters RMS records on a single string field. Each candidate is decoded through a copy of the
 * template reader and that field is compared with the pattern. Case-insensitive matching accepts
 * any substring occurrence of the pattern, lowercased once in the constructor. Case-sensitive
 * matching requires the whole field to equal the pattern.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class RecordMatcher implements RecordFilter {
    private String needle;

    private int fieldIndex;

    private RecordEntry2 reader;

    private boolean caseSensitive;

    public RecordMatcher(String pattern, int field, boolean caseSensitive, RecordEntry2 reader) {
        if(caseSensitive)
            needle = pattern;
        else
            needle = pattern.toLowerCase();
        fieldIndex = field;
        this.caseSensitive = caseSensitive;
        this.reader = reader;
    }

    public final boolean matches(byte candidate[]) {
        // Each call decodes into the result of reader.copy() rather than into reader. A null field
        // never matches.
        RecordEntry2 copy = reader.copy();
        copy.fromBytes(candidate, -1);
        String value = (String)copy.getField(fieldIndex);
        (new StringBuffer()).append("compare ").append(needle).append(" ").append(value);
        if(value == null)
            return false;
        if(!caseSensitive && value.toLowerCase().indexOf(needle) >= 0)
            return true;
        return value.equals(needle);
    }
}
