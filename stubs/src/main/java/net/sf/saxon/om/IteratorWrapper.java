// Stand-in for the engine's wrapper of a Java iterator as a sequence iterator.
package net.sf.saxon.om;

import java.util.Iterator;

public class IteratorWrapper implements SequenceIterator {

    private final Iterator<? extends Item> base;

    public IteratorWrapper(Iterator<? extends Item> base) {
        this.base = base;
    }

    @Override
    public Item next() {
        return base.hasNext() ? base.next() : null;
    }
}
