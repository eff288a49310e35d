/*
 * Wraps one raw configuration string with a type code and converts it on demand to byte, int, long
 * or boolean. Each converter treats a null or unparsable string the same way: the object-returning
 * ones give null and the primitive ones give the caller's default.
 */
package unnamed;

public final class ConfigValue {
  public String value;
  public int type;

  public ConfigValue(String name, String value, int type) {
    this.value = value;
    this.type = type;
  }

  public final Byte asByte() {
    if (value != null) {
      try {
        return new Byte(Byte.parseByte(value));
      } catch (NumberFormatException e) {
      }
    }
    return null;
  }

  public final Integer asInteger() {
    if (value != null) {
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException e) {
      }
    }
    return null;
  }

  public final int getInt(int defaultValue) {
    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
      }
    }
    return defaultValue;
  }

  public final long getLong(long defaultValue) {
    if (value != null) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
      }
    }
    return defaultValue;
  }

  public final boolean getBoolean(boolean defaultValue) {
    // Only the exact strings true/1 and false/0 are recognised, so "TRUE" or " 1" falls through to
    // the default.
    if ("true".equals(value) || "1".equals(value)) {
      return true;
    }
    if ("false".equals(value) || "0".equals(value)) {
      return false;
    }
    return defaultValue;
  }
}
