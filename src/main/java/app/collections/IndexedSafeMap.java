/*
 * Speeds up key lookup for the linked map by keeping a HashMap from each key to its list node.
 * find reads that index instead of scanning, and putIfAbsent and remove keep the index and the
 * list in step.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

public class IndexedSafeMap extends SafeIterableMap {
    private final HashMap index = new HashMap();

    public boolean contains(Object key) {
        return this.index.containsKey(key);
    }

    @Override
    protected Node2 find(Object k2) {
        return (Node2) this.index.get(k2);
    }

    @Override
    public Object putIfAbsent(Object key, Object v2) {
        Node2 current = find(key);
        if (current != null) {
            return current.value;
        }
        this.index.put(key, addEntry(key, v2));
        return null;
    }

    @Override
    public Object remove(Object key) {
        Object val = super.remove(key);
        // Must come after super.remove, which locates the node through find and so through this
        // index.
        this.index.remove(key);
        return val;
    }

    // Returns the entry that was added just before the given key's entry.
    public Map.Entry getEntry(Object k2) {
        if (contains(k2)) {
            return ((Node2) this.index.get(k2)).prev;
        }
        return null;
    }
}
