/*
 * Unchecked exception base whose subclasses report an integer error code, with optional details.
 */
package unnamed;

public abstract class RuntimeFault extends RuntimeException {
  public String[] errorDetails;

  public RuntimeFault() {
  }

  public RuntimeFault(String message) {
    super(message);
  }

  public abstract int getErrorCode();
}
