// Stand-in for the engine's run-time check wrapped around an expression (CardinalityChecker).
package net.sf.saxon.expr;

public class CardinalityChecker extends UnaryExpression {
    public CardinalityChecker(Expression base) {
        super(base);
    }
}
