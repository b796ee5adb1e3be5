// Stand-in for the engine's sequence of atomic values.
package net.sf.saxon.om;

import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue, Iterable<AtomicValue> {

    @Override
    default java.util.Iterator<AtomicValue> iterator() {
        return new java.util.Iterator<AtomicValue>() {
            private int next = 0;

            public boolean hasNext() {
                return next < getLength();
            }

            public AtomicValue next() {
                return itemAt(next++);
            }
        };
    }

    @Override
    AtomicValue itemAt(int n);

    @Override
    default AtomicValue head() {
        return getLength() == 0 ? null : itemAt(0);
    }
}
