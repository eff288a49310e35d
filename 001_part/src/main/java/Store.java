/**
 * The handler of a Slots set; the part reads nothing from it.
 */
public final class Store
{
}
