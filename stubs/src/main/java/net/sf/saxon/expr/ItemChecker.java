// Stand-in for the engine's run-time check wrapped around an expression (ItemChecker).
package net.sf.saxon.expr;

public class ItemChecker extends UnaryExpression {
    public ItemChecker(Expression base) {
        super(base);
    }
}
