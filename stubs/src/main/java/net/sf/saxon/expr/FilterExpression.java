// Stand-in for the engine's filter expression E[P].
package net.sf.saxon.expr;

public class FilterExpression extends BinaryExpression {
    private boolean doNotIndex;

    public FilterExpression(Expression base, Expression filter) {
        super(base, filter);
    }

    public void disableIndexing() {
        doNotIndex = true;
    }
}
