package unnamed;

/**
 * Splits a text at each occurrence of a delimiter string. Adjacent delimiters give an empty
 * token; after the last token nextToken returns null.
 */
public final class DelimitedTokenizer {
    private final String text;
    private final String delimiter;
    /**
     * Start of the next token; -1 once the text is used up.
     */
    private int position;

    public DelimitedTokenizer(String text, String delimiter) {
        this.text = text;
        this.delimiter = delimiter;
        this.position = 0;
    }

    public final String nextToken() {
        if (position < 0) {
            return null;
        }
        // The delimiter must not be empty, since an empty one matches at position every time and
        // gives empty tokens without end.
        int end = text.indexOf(delimiter, position);
        String token;
        if (end < 0) {
            // A text that ends with the delimiter gives a final empty token: "a,b," gives "a", "b"
            // and "". An empty text gives one empty token.
            token = text.substring(position);
            position = -1;
        } else {
            token = text.substring(position, end);
            position = end + delimiter.length();
        }
        return token;
    }
}
