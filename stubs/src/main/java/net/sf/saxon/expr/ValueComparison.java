// Stand-in for the engine's value comparison.
package net.sf.saxon.expr;

public class ValueComparison extends BinaryExpression implements ComparisonExpression {
    public ValueComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    private net.sf.saxon.expr.sort.AtomicComparer comparer;
    private net.sf.saxon.value.BooleanValue resultWhenEmpty;

    @Override
    public int getSingletonOperator() {
        return operator;
    }

    @Override
    public net.sf.saxon.expr.sort.AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(net.sf.saxon.expr.sort.AtomicComparer comparer) {
        this.comparer = comparer;
    }

    @Override
    public boolean convertsUntypedToOther() {
        return false;
    }

    public net.sf.saxon.value.BooleanValue getResultWhenEmpty() {
        return resultWhenEmpty;
    }

    public void setResultWhenEmpty(net.sf.saxon.value.BooleanValue value) {
        this.resultWhenEmpty = value;
    }

    public static boolean compare(net.sf.saxon.value.AtomicValue v0, int op, net.sf.saxon.value.AtomicValue v1,
                                  net.sf.saxon.expr.sort.AtomicComparer comparer, boolean checkTypes)
            throws net.sf.saxon.trans.XPathException {
        // Always throws here, where Saxon compares the two atomic values with the comparer for the
        // given operator.
        throw new UnsupportedOperationException("ValueComparison.compare");
    }

    @Override
    public net.sf.saxon.value.AtomicValue evaluateItem(XPathContext context) throws net.sf.saxon.trans.XPathException {
        // Always throws in this stub instead of giving the boolean result of the comparison.
        throw new UnsupportedOperationException("ValueComparison.evaluateItem");
    }
}
