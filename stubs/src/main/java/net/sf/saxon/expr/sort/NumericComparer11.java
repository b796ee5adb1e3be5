// Stand-in for the engine's numeric comparer11.
package net.sf.saxon.expr.sort;

public class NumericComparer11 extends NumericComparer {

    private static final NumericComparer11 THE_INSTANCE = new NumericComparer11();

    public static NumericComparer11 getInstance() {
        return THE_INSTANCE;
    }
}
