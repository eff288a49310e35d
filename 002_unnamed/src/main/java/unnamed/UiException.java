/*
 * Unchecked UI exception carrying an optional message; the int-only constructor passes a null
 * message.
 */
package unnamed;

public final class UiException extends RuntimeException {

   public UiException(int errorCode) {
      this(0, (String) null);
   }

   public UiException(int errorCode, String message) {
      super(message);
   }

}
