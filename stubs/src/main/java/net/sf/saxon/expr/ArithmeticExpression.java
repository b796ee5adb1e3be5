// Stand-in for the engine's arithmetic expression (+, -, *, div, ...).
package net.sf.saxon.expr;

/**
 * Stores operands, operator and calculator; performs no arithmetic here.
 */
public class ArithmeticExpression extends BinaryExpression {

    public ArithmeticExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    private Calculator calculator;

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }
}
