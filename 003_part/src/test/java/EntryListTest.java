/*
 * Checks EntryList through its visible effects. Moving a card between lists renumbers both lists
 * and marks the moved card for placing. get and move clamp out-of-range positions. The searches
 * leave in index either the match or the place a missing card would go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the card list, EntryList over ListNode. */
public class EntryListTest {

    private static EntryList list(int kind, int[] valueColorPairs) {
        EntryList list = new EntryList();
        list.kind = kind;
        for (int i = 0; i < valueColorPairs.length; i += 2) {
            list.add(valueColorPairs[i], valueColorPairs[i + 1]);
        }
        return list;
    }

    /**
     * Prints each card as value@position, walking from head along next, so a broken link or a
     * stale position shows in one string.
     */
    private static String values(EntryList list) {
        StringBuffer s = new StringBuffer();
        for (ListNode n = list.head; n != null; n = n.next) {
            s.append(n.value).append('@').append(n.position).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void aMovedCardJoinsTheOtherListRenumberedAndRefreshPlacesIt() {
        EntryList hand = list(0, new int[] {1, 0, 2, 0, 3, 0});
        EntryList pile = list(4, new int[] {9, 1});
        hand.owner = new Listener();
        hand.refresh();

        // Card 2 leaves index 1 of the hand and becomes the pile's first card; both lists are then
        // renumbered from 0.
        EntryList.move(hand, 1, pile, 0);
        assertEquals("1@0 3@1", values(hand));
        assertEquals("2@0 9@1", values(pile));
        assertEquals(2, hand.size());
        ListNode moved = pile.get(0);
        assertEquals(4, moved.location);
        assertTrue(moved.needsUpdate);
        pile.refresh();
        assertFalse(moved.needsUpdate);
        assertTrue(pile.get(1).needsUpdate); // a pile places its top card only
    }

    @Test
    public void getAndMoveClampPositionsAndAMiddleIndexInsertsThere() {
        EntryList from = list(0, new int[] {1, 0, 2, 0, 3, 0});
        EntryList to = list(1, new int[0]);
        assertNull(to.get(0));
        assertEquals(1, from.get(-5).value);
        assertEquals(3, from.get(9).value);
        assertEquals(2, from.get(1).value);

        // Index 9 takes the last card, 3. Then -1 takes the first card, 1, which index 9 puts at
        // the end of to. The remaining 2 is inserted at index 1, between them.
        EntryList.move(from, 9, to, 0);
        EntryList.move(from, -1, to, 9);
        EntryList.move(from, 0, to, 1);
        assertEquals("3@0 2@1 1@2", values(to));
        assertEquals(0, from.size());
        assertNull(from.head);
        assertNull(from.tail);
    }

    @Test
    public void searchesLeaveTheIndexOfTheMatchOrOfWhereTheCardWouldGo() {
        EntryList list = list(0, new int[] {7, 0, 3, 0, 12, 2, 9, 2}); // color up, value down
        list.get(1).active = 1;
        list.get(2).active = 1;

        assertTrue(list.containsPair(3, 0));
        assertEquals(1, list.index);
        // 5 is missing, so index stays 1: the place between 7 and 3 among the colour 0 cards.
        // Colour 3 is past every card, which gives 4.
        assertFalse(list.containsPair(5, 0));
        assertEquals(1, list.index);
        assertFalse(list.containsPair(1, 3));
        assertEquals(4, list.index);

        // Only the flag differs between these two calls; with false, the search finds the 9 at
        // index 3.
        assertFalse(list.containsIdA(9, 0, true));
        assertTrue(list.containsIdA(9, 0, false));
        assertEquals(3, list.index);
        assertTrue(list.containsIdB(2, 0, true));
        assertEquals(2, list.index);
        assertTrue(list.containsActive(0, 0, false));
        assertEquals(1, list.index);
        assertFalse(list.containsActive(2, 0, false)); // its active card is no number card
    }
}
