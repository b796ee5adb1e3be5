// Stand-in for the engine's node name read from a node.
package net.sf.saxon.om;

/**
 * Unlike Saxon's class, gives no fingerprint from the node.
 */
public class NameOfNode implements NodeName {
    private final NodeInfo node;

    private NameOfNode(NodeInfo node) {
        this.node = node;
    }

    public static NodeName makeName(NodeInfo node) {
        return new NameOfNode(node);
    }

    @Override
    public String getPrefix() {
        return node.getPrefix();
    }

    @Override
    public NamespaceUri getNamespaceUri() {
        return node.getNamespaceUri();
    }

    @Override
    public String getLocalPart() {
        return node.getLocalPart();
    }
}
