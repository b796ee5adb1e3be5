// Stand-in for the engine's comparer of atomic values.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    int compareAtomicValues(AtomicValue a, AtomicValue b);
}
