// Stand-in for the engine's map view of the part of a key index between two strings (null = open end).
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class RangeKey extends MapItem {
    private final NavigableMap<UnicodeString, List<NodeInfo>> range;

    public RangeKey(UnicodeString min, UnicodeString max, TreeMap<UnicodeString, List<NodeInfo>> index) {
        NavigableMap<UnicodeString, List<NodeInfo>> r = index;
        if (min != null) {
            r = r.tailMap(min, true);
        }
        if (max != null) {
            r = r.headMap(max, true);
        }
        this.range = r;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        List<NodeInfo> nodes = key instanceof StringValue ? range.get(key.getUnicodeStringValue()) : null;
        return nodes == null ? null : SequenceExtent.makeSequenceExtent(nodes);
    }

    @Override
    public int size() {
        return range.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (Map.Entry<UnicodeString, List<NodeInfo>> e : range.entrySet()) {
            pairs.add(new KeyValuePair(new StringValue(e.getKey()), SequenceExtent.makeSequenceExtent(e.getValue())));
        }
        return pairs;
    }
}
