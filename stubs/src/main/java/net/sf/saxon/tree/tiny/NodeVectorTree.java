// Stand-in for the engine's node vector tree.
package net.sf.saxon.tree.tiny;

public interface NodeVectorTree {
    default net.sf.saxon.om.NodeInfo getNode(int nodeNr) {
        throw new UnsupportedOperationException("NodeVectorTree.getNode");
    }

    default boolean isTyped() {
        throw new UnsupportedOperationException("NodeVectorTree.isTyped");
    }

    default byte[] getNodeKindArray() {
        throw new UnsupportedOperationException("NodeVectorTree.getNodeKindArray");
    }

    default int[] getNameCodeArray() {
        throw new UnsupportedOperationException("NodeVectorTree.getNameCodeArray");
    }

}
