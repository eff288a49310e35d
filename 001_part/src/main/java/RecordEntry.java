/**
 * The piece held by a type-3 Node; the part reads nothing from it.
 */
public final class RecordEntry
{
}
