// Stand-in for the engine's information about a whole tree (document).
package net.sf.saxon.om;

public interface TreeInfo {

    default NodeInfo getRootNode() {
        throw new UnsupportedOperationException("TreeInfo.getRootNode");
    }

    default net.sf.saxon.Configuration getConfiguration() {
        throw new UnsupportedOperationException("TreeInfo.getConfiguration");
    }
    default boolean isMutable() {
        return false;
    }

    default java.util.Iterator<String> getUnparsedEntityNames() {
        return java.util.Collections.emptyIterator();
    }

    default long getDocumentNumber() {
        return 0;
    }

    /**
     * Ignores the key and value in this stub, so getUserData still gives null afterwards, whereas
     * Saxon's trees keep the pair for lookup.
     */
    default void setUserData(String key, Object value) {
    }

    default Object getUserData(String key) {
        return null;
    }

    default Durability getDurability() {
        return Durability.LASTING;
    }

    default NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    default String[] getUnparsedEntity(String name) {
        return null;
    }

    default void setSpaceStrippingRule(SpaceStrippingRule rule) {
    }

    default SpaceStrippingRule getSpaceStrippingRule() {
        return null;
    }
}
