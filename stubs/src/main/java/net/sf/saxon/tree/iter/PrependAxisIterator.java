// Stand-in for the engine's prepend axis iterator.
package net.sf.saxon.tree.iter;

public class PrependAxisIterator implements AxisIterator {
    private net.sf.saxon.om.NodeInfo start;
    private final AxisIterator base;

    public PrependAxisIterator(net.sf.saxon.om.NodeInfo start, AxisIterator base) {
        this.start = start;
        this.base = base;
    }

    @Override
    public net.sf.saxon.om.NodeInfo next() {
        if (start != null) {
            net.sf.saxon.om.NodeInfo n = start;
            start = null;
            return n;
        }
        return base.next();
    }
}
