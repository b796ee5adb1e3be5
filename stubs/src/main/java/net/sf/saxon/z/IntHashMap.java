// Stand-in for the engine's int hash map.
package net.sf.saxon.z;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntHashMap<T> {
    private final Map<Integer, T> map;

    public IntHashMap() {
        map = new LinkedHashMap<>();
    }

    public IntHashMap(int capacity) {
        map = new LinkedHashMap<>(Math.max(capacity, 4));
    }

    public T get(int key) {
        return map.get(key);
    }

    public T put(int key, T value) {
        return map.put(key, value);
    }

    public boolean remove(int key) {
        return map.remove(key) != null;
    }

    public boolean containsKey(int key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public IntIterator keyIterator() {
        Iterator<Integer> it = map.keySet().iterator();
        return new IntIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int next() {
                return it.next();
            }
        };
    }

    public Iterator<T> valueIterator() {
        return map.values().iterator();
    }

    public IntSet keySet() {
        IntHashSet keys = new IntHashSet(map.size());
        for (Integer k : map.keySet()) {
            keys.add(k);
        }
        return keys;
    }

    public Collection<T> valueSet() {
        return map.values();
    }
}
