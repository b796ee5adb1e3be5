// Stand-in for the engine's square array constructor.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.expr.Expression;

public class SquareArrayConstructor extends Expression {
    private final net.sf.saxon.expr.oper.OperandArray operanda;

    public SquareArrayConstructor(java.util.List<Expression> children) {
        operanda = new net.sf.saxon.expr.oper.OperandArray(this, children.toArray(new Expression[0]));
    }

    public net.sf.saxon.expr.oper.OperandArray getOperanda() {
        return operanda;
    }

    @Override
    public Iterable<net.sf.saxon.expr.Operand> operands() {
        return operanda.operands();
    }
}
