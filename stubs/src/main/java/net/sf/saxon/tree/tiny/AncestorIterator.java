// Stand-in for the engine's ancestor iterator.
package net.sf.saxon.tree.tiny;

public class AncestorIterator implements net.sf.saxon.tree.iter.AxisIterator {
    private net.sf.saxon.om.NodeInfo current;
    private final net.sf.saxon.pattern.NodePredicate test;

    public AncestorIterator(net.sf.saxon.om.NodeInfo node, net.sf.saxon.pattern.NodePredicate test) {
        this.current = node;
        this.test = test;
    }

    @Override
    public net.sf.saxon.om.NodeInfo next() {
        while (current != null) {
            current = current.getParent();
            if (current != null && test.test(current)) {
                return current;
            }
        }
        return null;
    }
}
