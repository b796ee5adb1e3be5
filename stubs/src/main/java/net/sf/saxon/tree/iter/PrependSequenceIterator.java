// Stand-in for the engine's prepend sequence iterator.
package net.sf.saxon.tree.iter;

public class PrependSequenceIterator implements net.sf.saxon.om.SequenceIterator {
    private net.sf.saxon.om.Item start;
    private final net.sf.saxon.om.SequenceIterator base;

    public PrependSequenceIterator(net.sf.saxon.om.Item start, net.sf.saxon.om.SequenceIterator base) {
        this.start = start;
        this.base = base;
    }

    @Override
    public net.sf.saxon.om.Item next() {
        if (start != null) {
            net.sf.saxon.om.Item first = start;
            start = null;
            return first;
        }
        return base.next();
    }
}
