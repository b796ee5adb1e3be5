// Stand-in for the engine's or expression.
package net.sf.saxon.expr;

public class OrExpression extends BooleanExpression {
    public OrExpression(Expression p1, Expression p2) {
        super(p1, net.sf.saxon.expr.parser.Token.OR, p2);
    }
}
