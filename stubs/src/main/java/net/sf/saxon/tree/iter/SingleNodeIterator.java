// Stand-in for the engine's single node iterator.
package net.sf.saxon.tree.iter;

public class SingleNodeIterator implements AxisIterator {
    private net.sf.saxon.om.NodeInfo item;

    private SingleNodeIterator(net.sf.saxon.om.NodeInfo item) {
        this.item = item;
    }

    public static AxisIterator makeIterator(net.sf.saxon.om.NodeInfo item) {
        return item == null ? EmptyIterator.ofNodes() : new SingleNodeIterator(item);
    }

    @Override
    public net.sf.saxon.om.NodeInfo next() {
        net.sf.saxon.om.NodeInfo n = item;
        item = null;
        return n;
    }
}
