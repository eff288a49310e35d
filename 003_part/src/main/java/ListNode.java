/**
 * A card in an EntryList: its value (0 to 9 for number cards) and color, the links of its list,
 * its index there (set by EntryList.renumber) and where it is drawn. A card that changed lists
 * needs its place updated; the game's screens, which would give each list kind its place on the
 * screen, are not in the code, so a card keeps its place unless updatePosition is given one.
 */
final class ListNode {

    int value;
    int color;
    int active;
    int position;
    ListNode prev;
    ListNode next;
    /**
     * Set by setLocation and cleared by update; updatePosition leaves it alone.
     */
    boolean needsUpdate;

    /** The kind of the list holding this card. */
    int location;
    int x;
    int y;

    public ListNode() {
    }

    void setLocation(int kind) {
        location = kind;
        needsUpdate = true;
    }

    /** Sets where the card goes in a list of that kind; a coordinate of -1 keeps the current one. */
    void updatePosition(int kind, int x, int y) {
        // Unlike setLocation, this sets the kind without marking the card for an update.
        location = kind;
        // -1 means "keep", so a card can never be placed at coordinate -1.
        if (x != -1) {
            this.x = x;
        }
        if (y != -1) {
            this.y = y;
        }
    }

    /** The card is in its place: it needs no update until it changes lists again. */
    void update() {
        needsUpdate = false;
    }
}
