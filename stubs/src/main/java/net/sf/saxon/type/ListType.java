// Stand-in for the engine's list type.
package net.sf.saxon.type;

public interface ListType extends SimpleType {

    @Override
    default boolean isListType() {
        return true;
    }

    default SimpleType getItemType() throws MissingComponentException {
        throw new UnsupportedOperationException("ListType.getItemType");
    }
}
