// Stand-in for the engine's comparer that reverses another comparer.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public class DescendingComparer implements AtomicComparer {

    private final AtomicComparer baseComparer;

    public DescendingComparer(AtomicComparer baseComparer) {
        this.baseComparer = baseComparer;
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) throws net.sf.saxon.trans.NoDynamicContextException {
        return -baseComparer.compareAtomicValues(a, b);
    }
}
