// Stand-in for the engine's general comparison.
package net.sf.saxon.expr;

public class GeneralComparison extends BinaryExpression implements ComparisonExpression {
    public GeneralComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    public static final int MANY_TO_MANY = 2;

    protected int singletonOperator = getCorrespondingSingletonOperator(operator);
    protected net.sf.saxon.expr.sort.AtomicComparer comparer;
    protected boolean runtimeCheckNeeded = true;
    protected int comparisonCardinality = MANY_TO_MANY;

    public static int getCorrespondingSingletonOperator(int op) {
        switch (op) {
            case net.sf.saxon.expr.parser.Token.EQUALS: return net.sf.saxon.expr.parser.Token.FEQ;
            case net.sf.saxon.expr.parser.Token.NE: return net.sf.saxon.expr.parser.Token.FNE;
            case net.sf.saxon.expr.parser.Token.GT: return net.sf.saxon.expr.parser.Token.FGT;
            case net.sf.saxon.expr.parser.Token.GE: return net.sf.saxon.expr.parser.Token.FGE;
            case net.sf.saxon.expr.parser.Token.LT: return net.sf.saxon.expr.parser.Token.FLT;
            case net.sf.saxon.expr.parser.Token.LE: return net.sf.saxon.expr.parser.Token.FLE;
            default: return op;
        }
    }

    @Override
    public int getSingletonOperator() {
        return singletonOperator;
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
        return true;
    }

    public int getComparisonCardinality() {
        return comparisonCardinality;
    }

    public void setComparisonCardinality(int card) {
        this.comparisonCardinality = card;
    }

    public boolean needsRuntimeCheck() {
        return runtimeCheckNeeded;
    }

    public void setNeedsRuntimeCheck(boolean needsCheck) {
        this.runtimeCheckNeeded = needsCheck;
    }

    public net.sf.saxon.lib.StringCollator getStringCollator() {
        return comparer == null ? null : comparer.getCollator();
    }

    protected GeneralComparison getInverseComparison() {
        throw new UnsupportedOperationException("GeneralComparison.getInverseComparison");
    }

    protected String tag() {
        return "gc";
    }

    /**
     * Throws here; Saxon's compare applies the comparer to the two atomic values, converting
     * untyped operands as the general comparison rules require.
     */
    public static boolean compare(net.sf.saxon.value.AtomicValue a0, int operator, net.sf.saxon.value.AtomicValue a1,
                                  net.sf.saxon.expr.sort.AtomicComparer comparer, boolean checkTypes,
                                  XPathContext context, net.sf.saxon.expr.parser.RetainedStaticContext nsResolver)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("GeneralComparison.compare");
    }

    @Override
    public net.sf.saxon.expr.elab.Elaborator getElaborator() {
        return new GeneralComparisonElaborator();
    }

    public static class GeneralComparisonElaborator extends net.sf.saxon.expr.elab.Elaborator {

        /**
         * Throws here; Saxon compares items from the two sequences pairwise until some pair
         * satisfies the operator.
         */
        public boolean evaluateManyToMany(net.sf.saxon.om.SequenceIterator lhsIter, net.sf.saxon.om.SequenceIterator rhsIter,
                                          int singletonOperator, net.sf.saxon.expr.sort.AtomicComparer comparer,
                                          boolean runTimeCheckNeeded, net.sf.saxon.expr.parser.RetainedStaticContext staticContext,
                                          net.sf.saxon.s9api.Location loc, XPathContext context)
                throws net.sf.saxon.trans.XPathException {
            throw new UnsupportedOperationException("GeneralComparisonElaborator.evaluateManyToMany");
        }
    }
}
