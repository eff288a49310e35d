/**
 * Element type of a Node's handler table; no handler is created in the part.
 */
public final class StateHolder
{
}
