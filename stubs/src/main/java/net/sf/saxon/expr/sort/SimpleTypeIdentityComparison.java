// Stand-in for the engine's simple type identity comparison.
package net.sf.saxon.expr.sort;

public class SimpleTypeIdentityComparison extends SimpleTypeComparison {

    private static final SimpleTypeIdentityComparison THE_INSTANCE = new SimpleTypeIdentityComparison();

    public static SimpleTypeIdentityComparison getInstance() {
        return THE_INSTANCE;
    }
}
