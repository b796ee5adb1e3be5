// Stand-in for the engine's and expression.
package net.sf.saxon.expr;

public class AndExpression extends BooleanExpression {
    public AndExpression(Expression p1, Expression p2) {
        super(p1, net.sf.saxon.expr.parser.Token.AND, p2);
    }
}
