// Stand-in for the engine's anonymous union of atomic types.
package net.sf.saxon.type;

import java.util.Arrays;
import java.util.List;

public class LocalUnionType implements ItemType {
    private final List<AtomicType> memberTypes;

    public LocalUnionType(AtomicType... memberTypes) {
        this.memberTypes = Arrays.asList(memberTypes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalUnionType && memberTypes.equals(((LocalUnionType) o).memberTypes);
    }

    @Override
    public int hashCode() {
        return memberTypes.hashCode();
    }
}
