// Stand-in for the engine's union type.
package net.sf.saxon.type;

import java.util.List;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

public interface UnionType extends ItemType {

    default boolean containsListType() throws MissingComponentException {
        return false;
    }

    /**
     * Throws in this stub, whereas Saxon returns the union's flattened list of member types.
     */
    default List<? extends PlainType> getPlainMemberTypes() throws MissingComponentException {
        throw new UnsupportedOperationException("UnionType.getPlainMemberTypes");
    }

    default SequenceType getResultTypeOfCast() {
        throw new UnsupportedOperationException("UnionType.getResultTypeOfCast");
    }

    default ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules) {
        return null;
    }
}
