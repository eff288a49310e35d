/*
 * Orders RecordEntry2 objects by one field through compareField, negating the result when reverse
 * is set to get descending order.
 */
package unnamed;

public final class FieldComparator implements ObjectComparator {
    private int field;
    private boolean reverse;

    public FieldComparator(int field, boolean reverse) {
        this.field = field;
        this.reverse = reverse;
    }

    public final int compare(Object a, Object b) {
        int result = ((RecordEntry2)a).compareField((RecordEntry2)b, field);
        return reverse ? -result : result;
    }
}
