// Stand-in for the engine's consuming operand.
package net.sf.saxon.expr;

public class ConsumingOperand extends UnaryExpression {
    public ConsumingOperand(Expression subExpression) {
        super(subExpression);
    }
}
