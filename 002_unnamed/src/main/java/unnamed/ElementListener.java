package unnamed;

/**
 * Follows a ResponseParser element by element: the start tag with its code and data, each
 * attribute, then the end of the element.
 */
public interface ElementListener {
    void onBegin(int code, Object data);

    /**
     * The id names the attribute; calls come only between onBegin and onEndState.
     */
    void onAttribute(int id, String value);

    void onEndState();
}
