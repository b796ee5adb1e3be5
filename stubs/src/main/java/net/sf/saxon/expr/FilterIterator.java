// Stand-in for the engine's filter iterator.
package net.sf.saxon.expr;

public class FilterIterator implements net.sf.saxon.om.SequenceIterator {

    private final net.sf.saxon.om.FocusIterator base;
    private final Expression filter;
    private final XPathContext filterContext;

    public FilterIterator(net.sf.saxon.om.FocusIterator base, Expression filter, XPathContext context) {
        this.base = base;
        this.filter = filter;
        this.filterContext = context;
    }

    /**
     * Throws here; Saxon returns the base items for which the predicate holds.
     */
    @Override
    public net.sf.saxon.om.Item next() {
        throw new UnsupportedOperationException("FilterIterator.next");
    }

    public static boolean testPredicateValue(net.sf.saxon.om.SequenceIterator iterator, long position, Expression filter)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("FilterIterator.testPredicateValue");
    }
}
