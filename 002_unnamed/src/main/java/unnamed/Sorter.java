/*
 * Sorts object vectors, int lists and plain arrays in place with a recursive merge sort whose
 * merge step shifts elements instead of using a buffer. The list forms sort only the first count
 * or size entries, and an empty or one-element range returns at once.
 */
package unnamed;

public final class Sorter {
   private Sorter() {
   }

   public static void sortList(ObjectVector v, ObjectComparator comparator) {
      sortRange(v.elements, 0, v.count - 1, comparator);
   }

   public static void sortIntList(IntList v) {
      sortRange(v.data, 0, v.size - 1);
   }

   public static void sortObjects(Object[] a, ObjectComparator comparator) {
      sortRange(a, 0, a.length - 1, comparator);
   }

   public static void sort(int[] a) {
      sortRange(a, 0, a.length - 1);
   }

   // merge sort with an in-place merge
   private static void sortRange(int[] a, int i, int j) {
      if (i < j) {
         int k = (i + j) / 2;
         sortRange(a, i, k);
         sortRange(a, k + 1, j);

         int p = k;
         int r = k + 1;
         while (i <= p && r <= j) {
            if (a[i] < a[r]) {
               ++i;
            } else {
               int t = a[r];

               for(int q = r - 1; q >= i; --q) {
                  a[q + 1] = a[q];
               }

               a[i] = t;
               ++i;
               ++p;
               ++r;
            }
         }

      }
   }

   /**
    * Same merge as the int version, with the comparator's result replacing the < test; an element
    * from the right half moves ahead only when compare is not negative.
    */
   private static void sortRange(Object[] a, int i, int j, ObjectComparator comparator) {
      if (i < j) {
         int k = (i + j) / 2;
         sortRange(a, i, k, comparator);
         sortRange(a, k + 1, j, comparator);

         int p = k;
         int r = k + 1;
         while (i <= p && r <= j) {
            if (comparator.compare(a[i], a[r]) < 0) {
               ++i;
            } else {
               Object t = a[r];

               for(int q = r - 1; q >= i; --q) {
                  a[q + 1] = a[q];
               }

               a[i] = t;
               ++i;
               ++p;
               ++r;
            }
         }

      }
   }
}
