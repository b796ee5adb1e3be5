// Stand-in for the engine's sequence of atomic values.
package net.sf.saxon.om;

import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue {
    @Override
    AtomicValue itemAt(int n);
}
