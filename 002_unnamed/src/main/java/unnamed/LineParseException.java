package unnamed;

/** Holds information about a parse error. */
public final class LineParseException extends Exception {
    private String text;
    private int line;

    public LineParseException(String text, int line) {
        this.text = text;
        this.line = line;
    }

    /**
     * The line and text are formatted together, for example "Line 3: bad token."
     */
    public final String getMessage() {
        StringBuffer str = new StringBuffer();
        str.append("Line ");
        str.append(line);
        str.append(": ");
        str.append(text);
        str.append(".");
        return str.toString();
    }

    public final String toString() {
        return getMessage();
    }
}
