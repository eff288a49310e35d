/*
 * A growable list of primitive ints. data holds the elements in positions 0 to size - 1, and both
 * fields are public so callers can read them directly. An empty list shares
 * StringUtils.EMPTY_INTS, and the first add gives it 8 slots, with capacity doubling after that.
 * The iterator is a live view over the list, and shuffle mixes the order and can then break up
 * runs of consecutive values.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Random;

public final class IntList {

  public int[] data;
  public int size = 0;

  public IntList() {
    data = StringUtils.EMPTY_INTS;
  }

  public IntList(final int capacity) {
    data = capacity == 0 ? StringUtils.EMPTY_INTS : new int[capacity];
  }

  private IntList(final IntList list) {
    this(list.data, 0, list.size);
  }

  public IntList(final int[] collection) {
    this(collection, 0, collection.length);
  }

  private IntList(final int[] collection, final int offset, final int length) {
    // A zero length reuses the shared empty array; size is set to length by the same call.
    data = length != 0 ? new int[length] : StringUtils.EMPTY_INTS;
    System.arraycopy(collection, offset, data, 0, size = length);
  }

  private void grow(final int newSize) {
    final int[] newData = new int[newSize];
    System.arraycopy(data, 0, newData, 0, size);
    data = newData;
  }

  public final void add(final int value) {
    int capacity;
    if (size == (capacity = data.length)) {
      // Growth goes 0 to 8, then 8 to 16, and so on.
      grow(capacity == 0 ? 8 : capacity << 1);
    }
    data[size++] = value;
  }

  public final void insert(final int index, final int value) {
    final int n = size;
    if (index < 0 || index > n) {
      throw new IndexOutOfBoundsException();
    }
    int capacity;
    if (n == (capacity = data.length)) {

      grow(capacity == 0 ? 8 : capacity << 1);
    }
    // Shifts the tail one place right; when index equals size, nothing moves.
    System.arraycopy(data, index, data, index + 1, n - index);
    data[index] = value;
    size++;
  }

  public final boolean addAll(final IntEnumeration e) {
    boolean changed = false;
    while (e.hasMoreElements()) {
      add(e.nextIndex());
      changed = true;
    }
    return changed;
  }

  public final int get(final int index) {
    // Only the upper bound is checked; a negative index fails in the array access itself.
    if (index >= size) {
      throw new IndexOutOfBoundsException();
    }
    return data[index];
  }

  public final int set(final int index, final int value) {
    final int previousValue = get(index);
    data[index] = value;
    return previousValue;
  }

  public final int indexOf(final int value) {
    final int n = size;
    final int[] array = data;
    for (int i = 0; i < n; i++) {
      if (value == array[i]) {
        return i;
      }
    }
    return -1;
  }

  public final boolean contains(final int value) {
    return indexOf(value) >= 0;
  }

  public final int removeAt(final int index) {
    final int removed = get(index);
    // Shifts the tail one place left over the removed slot.
    System.arraycopy(data, index + 1, data, index, size - (index + 1));
    size--;
    return removed;
  }

  /**
   * Removes only the first occurrence.
   */
  public final boolean remove2(final int value) {
    final int index = indexOf(value);
    if (index == -1) {
      return false;
    }
    removeAt(index);
    return true;
  }

  public final int[] toArray() {
    final int[] collection = new int[size];
    copyTo(collection);
    return collection;
  }

  private void copyTo(final int[] collection) {
    System.arraycopy(data, 0, collection, 0, size);
  }

  public final IntList copy() {
    return new IntList(this);
  }

  public final boolean isEmpty() {
    return size == 0;
  }

  /**
   * Only the first size elements are compared, so spare capacity does not matter.
   */
  public final boolean equals(final Object o) {
    if (!(o instanceof IntList)) {
      return false;
    }
    int n;
    if ((n = size) != ((IntList) o).size) {
      return false;
    }
    final int[] array = data;
    final int[] array2 = ((IntList) o).data;
    for (int i = 0; i < n; i++) {
      if (array[i] != array2[i]) {
        return false;
      }
    }
    return true;
  }


  public final int hashCode() {
    int n;
    int hash = 1;
    final int[] array = data;
    for (int i = 0; i < (n = size); i++) {
      // The same 31-based fold as java.util.List.hashCode, applied to the int values.
      hash = 31 * hash + array[i];
    }
    return hash;
  }

  public final IntEnumeration iterator() {
    return new IntEnumeration() {
      private int index;
      private final IntList list;

      {
        list = IntList.this;
        index = 0;
      }

      public final boolean hasMoreElements() {
        return index < list.size;
      }

      public final int nextIndex() {
        if (index >= list.size) {
          throw new NoSuchElementException();
        }
        return dataOf(list)[index++];
      }

      public final void remove() {
        // Removes the element last returned and steps back, so the element that moved into its
        // slot is not skipped.
        list.removeAt(--index);
      }
    };
  }

  /**
   * Fisher-Yates shuffle: each step swaps a random slot among the first toShuffle into the last of
   * them. joint 1 is rejected only after the shuffle, and joint 0 or below, or above size, stops
   * after the shuffle.
   */
  public final void shuffle(final Random random, final int joint) {
    int n;
    int toShuffle = n = size;
    while (toShuffle > 1) {
      final int irand = random.nextInt(toShuffle--);
      final int temp = data[irand];
      data[irand] = data[toShuffle];
      data[toShuffle] = temp;
    }
    if (joint == 1) {
      throw new IllegalArgumentException();
    }
    if (joint <= 0 || joint > n) {
      return;
    }
    // break up runs of consecutive values that reach the given length
    int prev = 0;
    for (int curr = 1; curr < n; curr++) {
      if (data[curr] != data[prev] + (curr - prev)) {
        prev = curr;
        continue;
      }
      if (curr - prev + 1 < joint) {
        continue;
      }
      final int temp = data[curr];
      data[curr] = data[prev];
      data[prev] = temp;
      prev = curr;
    }
  }

  public static int[] dataOf(final IntList list) {
    return list.data;
  }
}
