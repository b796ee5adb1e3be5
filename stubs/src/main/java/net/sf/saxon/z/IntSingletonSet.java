// Stand-in for the engine's int singleton set.
package net.sf.saxon.z;

import java.util.Collections;

public class IntSingletonSet extends IntHashSet {
    public IntSingletonSet(int value) {
        super(Collections.singleton(value));
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
