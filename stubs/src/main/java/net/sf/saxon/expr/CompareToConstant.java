// Stand-in for the engine's compare to constant.
package net.sf.saxon.expr;

/**
 * getAtomicComparer always throws, so the inherited getStringCollator throws too.
 */
public abstract class CompareToConstant extends UnaryExpression implements ComparisonExpression {
    protected int operator;

    public CompareToConstant(Expression p0) {
        super(p0);
    }

    @Override
    public Expression getLhsExpression() {
        return getBaseExpression();
    }

    @Override
    public int getSingletonOperator() {
        return operator;
    }

    @Override
    public net.sf.saxon.expr.sort.AtomicComparer getAtomicComparer() {
        throw new UnsupportedOperationException("CompareToConstant.getAtomicComparer");
    }

    @Override
    public boolean convertsUntypedToOther() {
        return false;
    }
}
