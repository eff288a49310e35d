/*
 * Splits a string into key=value pairs separated by a chosen character. Each call to next parses
 * one pair into key and value, and isKey tests the latest pair. Keys are trimmed and lowercased.
 * Values are either plain and trimmed, or double-quoted with backslash escapes. readToken instead
 * returns the trimmed text up to the next separator.
 */
package unnamed;

/**
 * 属性（键值对）解析器，维护一个输入字符串，每次调用 next 方法解析一组属性键值对，当到达输入字符串尾部时返回 false。
 */
public final class PropertyParser {
    /**
     * 源字符串
     */
    private final String text;
    /**
     * 属性之间的分隔符
     */
    private final char separator;

    /**
     * 当前解析位置
     */
    private int position = 0;

    /**
     * 最近一次解析出的键（已转为小写）
     */
    private String key = null;
    /**
     * 最近一次解析出的值，可能为 null
     */
    private String value = null;

    public PropertyParser(String source, char separator) {
        // A null source is treated as empty, so next returns false at once.
        this.text = (source == null) ? "" : source;
        this.separator = separator;
    }

    private void skipWhitespace() {
        String source = text;
        int length = source.length();
        int index = position;
        // Every char at or below 0x20, control characters included, counts as whitespace.
        while (index < length && source.charAt(index) <= 0x20) {
            index++;
        }
        position = index;
    }

    /**
     * Returns the trimmed text up to the next separator and moves past that separator; e.g. " a
     * ;b" with ';' gives "a". With no separator left, it takes the rest of the text.
     */
    public final String readToken() {
        String value;
        int end = text.indexOf(separator, position);
        if (end < 0) {
            value = text.substring(position);
            end = text.length();
        } else {
            value = text.substring(position, end);
            end++;
        }
        position = end;
        return value.trim();
    }

    /**
     * 解析下一组属性。先跳过分隔符与空白，再查找下一组属性名值对，解析其属性名与值
     *
     * @return 如果成功解析出一组属性返回 true，否则（已经到达字符串尾部）返回 false
     */
    public final boolean next() {
        String source = text;
        while (true) {
            // Blank text and runs of separators are skipped, so "a;;b" yields two pairs.
            skipWhitespace();
            if (position == source.length()) {
                return false;
            }
            if (source.charAt(position) != separator) {
                break;
            }
            position++;
        }

        int equalsIndex = text.indexOf('=', position); // 查找下一个等号
        int separatorIndex = text.indexOf(separator, position);
        int end = (separatorIndex >= 0) ? separatorIndex : text.length();

        // An '=' counts only when it comes before the next separator; e.g. "flag; b=1" gives key
        // "flag" with a null value.
        boolean hasValue = equalsIndex >= 0 && equalsIndex < end;

        if (hasValue) {
            end = equalsIndex;
        }

        key = text.substring(position, end).trim().toLowerCase();
        position = end;

        value = hasValue ? readValue() : null;

        return true;
    }

    /**
     * 解析属性值，前置条件：position 为 "=" 所在的位置
     *
     * @return 解析出的属性值，值可能被双引号包裹
     */
    private String readValue() {
        position++; // 跳过等号
        skipWhitespace();

        if (position == text.length()) { // 值为空
            return null;
        }

        char ch = text.charAt(position);

        if (ch == separator) { // 值为空
            position++; // 跳过分隔符
            return null;
        }

        if (ch != '"') { // 不是引号包裹的值
            int end = text.indexOf(separator, position);

            String value;

            if (end < 0) {
                value = text.substring(position);
                position = text.length();
            } else {
                value = text.substring(position, end);
                position = end + 1;
            }

            return value.trim();
        }

        // 要解析的值被一对引号包裹，支持反斜杠转义字符

        position++; // 跳过引号

        int dq = text.indexOf('\\', position); // 查找转义字符
        int sq = text.indexOf('"', position); // 查找结束引号

        // This slow path runs only when a backslash comes before the closing quote, or when there
        // is no closing quote at all. It copies the text char by char and takes the char after
        // each backslash literally, so "a\"b" yields a"b.
        if (dq >= 0 && (sq < 0 || sq >= dq)) {
            // 结束引号之前有转义字符
            StringBuffer sb = new StringBuffer();
            sb.append(text.substring(position, dq)); // 添加尚未处理的部分

            position = dq; // 从第一个转义字符处开始解析
            while (position < text.length()) {
                ch = text.charAt(position++);

                if (ch == '"') { // 遇到双引号结束
                    break;
                }

                if (ch == '\\') { // 转义字符
                    // A backslash as the last char ends the value without being added to it.
                    if (position == text.length()) {
                        break;
                    }
                    ch = text.charAt(position++);
                }

                sb.append(ch);
            }

            return sb.toString();
        } else {
            // Quoted values are not trimmed. position stops right after the closing quote, and
            // next skips the separator that follows.
            String value;
            if (sq >= 0) {
                value = text.substring(position, sq);
                position = sq + 1;
            } else { // 没有结束引号，取到字符串尾部
                value = text.substring(position);
                position = text.length();
            }
            return value;
        }
    }

    /**
     * 判断解析出的键与指定的名称是否相同，另外应保证属性有值。
     * 解析出的键已转为小写，因此传入的名称也应为小写
     *
     * @param name 属性名称
     * @return 属性名称匹配且有值
     */
    public final boolean isKey(String name) {
        return (value != null) && name.equals(key);
    }
}
