/*
 * Exception whose message joins optional text, source position and cause, leaving out each part
 * that is null.
 */
package unnamed;

public final class PositionedException extends Exception
{
  public PositionedException(String text, PositionSource src, Throwable e)
  {
    super(( ( text == null ) ? "" : text + " " ) +
          ( ( src == null ) ? "" : "(position:" + src.getPosition() + ") " ) +
          ( ( e == null ) ? "" : "caused by: " + e ));
  }

}
