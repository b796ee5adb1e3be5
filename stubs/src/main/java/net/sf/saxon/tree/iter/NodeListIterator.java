// Stand-in for the engine's node list iterator.
package net.sf.saxon.tree.iter;

public class NodeListIterator implements AxisIterator {
    private final java.util.Iterator<? extends net.sf.saxon.om.NodeInfo> base;

    public NodeListIterator(java.util.List<? extends net.sf.saxon.om.NodeInfo> list) {
        this.base = list.iterator();
    }

    @Override
    public net.sf.saxon.om.NodeInfo next() {
        return base.hasNext() ? base.next() : null;
    }
}
