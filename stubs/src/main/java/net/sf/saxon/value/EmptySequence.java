// Stand-in for the engine's empty sequence.
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;

public final class EmptySequence implements GroundedValue {

    private static final EmptySequence THE_INSTANCE = new EmptySequence();

    private EmptySequence() {
    }

    public static EmptySequence getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public Item itemAt(int n) {
        return null;
    }

    @Override
    public int getLength() {
        return 0;
    }
}
