/**
 * Base of the byte readers; ResourceReader keeps its own stream and buffer fields.
 */
public abstract class Stream
{
}
