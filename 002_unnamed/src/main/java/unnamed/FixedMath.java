/*
 * Static integer helpers; multiply and divide widen to long first, so the product or shifted
 * dividend does not overflow 32 bits.
 */
package unnamed;

/* 16.16 fixed-point arithmetic. */
public final class FixedMath {
  private FixedMath() {
  }

  public static int toFixed(int value) {
    return value << 16;
  }

  public static int toInt(int value) {
    return value >> 16;
  }

  public static int multiply(int a, int b) {
    return (int) (((long) a * b) >> 16);
  }

  public static int divide(int a, int b) {
    return (int) ((((long) a) << 16) / b);
  }
}
