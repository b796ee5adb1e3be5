// Stand-in for the engine's mutable node info.
package net.sf.saxon.om;

public interface MutableNodeInfo extends NodeInfo {

    /**
     * This and each update method below throw UnsupportedOperationException unless overridden,
     * whereas Saxon leaves them abstract for each mutable tree to implement.
     */
    default boolean isDeleted() {
        throw new UnsupportedOperationException("MutableNodeInfo.isDeleted");
    }

    default void delete() {
        throw new UnsupportedOperationException("MutableNodeInfo.delete");
    }

    default void removeTypeAnnotation() {
        throw new UnsupportedOperationException("MutableNodeInfo.removeTypeAnnotation");
    }

    default void setTypeAnnotation(net.sf.saxon.type.SchemaType type) {
        throw new UnsupportedOperationException("MutableNodeInfo.setTypeAnnotation");
    }

    default void setAttributes(AttributeMap attributes) {
        throw new UnsupportedOperationException("MutableNodeInfo.setAttributes");
    }

    default void rename(NodeName newName, boolean inheritNamespaces) {
        throw new UnsupportedOperationException("MutableNodeInfo.rename");
    }

    default void addAttribute(NodeName name, net.sf.saxon.type.SimpleType attType, String value, int properties,
                              boolean inheritNamespaces) {
        throw new UnsupportedOperationException("MutableNodeInfo.addAttribute");
    }

    default void removeAttribute(NodeInfo attribute) {
        throw new UnsupportedOperationException("MutableNodeInfo.removeAttribute");
    }

    default void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        throw new UnsupportedOperationException("MutableNodeInfo.insertChildren");
    }

    default void insertSiblings(NodeInfo[] source, boolean before, boolean inherit) {
        throw new UnsupportedOperationException("MutableNodeInfo.insertSiblings");
    }

    default void replace(NodeInfo[] replacement, boolean inherit) {
        throw new UnsupportedOperationException("MutableNodeInfo.replace");
    }

    default void replaceStringValue(net.sf.saxon.str.UnicodeString stringValue) {
        throw new UnsupportedOperationException("MutableNodeInfo.replaceStringValue");
    }

    default net.sf.saxon.event.Builder newBuilder() {
        throw new UnsupportedOperationException("MutableNodeInfo.newBuilder");
    }
}
