// Stand-in for the engine's general map, kept here in insertion order.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public class HashTrieMap extends MapItem {

    private final Map<AtomicValue, GroundedValue> entries = new LinkedHashMap<>();

    public boolean initialPut(AtomicValue key, GroundedValue value) {
        return entries.put(key, value) != null;
    }

    /**
     * This copies every entry into a new map, so n additions take quadratic time here; the
     * engine's trie shares structure instead.
     */
    public HashTrieMap addEntry(AtomicValue key, GroundedValue value) {
        HashTrieMap result = new HashTrieMap();
        result.entries.putAll(entries);
        result.entries.put(key, value);
        return result;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        return entries.get(key);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        entries.forEach((k, v) -> pairs.add(new KeyValuePair(k, v)));
        return pairs;
    }

    public static HashTrieMap singleton(AtomicValue key, GroundedValue value) {
        HashTrieMap map = new HashTrieMap();
        map.initialPut(key, value);
        return map;
    }
}
