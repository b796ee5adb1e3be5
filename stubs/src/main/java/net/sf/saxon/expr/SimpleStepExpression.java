// Stand-in for the engine's simple step expression.
package net.sf.saxon.expr;

public class SimpleStepExpression extends SlashExpression {
    public SimpleStepExpression(Expression start, Expression step) {
        super(start, step);
    }
}
