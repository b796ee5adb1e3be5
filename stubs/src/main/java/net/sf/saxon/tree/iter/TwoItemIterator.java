// Stand-in for the engine's iterator over exactly two items.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class TwoItemIterator implements SequenceIterator {

    private final Item one;
    private final Item two;
    private int pos = 0;

    public TwoItemIterator(Item one, Item two) {
        this.one = one;
        this.two = two;
    }

    @Override
    public Item next() {
        pos++;
        return pos == 1 ? one : pos == 2 ? two : null;
    }
}
