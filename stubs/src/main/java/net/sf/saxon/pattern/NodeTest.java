// Stand-in for the engine's node test (an item type matching nodes).
package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;

public abstract class NodeTest implements ItemType, NodePredicate {

    @Override
    public boolean test(net.sf.saxon.om.NodeInfo node) {
        throw new UnsupportedOperationException("NodeTest.test");
    }

    public net.sf.saxon.z.IntPredicateProxy getMatcher(net.sf.saxon.tree.tiny.NodeVectorTree tree) {
        return nodeNr -> test(tree.getNode(nodeNr));
    }

    public int getFingerprint() {
        return -1;
    }

    public int getPrimitiveType() {
        return net.sf.saxon.type.Type.NODE;
    }
}
