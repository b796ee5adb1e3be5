// Stand-in for the engine's int empty set.
package net.sf.saxon.z;

import java.util.Collections;

public class IntEmptySet extends IntHashSet {
    private static final IntEmptySet INSTANCE = new IntEmptySet();

    private IntEmptySet() {
        super(Collections.emptySet());
    }

    public static IntEmptySet getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
