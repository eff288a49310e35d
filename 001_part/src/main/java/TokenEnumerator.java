/*
 * Splits a string into tokens at delimiter characters and exposes the tokens as an Enumeration.
 * Ordinary delimiters only separate tokens, while extra delimiters are also returned as
 * one-character tokens. returnDelimiters, which the public constructors leave false, would add
 * empty tokens around delimiters. scanToken is the single step the other methods drive: it
 * advances position and atDelimiter and reports whether a token ended there. hasMore and
 * countTokens scan ahead and then restore both fields, while nextToken keeps the advance.
 * tokenCount caches the count and is reset to -1 whenever a setting changes.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TokenEnumerator implements Enumeration
{
    public int position;
    public int length;
    public int maxPosition;
    public String source;
    public String extraDelimiters;
    public String delimiters;
    public boolean returnDelimiters;
    public boolean atDelimiter;
    public char maxDelimiterChar;
    public int tokenCount;
    
    private TokenEnumerator(final String source, final String delimiters, final String extraDelimiters) {
        this(source, delimiters, extraDelimiters, false);
    }
    
    /**
     * The public constructors reach this with returnDelimiters false.
     */
    private TokenEnumerator(final String source, final String delimiters, final String extraDelimiters, final boolean returnDelimiters) {
        this.setDelimiters(delimiters, extraDelimiters);
        this.setSource(source);
        this.setReturnDelimiters(returnDelimiters);
    }
    
    public TokenEnumerator(final String source, final String delimiters, final boolean delimitersAsTokens) {
        // With delimitersAsTokens true, every delimiter becomes an extra delimiter and comes back
        // as its own token. Example: "a,b" with "," gives a and b, or a, "," and b with the flag
        // set.
        this(source, delimitersAsTokens ? null : delimiters, delimitersAsTokens ? delimiters : null);
    }
    
    public TokenEnumerator(final String source, final String delimiters) {
        this(source, delimiters, null);
    }
    
    /**
     * A null source is rejected at once. position -1 means the scan is at the end, so an empty
     * source starts exhausted. tokenCount -1 means no count is cached.
     */
    private void setSource(final String source) {
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
        this.length = source.length();
        this.atDelimiter = false;
        this.position = ((this.length > 0) ? 0 : -1);
        this.maxPosition = 0;
        this.tokenCount = -1;
    }
    
    private void setDelimiters(final String delimiters, final String extraDelimiters) {
        this.delimiters = delimiters;
        this.extraDelimiters = extraDelimiters;
        this.maxPosition = ((this.position != -1) ? this.position : this.length);
        // maxDelimiterChar becomes the largest delimiter character. Many checks compare against it
        // first, so higher characters skip the indexOf search.
        this.maxDelimiterChar = '\0';
        for (int i = 0; i < ((delimiters != null) ? delimiters.length() : 0); ++i) {
            if (this.maxDelimiterChar < delimiters.charAt(i)) {
                this.maxDelimiterChar = delimiters.charAt(i);
            }
        }
        for (int j = 0; j < ((extraDelimiters != null) ? extraDelimiters.length() : 0); ++j) {
            if (this.maxDelimiterChar < extraDelimiters.charAt(j)) {
                this.maxDelimiterChar = extraDelimiters.charAt(j);
            }
        }
        this.tokenCount = -1;
    }
    
    /**
     * A cached count answers at once. Otherwise it steps until a step yields a token or changes
     * neither position nor atDelimiter, then restores both, so the next nextToken starts at the
     * same place.
     */
    private boolean hasMore() {
        if (this.tokenCount == 0) {
            return false;
        }
        if (this.tokenCount > 0) {
            return true;
        }
        final int position = this.position;
        final boolean atDelimiter = this.atDelimiter;
        int lastPosition = this.position;
        boolean lastAtDelimiter = this.atDelimiter;
        for (boolean scanToken = this.scanToken(); this.position != lastPosition || this.atDelimiter != lastAtDelimiter; scanToken = this.scanToken()) {
            if (scanToken) {
                this.position = position;
                this.atDelimiter = atDelimiter;
                return true;
            }
            lastPosition = this.position;
            lastAtDelimiter = this.atDelimiter;
        }
        this.position = position;
        this.atDelimiter = atDelimiter;
        return false;
    }
    
    /**
     * Steps with scanToken and keeps the advance. Each skipped ordinary delimiter moves the start
     * forward. The first step that yields a token returns the text from the start to the new
     * position, or to the end when position became -1. Example: "a,,b" with "," gives "a", then
     * skips both commas and gives "b". NoSuchElementException is thrown when no token is left.
     */
    public final String nextToken() {
        int position = this.position;
        boolean lastAtDelimiter = this.atDelimiter;
        for (boolean scanToken = this.scanToken(); this.position != position || this.atDelimiter != lastAtDelimiter; scanToken = this.scanToken()) {
            if (scanToken) {
                // Lowers a count cached by countTokens, so hasMore stays correct as tokens are
                // taken.
                --this.tokenCount;
                if (this.atDelimiter) {
                    return "";
                }
                return this.source.substring(position, (this.position != -1) ? this.position : this.length);
            }
            else {
                position = this.position;
                lastAtDelimiter = this.atDelimiter;
            }
        }
        throw new NoSuchElementException();
    }
    
    /**
     * Runs the same scan as hasMore to the end and counts the steps that yield a token. It then
     * restores position and atDelimiter and caches the result.
     */
    private int countTokens() {
        if (this.tokenCount >= 0) {
            return this.tokenCount;
        }
        int count = 0;
        final int position = this.position;
        final boolean atDelimiter = this.atDelimiter;
        int lastPosition = this.position;
        boolean lastAtDelimiter = this.atDelimiter;
        for (boolean scanToken = this.scanToken(); this.position != lastPosition || this.atDelimiter != lastAtDelimiter; scanToken = this.scanToken()) {
            if (scanToken) {
                ++count;
            }
            lastPosition = this.position;
            lastAtDelimiter = this.atDelimiter;
        }
        this.position = position;
        this.atDelimiter = atDelimiter;
        return this.tokenCount = count;
    }
    
    /**
     * One scan step. On a delimiter it moves one past it, returning true for an extra delimiter
     * and false for an ordinary one. On any other character it jumps to the next delimiter, or to
     * -1 if there is none, and returns true. A step that changes neither position nor atDelimiter
     * tells every caller the scan has ended.
     */
    private boolean scanToken() {
        // Used only with returnDelimiters: at maxPosition, or at an exhausted end, an empty token
        // is reported by setting atDelimiter, which nextToken turns into an empty string.
        if (this.returnDelimiters && !this.atDelimiter && (this.maxPosition == this.position || (this.position == -1 && this.length == this.maxPosition))) {
            if (this.length == this.maxPosition) {
                this.atDelimiter = true;
                return true;
            }
            final char current = this.source.charAt(this.position);
            if ((current <= this.maxDelimiterChar && this.delimiters != null && this.delimiters.indexOf(current) != -1) || (this.extraDelimiters != null && this.extraDelimiters.indexOf(current) != -1)) {
                this.atDelimiter = true;
                return true;
            }
        }
        if (this.position != -1) {
            final char current = this.source.charAt(this.position);
            // With returnDelimiters, two delimiters in a row yield an empty token between them.
            if (this.returnDelimiters && !this.atDelimiter && this.position > this.maxPosition) {
                final char previous = this.source.charAt(this.position - 1);
                if (current <= this.maxDelimiterChar && previous <= this.maxDelimiterChar && ((this.delimiters != null && this.delimiters.indexOf(current) != -1) || (this.extraDelimiters != null && this.extraDelimiters.indexOf(current) != -1)) && ((this.delimiters != null && this.delimiters.indexOf(previous) != -1) || (this.extraDelimiters != null && this.extraDelimiters.indexOf(previous) != -1))) {
                    this.atDelimiter = true;
                    return true;
                }
            }
            // Worked out before the delimiter test. On the last character the result is -1, so the
            // token runs to the end of the source.
            final int nextDelimiter = (this.position < this.length - 1) ? this.findNextDelimiter(this.position + 1) : -1;
            if (current <= this.maxDelimiterChar && ((this.delimiters != null && this.delimiters.indexOf(current) != -1) || (this.extraDelimiters != null && this.extraDelimiters.indexOf(current) != -1))) {
                if (this.extraDelimiters != null && this.extraDelimiters.indexOf(current) != -1) {
                    // Extra delimiters count as tokens of their own.
                    this.atDelimiter = false;
                    this.position = ((this.position < this.length - 1) ? (this.position + 1) : -1);
                    return true;
                }
                this.atDelimiter = false;
                this.position = ((this.position < this.length - 1) ? (this.position + 1) : -1);
                return false;
            }
            this.position = nextDelimiter;
            this.atDelimiter = false;
            return true;
        }
        else {
            // At the end, a trailing delimiter yields one last empty token when returnDelimiters
            // is set. atDelimiter then stops it from repeating.
            if (this.returnDelimiters && !this.atDelimiter && this.length > 0) {
                final char last = this.source.charAt(this.length - 1);
                if ((last <= this.maxDelimiterChar && this.delimiters != null && this.delimiters.indexOf(last) != -1) || (this.extraDelimiters != null && this.extraDelimiters.indexOf(last) != -1)) {
                    this.atDelimiter = true;
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Returns the first delimiter index at or after index, or -1 if there is none. index must lie
     * inside the source, which is why scanToken calls it only below the last character.
     */
    private int findNextDelimiter(int index) {
        char current;
        while (true) {
            current = this.source.charAt(index);
            if (current <= this.maxDelimiterChar && ((this.delimiters != null && this.delimiters.indexOf(current) != -1) || (this.extraDelimiters != null && this.extraDelimiters.indexOf(current) != -1))) {
                break;
            }
            if (index == this.length - 1) {
                return -1;
            }
            ++index;
        }
        return index;
    }
    
    @Override
    public final boolean hasMoreElements() {
        return this.hasMore();
    }
    
    @Override
    public final Object nextElement() {
        return this.nextToken();
    }
    
    private void setReturnDelimiters(final boolean returnDelimiters) {
        this.tokenCount = -1;
        this.returnDelimiters = returnDelimiters;
    }
    
    /**
     * Sizes the array from countTokens, then fills it with nextToken while hasMore holds. This
     * uses up the enumerator, so the cached count ends at 0.
     */
    public final String[] tokenArray() {
        final String[] array = new String[this.countTokens()];
        int index = 0;
        while (this.hasMore()) {
            array[index] = this.nextToken();
            ++index;
        }
        return array;
    }
}
