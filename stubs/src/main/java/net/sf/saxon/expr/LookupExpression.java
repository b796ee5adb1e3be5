// Stand-in for the engine's lookup expression E?K.
package net.sf.saxon.expr;

public class LookupExpression extends BinaryExpression {
    protected boolean isArrayLookup;
    protected boolean isMapLookup;
    protected boolean isSingleContainer;
    protected boolean isSingleEntry;

    public LookupExpression(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    /**
     * Always throws here; Saxon copies the expression.
     */
    @Override
    public LookupExpression copy(net.sf.saxon.expr.parser.RebindingMap rebindings) {
        throw new UnsupportedOperationException("LookupExpression.copy");
    }
}
