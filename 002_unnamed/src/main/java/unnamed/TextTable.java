/*
 * Defines keyed lookup with a fallback flag, key enumeration, key selection and closing.
 */
package unnamed;

public interface TextTable {
    Object get(int key, boolean fallback);

    IntEnumeration getReader();

    void select(int key);

    void close();
}
