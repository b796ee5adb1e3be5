// Stand-in for the engine's int to int hash map.
package net.sf.saxon.z;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntToIntHashMap implements IntToIntMap {
    private final Map<Integer, Integer> map;
    private int defaultValue = Integer.MAX_VALUE;

    public IntToIntHashMap() {
        map = new LinkedHashMap<>();
    }

    public IntToIntHashMap(int capacity) {
        map = new LinkedHashMap<>(Math.max(capacity, 4));
    }

    @Override
    public void put(int key, int value) {
        map.put(key, value);
    }

    @Override
    public int get(int key) {
        Integer v = map.get(key);
        return v == null ? defaultValue : v;
    }

    @Override
    public boolean find(int key) {
        return map.containsKey(key);
    }

    @Override
    public boolean remove(int key) {
        return map.remove(key) != null;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public IntIterator keyIterator() {
        // Keys follow insertion order in this stub; Saxon's hash map promises no key order.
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
}
