// Stand-in for the engine's item type.
package net.sf.saxon.type;

public interface ItemType {

    default boolean matches(net.sf.saxon.om.Item item, TypeHierarchy th) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("ItemType.matches");
    }

    default UType getUType() {
        throw new UnsupportedOperationException("ItemType.getUType");
    }

    default ItemType getPrimitiveItemType() {
        return this;
    }

    default int getPrimitiveType() {
        throw new UnsupportedOperationException("ItemType.getPrimitiveType");
    }

    default ItemType getAtomizedItemType() {
        throw new UnsupportedOperationException("ItemType.getAtomizedItemType");
    }

    default boolean isPlainType() {
        return false;
    }

    default String getBasicAlphaCode() {
        throw new UnsupportedOperationException("ItemType.getBasicAlphaCode");
    }

    default boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    default String toExportString() {
        return toString();
    }

    default java.util.Optional<String> explainMismatch(net.sf.saxon.om.Item item, TypeHierarchy th) {
        return java.util.Optional.empty();
    }

    /**
     * Fixed 0.5 here; Saxon varies it by type, giving node() -0.5.
     */
    default double getDefaultPriority() {

        return 0.5;
    }

    default net.sf.saxon.om.Genre getGenre() {
        return net.sf.saxon.om.Genre.ANY;
    }
}
