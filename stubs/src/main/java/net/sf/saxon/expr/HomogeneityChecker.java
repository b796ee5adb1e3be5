// Stand-in for the engine's run-time check wrapped around an expression (HomogeneityChecker).
package net.sf.saxon.expr;

public class HomogeneityChecker extends UnaryExpression {
    public HomogeneityChecker(Expression base) {
        super(base);
    }
}
