/**
 * The first half of a ScreenPair; the part reads nothing from it.
 */
public final class Frame2
{
}
