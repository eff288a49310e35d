package unnamed;

/**
 * Code-page table of the binary (WBXML) responses, pages and promotions alike. The reader turns
 * a tag token t of code page p into the code base(p) + t, with baseTag as the base of page 0 and
 * p << 16 for the others, so 65541 is token 5 of page 1. The parsers work on these codes only:
 * the client holds no element or attribute names, so the tag-name table of page 0 and the list of
 * attribute names are empty.
 */
public final class ParseHandler {
    /**
     * Page 0 codes equal their tokens, so token 5 on page 0 is code 5.
     */
    public final int baseTag = 0;
    private final String[] attributeNames = new String[0];

    /** Tag names of code page 0, indexed by token - 5. */
    public static String[] createDictionary() {
        return new String[0];
    }

    public final int getEntryCount() {
        // Always 0 because the attribute list is empty, so getEntry throws for any index.
        return attributeNames.length;
    }

    public final String getEntry(int index) {
        return attributeNames[index];
    }
}
