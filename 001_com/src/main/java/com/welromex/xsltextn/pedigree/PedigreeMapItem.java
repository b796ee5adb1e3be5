package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

/**
 * A map that knows where it was reached from. Maps and arrays found as its values are handed out
 * wrapped in turn, with this map as their container and their key.
 */
public class PedigreeMapItem extends MapItem implements PedigreeValue {

    private final MapItem base;
    private final Pedigree pedigree;

    /**
     * Make a root: a map with a pedigree that has no container.
     */
    public PedigreeMapItem(MapItem base) {
        this(base, new Pedigree(null, null, -1));
    }

    public PedigreeMapItem(MapItem base, Pedigree pedigree) {
        this.base = base;
        this.pedigree = pedigree;
    }

    @Override
    public Pedigree getPedigree() {
        return pedigree;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        // A null result from the base map is passed through unchanged by wrap.
        return wrap(base.get(key), this, key, -1);
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (KeyValuePair pair : base.keyValuePairs()) {
            // Keys are kept as they are; only the values are wrapped, with this map as container
            // and the pair's key.
            pairs.add(new KeyValuePair(pair.key, wrap(pair.value, this, pair.key, -1)));
        }
        return pairs;
    }

    /**
     * A value that is a single map or array is wrapped with the given pedigree; any other value
     * (including null) is returned as it is.
     */
    static GroundedValue wrap(GroundedValue value, PedigreeValue container, AtomicValue key, int index) {
        // Sequences of zero or several items are not wrapped, so maps inside such a sequence carry
        // no pedigree.
        if (value == null || value.getLength() != 1) {
            return value;
        }
        Pedigree p = new Pedigree(container, key, index);
        if (value.head() instanceof MapItem) {
            return new PedigreeMapItem((MapItem) value.head(), p);
        } else if (value.head() instanceof ArrayItem) {
            return new PedigreeArrayItem((ArrayItem) value.head(), p);
        }
        // A single atomic value or node is returned unwrapped.
        return value;
    }
}
