// Stand-in for the engine's path expression E1/E2.
package net.sf.saxon.expr;

public class SlashExpression extends BinaryExpression {
    private boolean doNotIndex;

    public SlashExpression(Expression start, Expression step) {
        super(start, step);
    }

    public void disableIndexing() {
        doNotIndex = true;
    }
}
