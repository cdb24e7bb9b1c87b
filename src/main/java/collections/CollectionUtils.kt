/*
 * Copies a collection's elements into an array by walking its iterator rather than trusting size
 * alone, so a collection that grows or shrinks during the walk still gives exactly the elements
 * seen. toArray returns an Object-typed array, while toArrayInto fills the caller's array when it
 * fits and otherwise a new array with the same element type. Both grow a full array by the same
 * rule.
 */
package collections

import java.util.Arrays

/**
 * Shared zero-length result for empty input, so an empty collection allocates nothing.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

/**
 * Copy the collection of objects to an array.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY

    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY

    var os = arrayOfNulls<Any?>(size)
    var index = 0
    while (true) {
        os[index] = iterator.next()
        index++
        if (index >= os.size) {
            if (!iterator.hasNext()) {
                return os
            }

            // The collection grew while iterating; enlarge by about half
            var newSize = index * 3 + 1 ushr 1
            // A result not above index means the sum wrapped, so the size is pinned at the cap, or
            // OutOfMemoryError is thrown once index already sits there.
            if (newSize <= index) {
                if (index >= 2147483645) {
                    throw OutOfMemoryError()
                }

                newSize = 2147483645
            }

            os = Arrays.copyOf(os, newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than reported: trim to the actual count
            return Arrays.copyOf(os, index)
        }
    }
}

fun toArrayInto(collection: Collection<*>, os: Array<Any?>): Array<Any?> {
    var result = os
    val size = collection.size
    // An empty result still nulls the first slot of a non-empty caller array, so a reader scanning
    // up to the first null finds no elements.
    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    // A caller array that is too small is replaced by a new one with the same runtime component
    // type.
    var os1 = if (size <= result.size) result else {
        @Suppress("UNCHECKED_CAST") (java.lang.reflect.Array.newInstance(
                result.javaClass.componentType, size) as Array<Any?>)
    }

    var index = 0
    while (true) {
        os1[index] = iterator.next()
        index++
        if (index >= os1.size) {
            // The array is full
            if (!iterator.hasNext()) {
                return os1
            } else {
                var newSize = index * 3 + 1 ushr 1
                if (newSize <= index) {
                    if (index >= 2147483645) {
                        throw OutOfMemoryError()
                    }

                    newSize = 2147483645
                }

                os1 = Arrays.copyOf(os1, newSize)
            }
        } else if (!iterator.hasNext()) {
            // This identity holds only while the caller's array is still in use and has never been
            // regrown.
            if (os1 === result) {
                // The caller's array had spare room: mark the end with null
                result[index] = null
                return result
            }

            return Arrays.copyOf(os1, index)
        }
    }
}
