// Stand-in for the engine's iterator that atomizes the items of a base iterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class AtomizingIterator implements SequenceIterator {
    private final SequenceIterator base;

    public AtomizingIterator(SequenceIterator base) {
        this.base = base;
    }

    @Override
    public Item next() {
        // Always throws, unlike Saxon.
        throw new UnsupportedOperationException("AtomizingIterator.next");
    }
}
