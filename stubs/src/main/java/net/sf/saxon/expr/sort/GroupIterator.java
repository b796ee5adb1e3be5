// Stand-in for the engine's group iterator.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.AtomicSequence;

public interface GroupIterator extends SequenceIterator {

    default AtomicSequence getCurrentGroupingKey() {
        // Null here, where Saxon's group iterators return the current key.
        return null;
    }

    default SequenceIterator iterateCurrentGroup() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("GroupIterator.iterateCurrentGroup");
    }

    default <G extends GroupIterator> G getSnapShot(XPathContext context) {
        throw new UnsupportedOperationException("GroupIterator.getSnapShot");
    }
}
