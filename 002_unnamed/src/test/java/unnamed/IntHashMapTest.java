package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The library index prune (MediaLibraryStore.pruneEmptyLists) removes entries through the map's
 * cursor while it walks it; each key must come up once and the others must stay.
 */
public class IntHashMapTest {

    @Test
    public void cursorRemovalVisitsEachKeyOnceAndKeepsTheRest() {
        IntHashMap map = new IntHashMap();
        // These keys fill a probe run that wraps around the end of the small table.
        int[] keys = {14, 24, 2, 47, 13};
        // The keys fill a probe run that wraps around the end of the table, which is where removal
        // during a walk can skip or repeat an entry.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], new Integer(keys[i]));
        }
        int visits = 0;
        IntEnumeration cursor = map.newCursor();
        while (cursor.hasMoreElements()) {
            int k = cursor.nextIndex();
            visits++;
            // This removes 14, 24 and 2 while the cursor walks.
            if (k % 2 == 0) {
                cursor.remove();
            }
        }
        // All five keys must be seen exactly once, and only 47 and 13 may remain.
        assertEquals(5, visits);
        assertEquals(2, map.count);
        assertNull(map.getValue2(14));
        assertEquals(new Integer(47), map.getValue2(47));
        assertEquals(new Integer(13), map.getValue2(13));
    }
}
