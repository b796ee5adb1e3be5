// Stand-in for the engine's empty atomic sequence.
package net.sf.saxon.om;

import net.sf.saxon.value.AtomicValue;

public class EmptyAtomicSequence implements AtomicSequence {
    private static final EmptyAtomicSequence THE_INSTANCE = new EmptyAtomicSequence();

    public static EmptyAtomicSequence getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public AtomicValue itemAt(int n) {
        return null;
    }

    @Override
    public int getLength() {
        return 0;
    }
}
