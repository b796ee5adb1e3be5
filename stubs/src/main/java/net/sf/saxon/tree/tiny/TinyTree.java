// Stand-in for the engine's tiny tree.
package net.sf.saxon.tree.tiny;

public class TinyTree implements net.sf.saxon.om.TreeInfo {

    /**
     * Throws here, unlike Saxon's TinyTree, which returns its node count.
     */
    public int getNumberOfNodes() {
        throw new UnsupportedOperationException("TinyTree.getNumberOfNodes");
    }

    public net.sf.saxon.type.SchemaType[] getTypeArray() {
        throw new UnsupportedOperationException("TinyTree.getTypeArray");
    }

    public TinyNodeImpl getNode(int nodeNr) {
        throw new UnsupportedOperationException("TinyTree.getNode");
    }

    public boolean isNilled(int nodeNr) {
        throw new UnsupportedOperationException("TinyTree.isNilled");
    }

    public net.sf.saxon.type.SchemaType getSchemaType(int nodeNr) {
        throw new UnsupportedOperationException("TinyTree.getSchemaType");
    }
}

