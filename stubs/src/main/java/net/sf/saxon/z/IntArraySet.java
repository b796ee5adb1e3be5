// Stand-in for the engine's int array set.
package net.sf.saxon.z;

import java.util.TreeSet;

public class IntArraySet extends IntHashSet {
    public IntArraySet() {
        super(new TreeSet<>());
    }

    public IntArraySet(IntSet members) {
        this();
        addAll(members);
    }

    @Override
    public IntSet copy() {
        return new IntArraySet(this);
    }
}
