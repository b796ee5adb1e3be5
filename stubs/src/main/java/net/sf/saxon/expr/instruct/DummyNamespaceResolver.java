// Stand-in for the engine's dummy namespace resolver.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.NamespaceResolver;

public class DummyNamespaceResolver implements NamespaceResolver {

    private static final DummyNamespaceResolver THE_INSTANCE = new DummyNamespaceResolver();

    public static DummyNamespaceResolver getInstance() {
        return THE_INSTANCE;
    }
}

