// Stand-in for the engine's virtual node.
package net.sf.saxon.tree.wrapper;

public interface VirtualNode extends net.sf.saxon.om.NodeInfo {
    Object getUnderlyingNode();

    Object getRealNode();
}
