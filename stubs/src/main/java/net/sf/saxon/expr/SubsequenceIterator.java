// Stand-in for the engine's iterator over positions min to max (1-based, inclusive) of a base.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class SubsequenceIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final int min;
    private final int max;
    private int position = 0;

    private SubsequenceIterator(SequenceIterator base, int min, int max) {
        this.base = base;
        this.min = min;
        this.max = max;
    }

    public static SequenceIterator make(SequenceIterator base, int min, int max) {
        return new SubsequenceIterator(base, min, max);
    }

    @Override
    public Item next() {
        while (position < max) {
            Item it = base.next();
            position++;
            if (it == null) {
                position = max;
                return null;
            } else if (position >= min) {
                return it;
            }
        }
        return null;
    }

    @Override
    public void close() {
        base.close();
    }
}
