// Stand-in for the engine's item type.
package net.sf.saxon.type;

public interface ItemType {

    default boolean matches(net.sf.saxon.om.Item item, TypeHierarchy th) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("ItemType.matches");
    }
}
