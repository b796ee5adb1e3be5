// Stand-in for the engine's node.
package net.sf.saxon.om;

public interface NodeInfo extends Item {

    default int compareOrder(NodeInfo other) {
        throw new UnsupportedOperationException("NodeInfo.compareOrder");
    }

    default NamespaceMap getAllNamespaces() {
        return null;
    }

    default int getNodeKind() {
        throw new UnsupportedOperationException("NodeInfo.getNodeKind");
    }

    default String getPrefix() {
        return "";
    }

    default NamespaceUri getNamespaceUri() {
        return NamespaceUri.NULL;
    }

    default String getLocalPart() {
        return "";
    }

    default String getSystemId() {
        return null;
    }

    default int getLineNumber() {
        return -1;
    }

    default int getColumnNumber() {
        return -1;
    }

    default net.sf.saxon.type.SchemaType getSchemaType() {
        return null;
    }

    default TreeInfo getTreeInfo() {
        throw new UnsupportedOperationException("NodeInfo.getTreeInfo");
    }

    default net.sf.saxon.tree.iter.AxisIterator iterateAxis(int axisNumber, net.sf.saxon.pattern.NodeTest nodeTest) {
        throw new UnsupportedOperationException("NodeInfo.iterateAxis");
    }

    default Iterable<? extends NodeInfo> children(net.sf.saxon.pattern.NodeTest filter) {
        throw new UnsupportedOperationException("NodeInfo.children");
    }

    default void copy(net.sf.saxon.event.Receiver out, int copyOptions, net.sf.saxon.s9api.Location locationId)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("NodeInfo.copy");
    }
}
