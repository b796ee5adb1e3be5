// Stand-in for the engine's node.
package net.sf.saxon.om;

public interface NodeInfo extends Item, net.sf.saxon.s9api.Location {

    default int compareOrder(NodeInfo other) {
        throw new UnsupportedOperationException("NodeInfo.compareOrder");
    }

    /**
     * Null for every node here, whereas Saxon gives each element its in-scope namespace map.
     */
    default NamespaceMap getAllNamespaces() {
        return null;
    }

    default NodeInfo getParent() {
        throw new UnsupportedOperationException("NodeInfo.getParent");
    }

    default NodeInfo getRoot() {
        NodeInfo n = this;
        while (n.getParent() != null) {
            n = n.getParent();
        }
        return n;
    }

    default void generateId(StringBuilder buffer) {
        throw new UnsupportedOperationException("NodeInfo.generateId");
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

    /**
     * Null here; Saxon's default derives the type from the node kind, such as untyped for
     * elements.
     */
    default net.sf.saxon.type.SchemaType getSchemaType() {
        return null;
    }

    default TreeInfo getTreeInfo() {
        throw new UnsupportedOperationException("NodeInfo.getTreeInfo");
    }

    default net.sf.saxon.tree.iter.AxisIterator iterateAxis(int axisNumber, net.sf.saxon.pattern.NodePredicate nodeTest) {
        throw new UnsupportedOperationException("NodeInfo.iterateAxis");
    }

    default Iterable<? extends NodeInfo> children(net.sf.saxon.pattern.NodePredicate filter) {
        throw new UnsupportedOperationException("NodeInfo.children");
    }

    /**
     * Throws here; Saxon's default returns the nodes of the child axis.
     */
    default Iterable<? extends NodeInfo> children() {
        throw new UnsupportedOperationException("NodeInfo.children");
    }

    /**
     * Throws here; Saxon's default reads the axis with a test that matches any node.
     */
    default net.sf.saxon.tree.iter.AxisIterator iterateAxis(int axisNumber) {
        throw new UnsupportedOperationException("NodeInfo.iterateAxis");
    }

    default int getFingerprint() {
        throw new UnsupportedOperationException("NodeInfo.getFingerprint");
    }

    default String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ":" + getLocalPart();
    }

    default String getAttributeValue(NamespaceUri uri, String local) {
        throw new UnsupportedOperationException("NodeInfo.getAttributeValue");
    }

    default String getBaseURI() {
        throw new UnsupportedOperationException("NodeInfo.getBaseURI");
    }

    default boolean isNilled() {
        return false;
    }

    default boolean isId() {
        return false;
    }

    default boolean isIdref() {
        return false;
    }

    default boolean hasChildNodes() {
        throw new UnsupportedOperationException("NodeInfo.hasChildNodes");
    }

    default javax.xml.transform.Source asActiveSource() {
        throw new UnsupportedOperationException("NodeInfo.asActiveSource");
    }

    default net.sf.saxon.Configuration getConfiguration() {
        return getTreeInfo().getConfiguration();
    }

    default NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    default void copy(net.sf.saxon.event.Receiver out, int copyOptions, net.sf.saxon.s9api.Location locationId)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("NodeInfo.copy");
    }

    default boolean hasFingerprint() {
        return false;
    }

    default NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        throw new UnsupportedOperationException("NodeInfo.getDeclaredNamespaces");
    }

    default boolean isStreamed() {
        return false;
    }

    default void setSystemId(String systemId) {
    }

    default boolean isSameNodeInfo(NodeInfo other) {
        return equals(other);
    }
}
