package unnamed;

/**
 * Marker of the library record store service held in cache slot 2.
 */
public interface RecordSource extends Toggle {
}
