package unnamed;

public final class IndexOrders {
    private IndexOrders() {}

    /**
     * A new array on each call, so callers may change it freely.
     */
    public static int[] getFirstOrder() {
        return new int[]{1, 5, 2, 3, 4};
    }

    public static int[] getSecondOrder() {
        return new int[]{3, 4, 5, 6, 11, 8, 0, 1, 2, 10};
    }
}
