/**
 * Base of the data records held by a ScreenPair; it holds nothing itself.
 */
public abstract class Reference
{
}
