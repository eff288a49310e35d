/*
 * A RuntimeException subtype with no state or constructors of its own.
 */
package unnamed;

public final class FatalRuntimeException extends RuntimeException{
}
