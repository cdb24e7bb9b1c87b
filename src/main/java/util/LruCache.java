package util;

import D2.i_2;

import java.util.LinkedHashMap;
import java.util.Set;

public final class LruCache {
    private final LinkedHashMap map;

    public LruCache(int initialCapacity, float loadFactor) {
        // Access order: iteration runs from least to most recently used
        this.map = new LinkedHashMap(initialCapacity, loadFactor, true);
    }

    /**
     * Each hit moves the key to the most recently used end, so even a read changes iteration order
     * and is a structural change to the map.
     */
    public final Object get(Object key) {
        i_2.e(key, "key");
        return this.map.get(key);
    }

    /**
     * This is the live entry set, iterated from least to most recently used.
     */
    public final Set entries() {
        Set entries = this.map.entrySet();
        i_2.d(entries, "map.entries");
        return entries;
    }

    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    public final Object put(Object key, Object value) {
        i_2.e(key, "key");
        i_2.e(value, "value");
        return this.map.put(key, value);
    }

    public final Object remove(Object key) {
        i_2.e(key, "key");
        return this.map.remove(key);
    }
}
