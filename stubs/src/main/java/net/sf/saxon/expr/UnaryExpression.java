// Stand-in for the engine's expression with one operand.
package net.sf.saxon.expr;

import java.util.Collections;

public abstract class UnaryExpression extends Expression {
    private final Operand operand;

    public UnaryExpression(Expression base) {
        this.operand = new Operand(this, base);
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return Collections.singletonList(operand);
    }

    public Operand getOperand() {
        return operand;
    }
}
