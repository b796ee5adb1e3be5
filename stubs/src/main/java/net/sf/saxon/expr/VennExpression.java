// Stand-in for the engine's venn expression.
package net.sf.saxon.expr;

public class VennExpression extends BinaryExpression {
    public VennExpression(Expression p1, int op, Expression p2) {
        super(p1, op, p2);
    }
}
