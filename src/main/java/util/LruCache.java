/*
 * Keeps key-value pairs in a LinkedHashMap built in access order, so a get or put that finds its
 * key moves that entry to the most recent end. Null keys, and null values on put, are rejected at
 * once.
 */
package util;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Set;

public final class LruCache {
    private final LinkedHashMap map;

    public LruCache(int initialCapacity, float loadFactor) {
        // Access order: iteration runs from least to most recently used
        this.map = new LinkedHashMap(initialCapacity, loadFactor, true);
    }

    /**
     * Even a successful get reorders the map, so calling it while iterating entries() makes that
     * iteration fail with ConcurrentModificationException.
     */
    public final Object get(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.get(key);
    }

    public final Set entries() {
        Set entries = this.map.entrySet();
        Intrinsics.checkNotNullExpressionValue(entries, "map.entries");
        return entries;
    }

    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    public final Object put(Object key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        return this.map.put(key, value);
    }

    public final Object remove(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.remove(key);
    }
}
