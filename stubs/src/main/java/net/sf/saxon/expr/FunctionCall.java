// Stand-in for the engine's function call.
package net.sf.saxon.expr;

import net.sf.saxon.expr.oper.OperandArray;

public abstract class FunctionCall extends Expression {

    private OperandArray operanda = new OperandArray(this, new Expression[0]);

    public void setArguments(Expression[] args) {
        operanda = new OperandArray(this, args);
    }

    public OperandArray getOperanda() {
        return operanda;
    }

    public Expression[] getArguments() {
        Expression[] args = new Expression[operanda.getNumberOfOperands()];
        for (int i = 0; i < args.length; i++) {
            args[i] = operanda.getOperandExpression(i);
        }
        return args;
    }

    public Expression getArg(int n) {
        return operanda.getOperandExpression(n);
    }

    public int getArity() {
        return operanda.getNumberOfOperands();
    }

    @Override
    public Iterable<Operand> operands() {
        return operanda.operands();
    }
}
