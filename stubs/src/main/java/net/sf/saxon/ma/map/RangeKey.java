// Stand-in for the engine's map view of the part of a key index between two strings (null = open end).
package net.sf.saxon.ma.map;

import java.util.List;
import java.util.TreeMap;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;

public class RangeKey extends MapItem {
    private final UnicodeString min;
    private final UnicodeString max;
    private final TreeMap<UnicodeString, List<NodeInfo>> index;

    public RangeKey(UnicodeString min, UnicodeString max, TreeMap<UnicodeString, List<NodeInfo>> index) {
        this.min = min;
        this.max = max;
        this.index = index;
    }

    /**
     * Each map operation throws here; the engine answers them from the index entries between min
     * and max.
     */
    @Override
    public GroundedValue get(AtomicValue key) {
        throw new UnsupportedOperationException("RangeKey.get");
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException("RangeKey.size");
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        throw new UnsupportedOperationException("RangeKey.keyValuePairs");
    }
}
