// Stand-in for the engine's node value.
package net.sf.saxon.s9api;

import net.sf.saxon.om.NodeInfo;

public class XdmNode extends XdmItem {

    public XdmNode(NodeInfo node) {
        super(node);
    }

    public NodeInfo getUnderlyingNode() {
        return (NodeInfo) getUnderlyingValue();
    }

    /**
     * The engine returns the child nodes here, but this stub always throws.
     */
    public Iterable<XdmNode> children() {
        throw new UnsupportedOperationException("XdmNode.children");
    }

}
