// Stand-in for the engine's comparer of atomic values.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    int compareAtomicValues(AtomicValue a, AtomicValue b) throws net.sf.saxon.trans.NoDynamicContextException;

    default net.sf.saxon.lib.StringCollator getCollator() {
        return null;
    }

    default AtomicComparer provideContext(net.sf.saxon.expr.XPathContext context) {
        return this;
    }

    default String save() {
        throw new UnsupportedOperationException("AtomicComparer.save");
    }

    /**
     * This stub supplies a default that derives equality from a compare result of zero; Saxon's
     * interface leaves comparesEqual to each comparer.
     */
    default boolean comparesEqual(AtomicValue a, AtomicValue b) throws net.sf.saxon.trans.NoDynamicContextException {
        return compareAtomicValues(a, b) == 0;
    }
}
