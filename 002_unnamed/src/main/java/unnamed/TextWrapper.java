package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
    private TextWrapper() {
    }

    public static String[] wrapText(String text, Font font, int width)
    {
        int length;

        if ((text == null) || ((length = text.length()) == 0) || (width == 0))
        {
            return StringUtils.EMPTY_STRINGS;
        }

        ObjectVector lines = new ObjectVector();

        for (int start = 0, eol = indexOfLineBreak(text, start); start < length; start = eol + 1, eol = indexOfLineBreak(text, start))
        {
            String line = text.substring(start, eol);
            int lineLength = line.length();

            int segmentStart = 0;
            while (segmentStart < lineLength)
            {
                segmentStart = skipSpaces(line, segmentStart);

                // Don't add an empty segment for strings with only spaces.
                if (segmentStart == lineLength)
                {
                    break;
                }

                // Try to read the maximal number of sub-string of the line that fits within the given width.
                int segmentLength = fitWidth(width, font, line, segmentStart);

                lines.add(line.substring(segmentStart, segmentStart + segmentLength));
                segmentStart = segmentStart + Math.max(segmentLength, 1);
            }

            if (lineLength == 0)
            {
                lines.add("");
            }
        }

        return StringUtils.toStringArray(lines);
    }

    public static String[] wrapTextLines(String text, Font font, int width)
    {
        int length;

        if ((text == null) || ((length = text.length()) == 0) || (width == 0))
        {
            return StringUtils.EMPTY_STRINGS;
        }

        ObjectVector lines = new ObjectVector();

        for (int start = 0, eol = indexOfLineBreak(text, start); start < length; start = eol + 1, eol = indexOfLineBreak(text, start))
        {
            String line = text.substring(start, eol);
            wrapLine(line, font, width, lines);
        }

        return StringUtils.toStringArray(lines);
    }

    private static void wrapLine(String line, Font font, int width, ObjectVector lines)
    {
        int len, end;

        if ((len = line.length()) == 0)
        {
            lines.add("");
            return;
        }

        int start = skipSpaces(line, 0);

        if (start == len)
        {
            // A line of only spaces yields a single empty line.
            lines.add("");
            return;
        }

        int count;
        end = start + (count = fitWidth(width, font, line, start));

        if (count == len - start)
        {
            lines.add(line.substring(start, start + trailingSpaceCount(line, start, end)));
            return;
        }

        while (start < len)
        {
            end = skipSpaces(line, start);
            if (end == len)
                break;

            count = fitWidth(width, font, line, end);
            if (count == len - end)
            {
                lines.add(line.substring(end, end + trailingSpaceCount(line, end, end + count)));
                break;
            }

            count = findBreakPoint(line, end, end + count);
            count = trailingSpaceCount(line, end, end + count);

            lines.add(line.substring(end, end + Math.max(count, 1)));
            start = end + Math.max(count, 1);
        }
    }

    /**
     * Find the most appropriate position to break the specified text.
     *
     * @param text
     *            String to break.
     * @param from
     *            Index of the first character of this segment.
     * @param to
     *            End index of the segment that fits within the maximum width.
     * @return Returns the length from <code>from</code> to the last position where the break table allows a break,
     *         or <code>to - from</code> if there is none.
     */
    private static int findBreakPoint(String text, int from, int to)
    {
        int length = text.length();

        int i = to;
        for (; i > from; i--)
        {
            char previousCharacter = text.charAt(i - 1);

            char nextCharacter = (i == length) ? ' ' : text.charAt(i);

            boolean canBreak = breakTable[charClass(previousCharacter)][charClass(nextCharacter)];
            if (canBreak)
            {
                break;
            }
        }
        // If we go to the beginning of the segment, we just break on the last position.
        return (i > from) ? i - from : to - from;
    }

    private static int indexOfLineBreak(String text, int index)
    {
        int length = text.length();

        int breakIndex = index;
        while (breakIndex < length)
        {
            switch(text.charAt(breakIndex))
            {
            case '\n':
            case '\r':
            case '\u2028': // line separator
            case '\u2029': // paragraph separator
                return breakIndex;
            default:
            }

            ++breakIndex;
        }

        return breakIndex;
    }

    private static int skipSpaces(String text, int index)
    {
        int length = text.length();

        int segmentStart = index;
        while (segmentStart < length)
        {
            char character = text.charAt(segmentStart);
            if (!isSpaceChar(character))
            {
                break;
            }
            ++segmentStart;
        }

        return segmentStart;
    }

    private static int trailingSpaceCount(String text, int from, int to)
    {
        int start = to;
        while (--start >= from)
        {
            if (!isSpaceChar(text.charAt(start)))
            {
                break;
            }
        }

        return 1 + start - from;
    }

    /**
     * @param c Character to test
     * @return Returns <code>true</code> if the character should be ignored for line break determination.
     */
    private static boolean isSpaceChar(char c)
    {
        switch (c)
        {
        case '\u0008': // backspace
        case '\u0009': // tab
        case '\u0020': // space
        case '\u2000': // en quad
        case '\u2001': // em quad
        case '\u2002': // en space
        case '\u2003': // em space
        case '\u2004': // three-per-em space
        case '\u2005': // four-per-em space
        case '\u2006': // six-per-em space
        case '\u2008': // punctuation space
        case '\u2009': // thin space
        case '\u200A': // hair space
        case '\u200B': // zero width space
        case '\u3000': // ideographic space
        case '\u200E': // left-to-right marker
        case '\u200F': // right-to-left marker
        case '\u202A': // left-to-right embedding
        case '\u202B': // right-to-left embedding
        case '\u202C': // pop directional formatting
        case '\u202D': // left-to-right override
        case '\u202E': // right-to-left override
            return true;
        default:
            return false;
        }
    }

    /**
     * Find a character class for a character used to determine wrap point on line breaks.
     *
     * @param c Character to test
     * @return Returns the character class:
     *              0 : space, insignificant character,
     *              1 : any other character,
     *              2 : character that allows a line break after it,
     *              3 : character that allows a line break before it,
     */
    private static int charClass(char c)
    {
        switch (c)
        {
        case '\u0008': // backspace
        case '\u0009': // tab
        case '\u0020': // space
        case '\u2000': // en quad
        case '\u2001': // em quad
        case '\u2002': // en space
        case '\u2003': // em space
        case '\u2004': // three-per-em space
        case '\u2005': // four-per-em space
        case '\u2006': // six-per-em space
        case '\u2008': // punctuation space
        case '\u2009': // thin space
        case '\u200A': // hair space
        case '\u200B': // zero width space
        case '\u3000': // ideographic space
        case '\u200E': // left-to-right marker
        case '\u200F': // right-to-left marker
        case '\u202A': // left-to-right embedding
        case '\u202B': // right-to-left embedding
        case '\u202C': // pop directional formatting
        case '\u202D': // left-to-right override
        case '\u202E': // right-to-left override
            return 0;
        case '(':  // left parenthesis
        case '<':  // less-than-sign
        case '[':  // left square bracket
        case '{':  // left curly bracket
            return 3;
        case '!':  // exclamation mark
        case '\u00AD': // soft hyphen
        case '&':  // ampersand
        case ')':  // right parenthesis
        case '*':  // asterisk
        case '+':  // plus-sign
        case ',':  // comma
        case '-':  // hyphen-minus
        case '\u058a': // armenian hyphen
        case '\u2010': // hyphen
        case '\u2012': // figure dash
        case '\u2013': // en dash
        case '\u2014': // em dash
        case '.':  // full stop
        case '/':  // solitus
        case ':':  // colon
        case ';':  // semi-colon
        case '=':  // equals-sign
        case '>':  // greater-than-sign
        case '?':  // question mark
        case '\\': // reverse solidus
        case ']':  // right square bracket
        case '_':  // low line
        case '|':  // vertical line
        case '}':  // right curly bracket
        case '~':  // tilde
            return 2;
        default:
            return 1;
        }
    }

    /** breakTable[previous class][next class] is true where a line break is allowed between the two characters. */
    private static boolean[][] breakTable = new boolean[4][4];

    static
    {
        breakTable[0][0] = true;
        breakTable[0][1] = true;
        breakTable[0][2] = true;
        breakTable[0][3] = true;

        breakTable[1][0] = true;
        breakTable[1][1] = false;
        breakTable[1][2] = false;
        breakTable[1][3] = true;

        breakTable[2][0] = true;
        breakTable[2][1] = true;
        breakTable[2][2] = true;
        breakTable[2][3] = true;

        breakTable[3][0] = true;
        breakTable[3][1] = false;
        breakTable[3][2] = false;
        breakTable[3][3] = true;
    }

    public static int fitWidth(int width, Font font, String s, int offset) {
		int fitWidth;
		int length;
		int start;

		if ((length = s.length()) == 0)
			return 0;

		if (font.substringWidth(s, offset, length - offset) <= width)
			return length - offset;

		start = offset;
		fitWidth = width;

		int half = Math.max(length >> 1, start);
		
		while (start < length) {
            int charWidth;

            if ((charWidth = font.substringWidth(s, offset, half - offset)) > fitWidth) {
                length = half - 1;
            } else if (charWidth < fitWidth) {
                start = half;
            } else {
            	break;
            }
            if (start >= length) {
                half = length;
                break;
            }

            half = ((start + length) >> 1) + 1;
        }
		
		return half - offset;
	}
}
