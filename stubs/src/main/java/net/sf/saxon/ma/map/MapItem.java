// Stand-in for the engine's map item.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public abstract class MapItem implements net.sf.saxon.om.FunctionItem {

    /**
     * This throws here; the engine applies a map as a function by looking up its argument as a
     * key.
     */
    @Override
    public net.sf.saxon.om.Sequence call(net.sf.saxon.expr.XPathContext context, net.sf.saxon.om.Sequence[] args)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("MapItem.call");
    }

    @Override
    public int getArity() {
        return 1;
    }

    @Override
    public net.sf.saxon.om.Genre getGenre() {
        return net.sf.saxon.om.Genre.MAP;
    }

    public abstract GroundedValue get(AtomicValue key);

    public abstract int size();

    public net.sf.saxon.tree.iter.AtomicIterator keys() {
        java.util.Iterator<KeyValuePair> pairs = keyValuePairs().iterator();
        return () -> pairs.hasNext() ? pairs.next().key : null;
    }

    public abstract Iterable<KeyValuePair> keyValuePairs();

    public MapItem addEntry(net.sf.saxon.value.AtomicValue key, net.sf.saxon.om.GroundedValue value) {
        throw new UnsupportedOperationException("MapItem.addEntry");
    }
}
