// Stand-in for the engine's int singleton set.
package net.sf.saxon.z;

import java.util.Collections;

public class IntSingletonSet extends IntHashSet {
    private final int value;

    public IntSingletonSet(int value) {
        super(Collections.singleton(value));
        this.value = value;
    }

    public int getMember() {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
