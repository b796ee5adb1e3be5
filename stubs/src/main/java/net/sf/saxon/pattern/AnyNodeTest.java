// Stand-in for the engine's node() test.
package net.sf.saxon.pattern;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.TypeHierarchy;

public final class AnyNodeTest extends NodeTest {
    private static final AnyNodeTest THE_INSTANCE = new AnyNodeTest();

    public static AnyNodeTest getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof NodeInfo;
    }

    @Override
    public String toString() {
        return "node()";
    }
}
