// Stand-in for the engine's int range set.
package net.sf.saxon.z;

import java.util.TreeSet;

public class IntRangeSet extends IntHashSet {
    public IntRangeSet() {
        super(new TreeSet<>());
    }

    public IntRangeSet(IntSet members) {
        this();
        addAll(members);
    }

    @Override
    public IntSet copy() {
        return new IntRangeSet(this);
    }
}
