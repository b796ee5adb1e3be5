// Stand-in for the engine's quantified expression.
package net.sf.saxon.expr;

public class QuantifiedExpression extends Assignation {

    private int operator;

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public int getOperator() {
        return operator;
    }
}
