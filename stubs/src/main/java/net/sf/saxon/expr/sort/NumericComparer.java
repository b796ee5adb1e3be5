// Stand-in for the engine's numeric comparer.
package net.sf.saxon.expr.sort;

public class NumericComparer {

    /**
     * Always throws here.
     */
    public int compareAtomicValues(net.sf.saxon.value.AtomicValue a, net.sf.saxon.value.AtomicValue b) {
        throw new UnsupportedOperationException("NumericComparer.compareAtomicValues");
    }
}
