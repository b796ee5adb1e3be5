// Stand-in for the engine's compare to integer constant.
package net.sf.saxon.expr;

/**
 * Each getRhsExpression call makes a fresh literal from comparand.
 */
public class CompareToIntegerConstant extends CompareToConstant {
    private final long comparand;

    public CompareToIntegerConstant(Expression operand, int operator, long comparand) {
        super(operand);
        this.operator = operator;
        this.comparand = comparand;
    }

    public long getComparand() {
        return comparand;
    }

    @Override
    public Expression getRhsExpression() {
        return Literal.makeLiteral(new net.sf.saxon.value.Int64Value(comparand));
    }
}
