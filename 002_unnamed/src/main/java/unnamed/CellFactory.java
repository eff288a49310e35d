/*
 * Record type whose copy method returns a new CellFactory, carrying no state over.
 */
package unnamed;

public final class CellFactory extends BinaryRecord {
    public final RecordEntry2 copy() {
        return new CellFactory();
    }
}
