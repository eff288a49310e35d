package unnamed;

/**
 * Extension interface of Toggle.
 */
public interface Renderable extends Toggle
{
}
