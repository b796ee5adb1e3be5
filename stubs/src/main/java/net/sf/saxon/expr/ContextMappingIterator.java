// Stand-in for the engine's context mapping iterator.
package net.sf.saxon.expr;

/**
 * next always throws; the mapping function is never applied.
 */
public class ContextMappingIterator implements net.sf.saxon.om.SequenceIterator {

    private final ContextMappingFunction action;
    private final XPathContext context;

    public ContextMappingIterator(ContextMappingFunction action, XPathContext context) {
        this.action = action;
        this.context = context;
    }

    @Override
    public net.sf.saxon.om.Item next() {
        throw new UnsupportedOperationException("ContextMappingIterator.next");
    }
}
