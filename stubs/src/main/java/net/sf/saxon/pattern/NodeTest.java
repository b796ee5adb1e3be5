// Stand-in for the engine's node test (an item type matching nodes).
package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;

public abstract class NodeTest implements ItemType, NodePredicate {

    /**
     * Throws for every subclass that does not override it in this stub, whereas Saxon's NodeTest
     * judges the node by its kind, name and type annotation.
     */
    @Override
    public boolean test(net.sf.saxon.om.NodeInfo node) {
        throw new UnsupportedOperationException("NodeTest.test");
    }

    public net.sf.saxon.z.IntPredicateProxy getMatcher(net.sf.saxon.tree.tiny.NodeVectorTree tree) {
        return nodeNr -> test(tree.getNode(nodeNr));
    }

    public net.sf.saxon.type.SchemaType getContentType() {
        return net.sf.saxon.type.AnyType.getInstance();
    }

    public boolean isNillable() {
        return true;
    }

    public net.sf.saxon.om.StructuredQName getNodeName() {
        return null;
    }

    public java.util.Optional<net.sf.saxon.z.IntSet> getRequiredNodeNames() {
        return java.util.Optional.empty();
    }

    @Override
    public net.sf.saxon.type.AtomicType getAtomizedItemType() {
        throw new UnsupportedOperationException("NodeTest.getAtomizedItemType");
    }

    public int getFingerprint() {

        return -1;
    }

    public int getPrimitiveType() {
        return net.sf.saxon.type.Type.NODE;
    }

    public boolean matches(int nodeKind, net.sf.saxon.om.NodeName name, net.sf.saxon.type.SchemaType annotation) {
        throw new UnsupportedOperationException("NodeTest.matches");
    }
}
