// Stand-in for the engine's map whose keys are all strings.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

public class DictionaryMap extends MapItem {

    private final Map<String, GroundedValue> entries = new LinkedHashMap<>();

    public void initialPut(String key, GroundedValue value) {
        entries.put(key, value);
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        return key instanceof StringValue ? entries.get(key.getStringValue()) : null;
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        entries.forEach((k, v) -> pairs.add(new KeyValuePair(new StringValue(k), v)));
        return pairs;
    }
}
