// Stand-in for the engine's monotonic int set.
package net.sf.saxon.z;

import java.util.TreeSet;

public class MonotonicIntSet extends IntHashSet {
    public MonotonicIntSet() {
        // Takes values in any order, while Saxon's set throws on a descending add.
        super(new TreeSet<>());
    }

    public MonotonicIntSet(IntSet members) {
        this();
        addAll(members);
    }

    @Override
    public IntSet copy() {
        return new MonotonicIntSet(this);
    }
}
