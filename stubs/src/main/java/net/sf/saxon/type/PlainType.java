// Stand-in for the engine's plain type.
package net.sf.saxon.type;

import java.util.Collections;
import java.util.List;

public interface PlainType extends ItemType {

    @Override
    default boolean isPlainType() {
        return true;
    }

    @Override
    default boolean matches(net.sf.saxon.om.Item item, TypeHierarchy th) {
        throw new UnsupportedOperationException("PlainType.matches");
    }

    default List<? extends PlainType> getPlainMemberTypes() throws MissingComponentException {
        return Collections.singletonList(this);
    }
}
