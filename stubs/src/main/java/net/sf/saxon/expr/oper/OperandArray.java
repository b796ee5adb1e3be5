// Stand-in for the engine's array of operands of an expression with a variable number of children.
package net.sf.saxon.expr.oper;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;

public class OperandArray implements Iterable<Operand> {

    private final Operand[] operandArray;

    public OperandArray(Expression parent, Expression[] args) {
        operandArray = new Operand[args.length];
        for (int i = 0; i < args.length; i++) {
            operandArray[i] = new Operand(parent, args[i]);
        }
    }

    public Operand[] copy() {
        return Arrays.copyOf(operandArray, operandArray.length);
    }

    public Operand getOperand(int n) {
        return operandArray[n];
    }

    public Expression getOperandExpression(int n) {
        return operandArray[n].getChildExpression();
    }

    public int getNumberOfOperands() {
        return operandArray.length;
    }

    public Iterable<Operand> operands() {
        return Arrays.asList(operandArray);
    }

    @Override
    public java.util.Iterator<Operand> iterator() {
        return Arrays.asList(operandArray).iterator();
    }
}
