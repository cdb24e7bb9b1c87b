/*
 * Static helpers for primitive arrays: binary search over a sorted prefix of an int or long array,
 * null-aware equality, and rounding of array sizes up to a fixed series of capacities.
 */
package util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Searches only the first array_length elements, which must be sorted ascending; a duplicate
     * value may match at any of its indexes. E.g. [2, 5, 9] searched for 6 ends with low 2 and
     * returns ~2 = -3, and a length of 0 returns -1.
     */
    public static final int binarySearchInt(int[] array, int array_length, int search_value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int low = 0;
        int high = array_length - 1;
        while (low <= high) {
            // Unsigned shift keeps the midpoint correct even when low + high overflows int.
            int middle = (low + high) >>> 1;
            int value = array[middle];
            if (value < search_value) {
                low = middle + 1;
            } else if (value > search_value) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        // Not found: the insertion point, encoded as its bitwise complement
        return ~low;
    }

    public static final int binarySearchLong(long[] array, int array_length, long search_value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int low = 0;
        int high = array_length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            long value = array[middle];
            if (value < search_value) {
                low = middle + 1;
            } else if (value > search_value) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        // Not found: the insertion point, encoded as its bitwise complement
        return ~low;
    }

    /**
     * True when both are null, otherwise a.equals(b).
     */
    public static final boolean objectsEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    /**
     * E.g. 100 moves past 4, 20 and 52 and returns 116; any value up to 4, zero and negatives
     * included, returns 4.
     */
    public static final int idealByteArraySize(int needed) {
        // Smallest power of two minus 12 that holds the requested size
        for (int i = 4; i < 32; i++) {
            int j = (1 << i) - 12;
            if (needed <= j) {
                return j;
            }
        }
        return needed;
    }

    public static final int idealIntArraySize(int need) {
        // Rounds in bytes: 25 ints are 100 bytes, rounded to 116, giving 29.
        return idealByteArraySize(need * 4) / 4;
    }

    public static final int idealLongArraySize(int need) {
        return idealByteArraySize(need * 8) / 8;
    }
}
