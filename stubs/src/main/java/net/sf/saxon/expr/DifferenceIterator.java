// Stand-in for the engine's difference iterator.
package net.sf.saxon.expr;

/**
 * Holds both inputs and the comparer, but next always throws UnsupportedOperationException.
 */
public class DifferenceIterator implements net.sf.saxon.om.SequenceIterator {
    private final net.sf.saxon.om.SequenceIterator e1;
    private final net.sf.saxon.om.SequenceIterator e2;
    private final net.sf.saxon.expr.sort.ItemOrderComparer comparer;

    public DifferenceIterator(net.sf.saxon.om.SequenceIterator p1, net.sf.saxon.om.SequenceIterator p2,
            net.sf.saxon.expr.sort.ItemOrderComparer comparer) {
        this.e1 = p1;
        this.e2 = p2;
        this.comparer = comparer;
    }

    @Override
    public net.sf.saxon.om.Item next() {
        throw new UnsupportedOperationException("DifferenceIterator.next");
    }
}
