// Stand-in for the engine's iterator that atomizes the items of a base iterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public class AtomizingIterator implements SequenceIterator {
    private final SequenceIterator base;
    private AtomicSequence current;
    private int position;

    public AtomizingIterator(SequenceIterator base) {
        this.base = base;
    }

    @Override
    public Item next() {
        while (current == null || position >= current.getLength()) {
            Item item = base.next();
            if (item == null) {
                return null;
            }
            try {
                current = item.atomize();
            } catch (XPathException e) {
                throw new UncheckedXPathException(e);
            }
            position = 0;
        }
        return current.itemAt(position++);
    }
}
