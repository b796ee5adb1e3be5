// Stand-in for the engine's comparer of atomic values.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    int compareAtomicValues(AtomicValue a, AtomicValue b);

    default net.sf.saxon.lib.StringCollator getCollator() {
        return null;
    }

    default AtomicComparer provideContext(net.sf.saxon.expr.XPathContext context) {
        return this;
    }

    default String save() {
        throw new UnsupportedOperationException("AtomicComparer.save");
    }
}
