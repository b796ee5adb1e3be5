// Stand-in for the engine's expression with two operands.
package net.sf.saxon.expr;

import java.util.List;

/**
 * setRhsExpression replaces the right Operand object, so an Operand fetched earlier from getRhs
 * keeps the old child.
 */
public abstract class BinaryExpression extends Expression {
    private final Operand lhs;
    private Operand rhs;
    protected int operator;

    public BinaryExpression(Expression lhs, Expression rhs) {
        this.lhs = new Operand(this, lhs);
        this.rhs = new Operand(this, rhs);
    }

    public BinaryExpression(Expression lhs, int operator, Expression rhs) {
        this(lhs, rhs);
        this.operator = operator;
    }

    public int getOperator() {
        return operator;
    }

    public Operand getLhs() {
        return lhs;
    }

    public Operand getRhs() {
        return rhs;
    }

    public Expression getLhsExpression() {
        return lhs.getChildExpression();
    }

    public Expression getRhsExpression() {
        return rhs.getChildExpression();
    }

    public void setRhsExpression(Expression child) {
        rhs = new Operand(this, child);
    }

    @Override
    public Iterable<Operand> operands() {
        return List.of(lhs, rhs);
    }
}
