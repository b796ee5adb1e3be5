// Stand-in for the engine's namespace node.
package net.sf.saxon.tree;

public class NamespaceNode implements net.sf.saxon.om.NodeInfo {
    private final net.sf.saxon.om.NodeInfo element;
    private final net.sf.saxon.om.NamespaceBinding binding;
    private final int position;

    public NamespaceNode(net.sf.saxon.om.NodeInfo element, net.sf.saxon.om.NamespaceBinding binding, int position) {
        this.element = element;
        this.binding = binding;
        this.position = position;
    }

    public static net.sf.saxon.tree.iter.AxisIterator makeIterator(net.sf.saxon.om.NodeInfo element,
                                                                  net.sf.saxon.pattern.NodePredicate test) {
        // Throws here; in Saxon this returns an iterator over the element's namespace nodes
        // matching the test.
        throw new UnsupportedOperationException("NamespaceNode.makeIterator");
    }

    @Override
    public net.sf.saxon.om.NodeInfo getParent() {
        return element;
    }

    @Override
    public String getLocalPart() {
        return binding.getPrefix();
    }

    @Override
    public int getNodeKind() {
        return net.sf.saxon.type.Type.NAMESPACE;
    }
}
