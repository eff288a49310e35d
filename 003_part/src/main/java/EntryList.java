/**
 * Keeps a doubly linked list of ListNode entries, each carrying a value and a color, with head,
 * tail and size kept in step by add and move. add appends at the tail, get reaches a node by
 * clamped position, and the static move unlinks a node from one list and links it into another at
 * a chosen position. The contains methods walk from the head and leave the position of the match
 * in index, which callers read after a true result; containsPair also leaves an insertion point.
 * Every node entering through add or move gets the list's kind through setLocation, and renumber
 * and refresh push positions and updates back into the nodes.
 */
final class EntryList implements ScreenMetrics {

    public ListNode tail;

    public ListNode head;
    /**
     * Passed to setLocation for every node added or moved in, and to updatePosition in refresh;
     * kind 4 makes refresh touch only the head.
     */
    public int kind;
    public Listener owner;
    int size;
    public int index;

    public EntryList() {
    }

    public final int size() {
        return size;
    }

    /**
     * The node's location is set from kind before it is linked in; size grows by one per call.
     */
    public final void add(int value, int color) {
        ListNode node;
        (node = new ListNode()).value = value;
        node.color = color;
        node.setLocation(this.kind);
        if (node == null) {
            return;
        }

        if (this.head != null) {
            node.prev = this.tail;
            this.tail.next = node;
            this.tail = node;
        } else {
            this.tail = node;
            this.head = node;
            node.next = null;
            node.prev = null;
        }

        ++this.size;
    }

    /**
     * Positions are clamped rather than rejected: on a 5-node list, get(-3) returns the head,
     * get(9) the tail, and get(2) follows two next links. Returns null only when size is 0.
     */
    public final ListNode get(int position) {
        if (this.size == 0) {
            return null;
        }

        if (position <= 0) {
            return this.head;
        }

        if (position >= this.size) {
            return this.tail;
        }

        ListNode node = this.head;
        int remaining = position;
        while (true) {
            if (remaining <= 0) {
                return node;
            }

            node = node.next;
            --remaining;
        }
    }

    /**
     * srcIndex is clamped the same way through get, so any index picks some node; a source of size
     * 0 leaves both lists unchanged.
     */
    public static void move(EntryList src, int srcIndex, EntryList dst, int dstIndex) {
        ListNode node;
        if ((node = src.get(srcIndex)) == null) {
            return;
        }

        // Every unlink branch leaves node.prev and node.next null, which the empty-destination
        // case below relies on.
        if (node.prev == null) {
            if (node.next == null) {
                src.head = null;
                src.tail = null;
            } else {
                src.head = node.next;
                node.next.prev = null;
                node.next = null;
            }
        } else if (node.next == null) {
            node.prev.next = null;
            src.tail = node.prev;
            node.prev = null;
        } else {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            node.prev = null;
            node.next = null;
        }

        --src.size;
        node.setLocation(dst.kind);
        // An empty destination takes the node as both head and tail, whatever dstIndex is.
        if (dst.size == 0) {
            dst.head = node;
            dst.tail = node;
        } else if (dstIndex <= 0) {
            node.next = dst.head;
            dst.head.prev = node;
            dst.head = node;
        } else if (dstIndex >= dst.size) {
            node.prev = dst.tail;
            dst.tail.next = node;
            dst.tail = node;
        } else {
            // A dstIndex k between 1 and size-1 lands at position k: before walks k-1 links, so k
            // = 2 stops at position 1 and the node goes in right after it.
            ListNode before = dst.head;
            int i = dstIndex;
            while (i > 1) {
                before = before.next;
                --i;
            }

            ListNode after = before.next;
            node.prev = before;
            before.next = node;
            node.next = after;
            after.prev = node;
        }

        // Both lists are renumbered because removal and insertion shift the positions of later
        // nodes.
        ++dst.size;
        src.renumber();
        dst.renumber();
    }

