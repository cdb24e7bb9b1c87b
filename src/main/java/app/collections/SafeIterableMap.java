/*
 * Keeps entries in insertion order in a doubly linked list of immutable key/value nodes, with head
 * as oldest and tail as newest. Every iterator handed out is registered as a weak key in
 * iterators. remove calls onRemove on each registered iterator while the node's links are still
 * intact, then unlinks the node, so live iterators step past the removed entry. putIfAbsent never
 * replaces a value, and find is a linear scan that subclasses may override.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable {
    /**
     * Registered iterators are the keys and the Boolean value is never read; weak keys let a
     * dropped iterator be cleared without unregistering.
     */
    private final WeakHashMap iterators = new WeakHashMap();
    Node2 head;
    private int count = 0;
    private Node2 tail;

    public Iterator descendingIterator() {
        // Starts at the current tail and stops after the current head; entries appended later are
        // not reached.
        DescendingIterator iter = new DescendingIterator(this.tail, this.head);
        this.iterators.put(iter, Boolean.FALSE);
        return iter;
    }

    public Map.Entry eldest() {
        return this.head;
    }

    /**
     * Equal only to another SafeIterableMap of the same size whose entries match pairwise in
     * iteration order, so {a=1, b=2} differs from {b=2, a=1}.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        if (size() != map.size()) {
            return false;
        }
        Iterator iterator = iterator();
        Iterator i2 = map.iterator();
        while (iterator.hasNext() && i2.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            Object next2 = i2.next();
            if ((next == null && next2 != null) || (next != null && !next.equals(next2))) {
                return false;
            }
        }
        if (iterator.hasNext() || i2.hasNext()) {
            return false;
        }
        return true;
    }

    /**
     * Walks from head using the stored key's equals; when nothing matches, the loop runs off the
     * tail and returns null.
     */
    protected Node2 find(Object k2) {
        Node2 node = this.head;
        while (node != null) {
            if (!node.key.equals(k2)) {
                node = node.next;
            } else {
                return node;
            }
        }
        return node;
    }

    /**
     * Reads head and each next link lazily, so entries appended while this iterator is in use are
     * still visited.
     */
    public ForwardIterator iteratorWithAdditions() {
        ForwardIterator iter = new ForwardIterator();
        this.iterators.put(iter, Boolean.FALSE);
        return iter;
    }

    @Override
    public int hashCode() {
        // Sums entry hashes, so order does not matter and maps that equals accepts give the same
        // sum.
        int h2 = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            h2 += ((Map.Entry) it.next()).hashCode();
        }
        return h2;
    }

    public Map.Entry newest() {
        return this.tail;
    }

    @Override
    public Iterator iterator() {
        // Bounded by the tail at creation, so later appends are skipped; on an empty map both ends
        // are null and hasNext is false at once.
        AscendingIterator iter = new AscendingIterator(this.head, this.tail);
        this.iterators.put(iter, Boolean.FALSE);
        return iter;
    }

    /**
     * Appends without checking for a duplicate key, since callers run find first; the node is
     * returned so IndexedSafeMap can index it.
     */
    Node2 addEntry(Object k2, Object v2) {
        Node2 newNode = new Node2(k2, v2);
        this.count++;
        Node2 node2 = this.tail;
        if (node2 == null) {
            this.head = newNode;
            this.tail = newNode;
            return newNode;
        }
        node2.next = newNode;
        newNode.prev = node2;
        this.tail = newNode;
        return newNode;
    }

    /**
     * When the key is present, its value is left in place and returned; otherwise a new entry is
     * appended and null is returned.
     */
    public Object putIfAbsent(Object key, Object v2) {
        Node2 current = find(key);
        if (current != null) {
            return current.value;
        }
        addEntry(key, v2);
        return null;
    }

    public Object remove(Object key) {
        Node2 current = find(key);
        if (current == null) {
            return null;
        }
        this.count--;
        // Listeners run before unlinking because they read the node's prev and next to move their
        // cursors, and those links are cleared below.
        if (!this.iterators.isEmpty()) {
            Iterator it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                ((RemovalListener) it.next()).onRemove(current);
            }
        }
        Node2 node2 = current.prev;
        // With no prev the node was head, so head moves to its successor; with no next, tail moves
        // back in the same way.
        if (node2 != null) {
            node2.next = current.next;
        } else {
            this.head = current.next;
        }
        Node2 node1 = current.next;
        if (node1 != null) {
            node1.prev = node2;
        } else {
            this.tail = node2;
        }
        current.next = null;
        current.prev = null;
        return current.value;
    }

    public int size() {
        return this.count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private static class DescendingIterator extends BaseIterator {
        DescendingIterator(Node2 start, Node2 expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node2 forward(Node2 entry) {
            return entry.prev;
        }

        @Override
        Node2 backward(Node2 entry) {
            return entry.next;
        }
    }

    static class AscendingIterator extends BaseIterator {
        AscendingIterator(Node2 start, Node2 expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node2 forward(Node2 entry) {
            return entry.next;
        }

        @Override
        Node2 backward(Node2 entry) {
            return entry.prev;
        }
    }

    /**
     * Immutable entry: setValue throws. equals needs another Node2 with equal key and value, and
     * hashCode is key XOR value, as Map.Entry defines.
     */
    static class Node2 implements Map.Entry {
        final Object key;
        final Object value;
        Node2 next;
        Node2 prev;

        Node2(Object key, Object value2) {
            this.key = key;
            this.value = value2;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node2)) {
                return false;
            }
            Node2 entry = (Node2) obj;
            if (!this.key.equals(entry.key) || !this.value.equals(entry.value)) {
                return false;
            }
            return true;
        }

        @Override
        public Object getKey() {
            return this.key;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public Object setValue(Object value2) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * next is the node the next call returns and end is the last node to return; forward and
     * backward set the direction.
     */
    private abstract static class BaseIterator extends RemovalListener implements Iterator {
        Node2 end;
        Node2 next;

        BaseIterator(Node2 start, Node2 expectedEnd2) {
            this.end = expectedEnd2;
            this.next = start;
        }

        private Node2 nextNode() {
            Node2 n2 = this.next;
            if (n2 == this.end || this.end == null) {
                return null;
            }
            return forward(n2);
        }

        /**
         * Example over A, B, C with next B and end C: removing B sets next to C, and removing C
         * moves end back to B. Removing a node that is both next and end clears both, so hasNext
         * turns false.
         */
        @Override
        public void onRemove(Node2 entry) {
            Node2 oldEnd = this.end;
            if (oldEnd == entry && entry == this.next) {
                oldEnd = null;
                this.end = null;
                this.next = null;
            }
            if (this.end == entry) {
                this.end = backward(oldEnd);
            }
            if (this.next == entry) {
                this.next = nextNode();
            }
        }

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        /**
         * Returns the current node and advances; once exhausted it returns null instead of
         * throwing.
         */
        @Override
        public Map.Entry next() {
            Node2 result = this.next;
            this.next = nextNode();
            return result;
        }

        abstract Node2 backward(Node2 entry);

        abstract Node2 forward(Node2 entry);
    }

    /**
     * Inner class, so it can read the owning map's head. expectedEnd is the node last returned,
     * and beforeIncrement means the next call starts from head.
     */
    public class ForwardIterator extends RemovalListener implements Iterator {
        private boolean beforeIncrement = true;
        private Node2 expectedEnd;

        ForwardIterator() {
        }

        /**
         * If the node last returned is removed, the cursor falls back to its prev, whose next
         * becomes the removed node's successor. For A, B with A returned, removing A sets
         * beforeIncrement, so next returns the new head B.
         */
        @Override
        void onRemove(Node2 entry) {
            Node2 node2 = this.expectedEnd;
            if (entry == node2) {
                this.expectedEnd = node2.prev;
                this.beforeIncrement = this.expectedEnd == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (this.beforeIncrement) {
                return SafeIterableMap.this.head != null;
            }
            Node2 node2 = this.expectedEnd;
            return (node2 == null || node2.next == null) ? false : true;
        }

        @Override
        public Map.Entry next() {
            if (this.beforeIncrement) {
                this.beforeIncrement = false;
                this.expectedEnd = SafeIterableMap.this.head;
            } else {
                Node2 node2 = this.expectedEnd;
                this.expectedEnd = node2 != null ? node2.next : null;
            }
            return this.expectedEnd;
        }
    }

    public static abstract class RemovalListener {
        abstract void onRemove(Node2 node2);
    }
}
