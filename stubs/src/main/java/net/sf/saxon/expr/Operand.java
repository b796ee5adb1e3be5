// Stand-in for the engine's operand: the link from an expression to one of its subexpressions.
package net.sf.saxon.expr;

public class Operand {

    private final Expression parentExpression;
    private final Expression childExpression;

    public Operand(Expression parentExpression, Expression childExpression) {
        this.parentExpression = parentExpression;
        this.childExpression = childExpression;
    }

    public Expression getChildExpression() {
        return childExpression;
    }

    public void typeCheck(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                          net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo)
            throws net.sf.saxon.trans.XPathException {
        childExpression.typeCheck(visitor, contextInfo);
    }
}
