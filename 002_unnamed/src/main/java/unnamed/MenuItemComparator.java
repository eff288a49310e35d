package unnamed;

/**
 * Orders menu items by ascending priority, so the most important command (the lowest value, as
 * with lcdui commands) comes first and exit (priority 1) last.
 */
public final class MenuItemComparator implements ObjectComparator {
    public static final ObjectComparator INSTANCE = new MenuItemComparator();

    private MenuItemComparator() {
    }

    public final int compare(Object first, Object second) {
        int a = ((MenuItem) first).priority;
        int b = ((MenuItem) second).priority;
        // Compares instead of subtracting, so extreme priorities can't overflow into the wrong
        // sign.
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
