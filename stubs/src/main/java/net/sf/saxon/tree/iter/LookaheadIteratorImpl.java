// Stand-in for the engine's look-ahead wrapper around any iterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class LookaheadIteratorImpl implements LookaheadIterator {

    private final SequenceIterator base;
    private Item nextItem;

    private LookaheadIteratorImpl(SequenceIterator base) {
        this.base = base;
        this.nextItem = base.next();
    }

    public static LookaheadIterator makeLookaheadIterator(SequenceIterator base) {
        return base instanceof LookaheadIterator ? (LookaheadIterator) base : new LookaheadIteratorImpl(base);
    }

    @Override
    public boolean hasNext() {
        return nextItem != null;
    }

    @Override
    public Item next() {
        Item current = nextItem;
        if (current != null) {
            nextItem = base.next();
        }
        return current;
    }

    @Override
    public void close() {
        base.close();
    }
}
