// Stand-in for the engine's tail expression.
package net.sf.saxon.expr;

public class TailExpression extends UnaryExpression {
    private final int start;

    public TailExpression(Expression base, int start) {
        super(base);
        this.start = start;
    }

    public int getStart() {
        return start;
    }
}
