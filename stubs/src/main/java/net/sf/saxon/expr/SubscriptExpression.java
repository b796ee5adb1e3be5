// Stand-in for the engine's subscript expression.
package net.sf.saxon.expr;

public class SubscriptExpression extends BinaryExpression {
    public SubscriptExpression(Expression base, Expression subscript) {
        super(base, subscript);
    }

    public Expression getBaseExpression() {
        return getLhsExpression();
    }

    public Expression getSubscriptExpression() {
        return getRhsExpression();
    }
}