    /**
     * Matches on value, and with bActiveCheck also needs active above 0. After a miss, index
     * equals the number of nodes walked.
     */
    public final boolean containsIdA(int idA, int reserved, boolean bActiveCheck) {
        if (this.size < 0) {
            return false;
        }

        ListNode node = this.get(0);
        this.index = 0;
        while (node != null) {
            if (bActiveCheck) {
                if (node.value == idA && node.active > 0) {
                    return true;
                }
            } else if (node.value == idA) {
                return true;
            }

            this.index++;
            node = node.next;
        }

        ListNode other = this.head;
        this.index = 0;

        while (other != null && this.index < 0) {
            if (bActiveCheck) {
                if (other.value == idA && other.active > 0) {
                    return true;
                }
            } else if (other.value == idA) {
                return true;
            }

            ++this.index;
            other = other.next;
        }
        return false;
    }

    /**
     * Same search as containsIdA, but it matches color instead of value.
     */
    public final boolean containsIdB(int idB, int reserved, boolean bActiveCheck) {
        if (this.size < 0) {
            return false;
        }

        ListNode node = this.get(0);
        this.index = 0;
        while (node != null) {
            if (bActiveCheck) {
                if (node.color == idB && node.active > 0) {
                    return true;
                }
            } else if (node.color == idB) {
                return true;
            }

            this.index++;
            node = node.next;
        }

        ListNode other = this.head;
        this.index = 0;

        while (other != null && this.index < 0) {
            if (bActiveCheck) {
                if (other.color == idB && other.active > 0) {
                    return true;
                }
            } else if (other.color == idB) {
                return true;
            }

            ++this.index;
            other = other.next;
        }
        return false;
    }

    /**
     * Always applies the active test whatever bActiveCheck says, and also needs value of at most
     * 9.
     */
    public final boolean containsActive(int idB, int reserved, boolean bActiveCheck) {
        if (this.size < 0) {
            return false;
        }

        ListNode node = this.get(0);
        this.index = 0;
        while (node != null) {
            if (node.color == idB && node.value <= 9 && node.active > 0) {
                return true;
            }

            ++this.index;
            node = node.next;
        }

        ListNode other = this.head;
        this.index = 0;
        while (other != null && this.index < 0) {
            if (other.color == idB && other.value <= 9 && other.active > 0) {
                return true;
            }

            ++this.index;
            other = other.next;
        }
        return false;
    }

    // 정렬된 목록을 검색하며, 찾지 못하면 index에 삽입할 위치가 남음
    public final boolean containsPair(int value, int color) {
        this.index = -1;
        for (ListNode node = this.head; node != null; node = node.next) {
            ++this.index;
            if (node.value == value && node.color == color) {
                return true;
            }
            // The list order this relies on is color ascending and, within one color, value
            // descending. Example on (5,1),(3,1),(7,2): searching (4,1) stops at (3,1) with index
            // 1, where (4,1) belongs.
            if (node.color > color || node.color == color && node.value < value) {
                return false;
            }
        }
        ++this.index;
        return false;
    }

    /**
     * Writes 0-based positions starting from the head; move calls it after relinking so the stored
     * positions match the links.
     */
    public final void renumber() {
        ListNode node = this.head;
        int position = 0;
        while (node != null) {
            node.position = position;
            node = node.next;
            ++position;
        }
    }

    /**
     * For kind 4 only the head is updated, and without checking needsUpdate; other kinds update
     * just the nodes flagged needsUpdate, always calling updatePosition before update.
     */
    public final void refresh() {
        ListNode node;
        if ((node = this.head) == null) {
            return;
        }

        if (this.kind == 4) {
            node.updatePosition(this.kind, -1, -1);
            node.update();
            return;
        }

        while (node != null) {
            if (node.needsUpdate) {
                node.updatePosition(this.kind, -1, -1);
                node.update();
            }

            node = node.next;
        }
    }
}
